package galnoza;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Test helpers: a scratch database on each server (made and dropped by the tests), the sample
 * data folder, and the loader that createRawData reads its date format from.
 */
final class TestSupport {
	static final String DATABASE = "etltool_test";
	static final String POSTGRESQL = "jdbc:postgresql://localhost:5432/";
	static final String MYSQL = "jdbc:MySQL://localhost:3306/";

	private TestSupport() {
	}

	static Connection connect(String p_server, String p_database) throws SQLException {
		return DriverManager.getConnection(p_server + p_database, "root", "");
	}

	// Drops then creates the scratch database (p_create false: only drops it)
	static void resetDatabase(String p_server, boolean p_create) throws SQLException {
		try (Connection con = connect(p_server, "test"); Statement st = con.createStatement()) {
			st.executeUpdate("DROP DATABASE IF EXISTS " + DATABASE
					+ (p_server.contains("postgresql") ? " WITH (FORCE)" : ""));
			if (p_create) {
				st.executeUpdate("CREATE DATABASE " + DATABASE);
			}
		}
	}

	static List<String> column(String p_server, String p_query) throws SQLException {
		List<String> values = new ArrayList<>();
		try (Connection con = connect(p_server, DATABASE); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery(p_query)) {
			while (rs.next()) {
				values.add(rs.getString(1));
			}
		}
		return values;
	}

	/**
	 * Writes a ';' file, a tab file and an .xls sheet, each with a header line, and a control file
	 * loading them into table measures of the scratch database of p_server; its last field is not
	 * loaded, its operands hold '<' and a non-ASCII letter, and a line holds a comma.
	 */
	static File sampleFolder(File p_dir, String p_server) throws IOException {
		write(new File(p_dir, "a.csv"), "name;when;amount;label;status\n"
				+ "alpha;10/01/2024 12:30:00;12.5;first, a;café\n"
				+ "beta;11/01/2024 08:00:00;3;second;café\n"
				+ ";12/01/2024 08:00:00;4;noentity;café\n"
				+ "gamma;bad date;5;third;café\n");
		write(new File(p_dir, "b.txt"), "name\twhen\tamount\tlabel\tstatus\n"
				+ "delta\t13/01/2024 09:15:00\t7\tfourth\tcafé\n"
				+ "alpha\t14/01/2024 10:00:00\t8\tfifth\tko\n");
		try (HSSFWorkbook book = new HSSFWorkbook();
				FileOutputStream out = new FileOutputStream(new File(p_dir, "c.xls"))) {
			Sheet sheet = book.createSheet();
			CellStyle dateStyle = book.createCellStyle();
			dateStyle.setDataFormat(book.createDataFormat().getFormat("dd/mm/yyyy hh:mm:ss"));
			Row header = sheet.createRow(0);
			String[] names = { "name", "when", "amount", "label", "status" };
			for (int i = 0; i < names.length; i++) {
				header.createCell(i).setCellValue(names[i]);
			}
			Row row = sheet.createRow(1);
			row.createCell(0).setCellValue("epsilon");
			row.createCell(1).setCellValue(new java.util.GregorianCalendar(2024, 0, 16, 17, 45, 0));
			row.getCell(1).setCellStyle(dateStyle);
			row.createCell(2).setCellValue(9.0);
			row.createCell(3).setCellValue("sixth");
			row.createCell(4).setCellValue("café");
			book.write(out);
		}
		DataSourceLoader loader = new DataSourceLoader(false);
		loader.setDirectory(p_dir.getAbsolutePath());
		loader.setTableName("measures");
		loader.setDateFormat("dd/MM/yyyy HH:mm:ss");
		loader.setFirstLineToRead(1);
		loader.setScriptMode("full-");
		loader.setDatabaseUrl(p_server + DATABASE);
		loader.setDatabaseUser("root");
		addFields(loader, "name|entity|none|none|text", "when|date|none|none|date",
				"amount|yes|none|none|numeric", "label|yes|none|none|text",
				"status|yes|like|café|text", "size|no|part|if(field3<=10;small;big)|text");
		loader.writeControlFile("a.csv", 0);
		return new File(p_dir, "control_file.xml");
	}

	// Each description is name|use|operator|operand|type
	@SuppressWarnings("unchecked")
	static void addFields(DataSourceLoader p_loader, String... p_descriptions) {
		for (String description : p_descriptions) {
			String[] d = description.split("\\|");
			p_loader.getFields().add(new DataField(d[0], "", d[1], d[2], d[3], d[4], "data"));
		}
	}

	static void write(File p_file, String p_text) throws IOException {
		Files.write(p_file.toPath(), p_text.getBytes(Charset.defaultCharset()));
	}

	static String read(File p_file) throws IOException {
		return new String(Files.readAllBytes(p_file.toPath()), Charset.defaultCharset());
	}

	// Makes the loader the one createRawData reads its date format from, as a load does
	static void setCurrentLoader(DataSourceLoader p_loader) throws ReflectiveOperationException {
		Field instance = DataSourceLoader.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, p_loader);
	}
}
