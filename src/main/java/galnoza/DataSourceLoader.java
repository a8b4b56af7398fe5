package galnoza;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JFileChooser;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Permits to load the data from
 * a file
 * to a PostgreSQL or MySQL database
 */
public final class DataSourceLoader {

	/**
	 * Shared loader. The GUI constructor, start() and runControlFile assign it, and createRawData,
	 * writeLog and createTable read dateFormat, startTime and fields through it, so those methods
	 * assume it refers to the object being loaded.
	 */
	private static DataSourceLoader instance = null;

	/**
	 * Only created in application mode; readFile takes the working directory from it, so readFile
	 * needs an object built with application set to true.
	 */
	private JFileChooser fileChooser = null;

	/**
	 * Column separators: character 9 (tab), ';' and '|'. readFile splits its sample line on the
	 * first of these, in this order, that occurs in it, whereas createRawData treats any of the
	 * three as a separator on every line.
	 */
	private final char[] delimiters = {9, ';', '|'};

	/**
	 * DataField objects in column order: entry i receives the i-th value of each line.
	 * createRawData overwrites their values line by line, so after a line they hold that line's
	 * values.
	 */
	private List fields = null;

	/**
	 * Stored lower-cased through setTableName, the only place it is assigned; it names the
	 * datasource table, its index, constraints, id sequence and trigger, and the .log and .sql
	 * files in the working directory.
	 */
	private String tableName = null;
	
	private String fileName = null;
	
	private String directory = null;

	/**
	 * SimpleDateFormat pattern used to parse and write dates; createRawData also rewrites it into
	 * PostgreSQL or MySQL format tokens for TO_TIMESTAMP and STR_TO_DATE, and writeLog extends it
	 * with a time part.
	 */
	private String dateFormat = null;
	
	/**
	 * Number of decimals kept, as a string; createRawData only acts on "1" to "6", while null,
	 * empty and "none" leave values unrounded.
	 */
	private String floatPrecision = null;
	
	/**
	 * Set by runControlFile for the whole batch and closed at its end. When it is null,
	 * createTable, insertEntity and the insert step of createRawData do no database work, though
	 * createRawData still counts rejections.
	 */
	private Connection connection = null;

	/**
	 * True when the sample line holds column names; nameFieldsByIndex only renames fields when it
	 * is false.
	 */
	private boolean fieldNamesDone;

	/**
	 * Static, so the setting applies to every loader; when true createTable makes the raw data
	 * index UNIQUE and adds a UNIQUE constraint over all used columns.
	 */
	private static boolean uniqueIndex;

	/**
	 * Zero-based index of the first physical line that holds data; lines before it are skipped by
	 * readFile and loadDatasource.
	 */
	private int firstLineToRead;
	
	/**
	 * Sampling step; when positive, createRawData keeps only lines where lineIndex plus
	 * firstLineToRead is a multiple of it, and runControlFile uses -1 when the control file gives
	 * none.
	 */
	private int everyXLines;

	/**
	 * Expected next raw_data_id: seeded from DbUtil.nextIdValue, advanced after each inserted row
	 * and used to restart the id sequence after a duplicate-key failure.
	 */
	private int rawDataId;
	
	/**
	 * Lines rejected in the current file; runControlFile zeroes it before each file and logs the
	 * total afterwards.
	 */
	private int rejectedLines;
	
	/**
	 * Time stamp shared by all log lines of one file: writeLog sets it on first use after
	 * runControlFile clears it, and the elapsed time per file is measured from it.
	 */
	private Date startTime;
	
	/**
	 * Script creation setting of the form mode-table; createRawData splits it at the first '-'
	 * into a column filter and a target table name.
	 */
	private String scriptMode = null;
	
	private String databaseUrl = null;
	
	private String databaseUser = null;
	
	private String databasePassword = null;
	
	/**
	 * Set from the default locale; when false, commas are read as decimal separators and turned
	 * into points in loadDatasource and in formula operands.
	 */
	private boolean englishLocale;

	/**
	 * Creates a new instance of DataSourceLoader
	 */
	public DataSourceLoader(
			boolean application) {
		// Only a default language of "en" counts as English; any other language, such as "fr",
		// sets englishLocale to false.
		if("en".equals(Locale.getDefault().getLanguage().toLowerCase())) {
			englishLocale = true;
		} else {
			englishLocale = false;
		}
		// application true opens the chooser; false builds a bare loader that runControlFile then
		// configures field by field.
		if(application) {
			// Only the first interactive loader shows the dialog; while instance is set, a later
			// call only prints a notice and creates neither a field list nor a chooser.
			if(null == instance) {
				fields = new ArrayList();
				this.fileChooser = new JFileChooser();
				// Browsing starts at the first filesystem root returned by File.listRoots.
				this.fileChooser.setCurrentDirectory(File.listRoots()[0]);
				this.fileChooser.setDialogTitle("Choose a datasource file");
				
				ExtensionFileFilter csvFilter = new ExtensionFileFilter("CSV files", ".csv");
				this.fileChooser.addChoosableFileFilter(csvFilter);
				
				ExtensionFileFilter excelFilter = new ExtensionFileFilter("Excel files", ".xls");
				this.fileChooser.addChoosableFileFilter(excelFilter);
				
				ExtensionFileFilter textFilter = new ExtensionFileFilter("Text files", ".txt");
				this.fileChooser.addChoosableFileFilter(textFilter);
				
				// Blocks until the user closes the dialog; a null parent shows it without an owner
				// window.
				int returnVal = this.fileChooser.showOpenDialog(null);
				// instance is set before the dialog result is checked, so a cancelled dialog still
				// counts as an open window for later calls.
				instance = this;
				if(returnVal == JFileChooser.APPROVE_OPTION) {
					File fileData = null;
					File tmpFileData = this.fileChooser.getSelectedFile();
					// Any name containing ".xls" is converted with ExcelConverter first; when
					// conversion returns null, the original file is passed on unchanged.
					if(tmpFileData.getName().contains(".xls")) {
						File excelToCSV = null;
						excelToCSV = ExcelConverter.convert(tmpFileData, this);
						if(excelToCSV != null) {
							tmpFileData = excelToCSV;
						}
					}
					fileData = tmpFileData;
					// FileLoader receives the shared instance and the file to read.
					new FileLoader(instance, fileData);
				}
			} else {
				if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
					System.out.println("A window is yet opened");
				}
			}
		} else {
			// Batch mode only needs the field list; no chooser exists, so readFile cannot be used
			// on this object.
			fields = new ArrayList();
		}
	}
	
	/**
	 * Starts the application
	 */
	public static final void start() {
		// The new loader replaces instance after construction; when the dialog was opened, the
		// constructor had already stored this same object.
		DataSourceLoader.instance = new DataSourceLoader(true);
	}

	/**
	 * Binds one string parameter. On PostgreSQL, Types.OTHER lets the server infer the type from
	 * the SQL context, so the same text can fill TEXT, NUMERIC or TO_TIMESTAMP arguments; other
	 * databases receive it through setString. Values coming from createRawData may be null for
	 * empty fields.
	 */
	private static void bindValue(PreparedStatement ps, int index, String value) throws SQLException {
		if(DbUtil.getConfigValue("url").contains("postgresql")) {
			ps.setObject(index, value, Types.OTHER);
		} else {
			ps.setString(index, value);
		}
	}

	/**
	 * Linear scan of the three separator characters.
	 */
	private boolean isDelimiter(char delimiter) {
		int n = this.delimiters.length;
		for(int i = 0; i < n; i++) {
			if(delimiter == this.delimiters[i]) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Connection settings taken from the control file; DbUtil.openConnection is handed the whole
	 * loader, and the package-private getters below expose them.
	 */
	public final void setDatabaseUrl(String sDatabaseUrl) {
		this.databaseUrl = sDatabaseUrl;
	}
		
	public final void setDatabaseUser(String sDatabaseUser) {
		this.databaseUser = sDatabaseUser;
	}
	
	public final void setDatabasePassword(String sDatabasePassword) {
		this.databasePassword = sDatabasePassword;
	}

	final String getDatabaseUrl() {
		return this.databaseUrl;
	}

	final String getDatabaseUser() {
		return this.databaseUser;
	}

	final String getDatabasePassword() {
		return this.databasePassword;
	}
	
	/**
	 * @category GET
	 */
	public final List getFields() {
		return this.fields;
	}
	
	/**
	 * Copy the fields configuration of file 1
	 * into file 2
	 * 
	 * @param fields1 Fields of file 1
	 */
	public final void copyFields(List fields1) {
		// Appends a copy of each DataField of fields1, keeping name, value, use, operator,
		// operand, type and mode; entries already in this list are kept, so copying into a
		// non-empty list extends it.
		int nField = fields1.size();
		for(int i = 0; i < nField; i++) {
			DataField field = null;
			field = new DataField(((DataField)fields1.get(i)).getName(), ((DataField)fields1.get(i)).getValue(), 
					((DataField)fields1.get(i)).getUse(), ((DataField)fields1.get(i)).getOperator(), 
					((DataField)fields1.get(i)).getOperand(), ((DataField)fields1.get(i)).getType(), 
					((DataField)fields1.get(i)).getMode());
			this.fields.add(field);
		}
	}
	
	/**
	 * @category GET
	 * Returns every x lines read
	 * 
	 * @return every x lines option
	 */
	private int getEveryXLines() {
		return this.everyXLines;
	}
	
	/**
	 * @category SET
	 * Defines every x lines read
	 * 
	 * @param every_x_lines Every x lines option
	 */
	public final void setEveryXLines(int every_x_lines) {
		this.everyXLines = every_x_lines;
	}
	
	/**
	 * @category SET
	 * Defines whether the first line contains the fields' names
	 * (the first line to read is then moved by one)
	 * 
	 * @param firstLineFieldsDelimitedByX Whether the first line contains the fields' names
	 */
	public final void setFieldNamesDone(boolean firstLineFieldsDelimitedByX) {
		// Each call with true moves firstLineToRead one line further, e.g. from 0 to 1 so the
		// header line is skipped; calling it twice with true skips two lines.
		if(firstLineFieldsDelimitedByX) {
			firstLineToRead++;
		}
		this.fieldNamesDone = firstLineFieldsDelimitedByX;
	}
	
	/**
	 * @category GET
	 * Returns raw data id
	 * 
	 * @return raw data id
	 */
	private int getRawDataId() {
		return this.rawDataId;
	}
	
	/**
	 * @category SET
	 * Defines raw data id
	 * 
	 * @param raw_data_id Raw data id
	 */
	private void setRawDataId(int raw_data_id) {
		this.rawDataId = raw_data_id;
	}
	
	/**
	 * @category GET
	 * Returns rejected lines' number
	 * 
	 * @return rejectedLines
	 */
	private int getRejectedLines() {
		return this.rejectedLines;
	}
	
	/**
	 * @category SET
	 * Defines rejectedLines
	 * 
	 * @param rejected_lines Rejected lines' number
	 */
	private void setRejectedLines(int rejected_lines) {
		this.rejectedLines = rejected_lines;
	}
	
	/**
	 * @category SET
	 * Defines the unique index of raw_data table
	 * 
	 * @param uniqueIndex Unique index of raw_data table
	 */
	public final static void setUniqueIndex(boolean uniqueIndex) {
		// Static, so the value is shared by all loaders and read by createTable.
		DataSourceLoader.uniqueIndex = uniqueIndex;
	}
	
	/**
	 * @category GET
	 * Returns the table name
	 *
	 * @return String
	 */
	public final String getTableName() {
		return this.tableName;
	}

	/**
	 * @category SET
	 * Defines table name
	 *
	 * @param tableName
	 */
	public final void setTableName(String tableName) {
		// Lower-cases the name; a null name throws NullPointerException here.
		this.tableName = tableName.toLowerCase();
	}

	/**
	 * @category GET
	 * Returns the first line to read
	 * 
	 * @return first line to read
	 */
	public final int getFirstLineToRead() {
		return this.firstLineToRead;
	}

	/**
	 * @category SET
	 * Defines first line to read
	 * 
	 * @param firstLineToRead
	 */
	public final void setFirstLineToRead(int firstLineToRead) {
		// Stored as given, unlike setFieldNamesDone which increments it.
		this.firstLineToRead = firstLineToRead;
	}
	
	/**
	 * @category GET
	 * Returns the name of current directory
	 */
	public final String getDirectory() {
		return this.directory;
	}

	/**
	 * @category SET
	 * Defines the name of current directory
	 * 
	 * @param directory Name of current directory
	 */
	public final void setDirectory(String directory) {
		this.directory = directory;
	}
	
	/**
	 * @category GET
	 * Returns the format of date to store
	 */
	public final String getDateFormat() {
		return this.dateFormat;
	}

	/**
	 * @category SET
	 * Defines the format of date to store
	 * 
	 * @param dateFormat Format of date to store
	 */
	public final void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}
	
	/**
	 * @category SET
	 * Defines the float precision for
	 * the datasource
	 * 
	 * @param sFloatPrecision Float precision value for 
	 * decimal values in the datasource
	 */
	public final void setFloatPrecision(String sFloatPrecision) {
		// Only "1" to "6" have an effect in createRawData, and only on fields using the part
		// operator.
		this.floatPrecision = sFloatPrecision;
	}
	
	/**
	 * @category GET
	 * Returns the name of file to read
	 */
	public final String getFileName() {
		return this.fileName;
	}

	/**
	 * @category SET
	 * Defines the name of file to read
	 * 
	 * @param fileName Name of file to read
	 */
	public final void setFileName(String fileName) {
		this.fileName = fileName;
	}
		
	/**
	 * @category GET
	 * Returns the SQL script creation mode
	 * 
	 * @return SQL script creation mode
	 */
	private String getScriptMode() {
		return this.scriptMode;
	}
	
	/**
	 * @category SET
	 * Defines the SQL script creation mode
	 * 
	 * @param sScriptMode SQL script creation mode
	 */
	public final void setScriptMode(String sScriptMode) {
		this.scriptMode = sScriptMode;
	}
	
	/**
	 * @category CHECK
	 * Returns true if there is at least
	 * one more used field
	 * 
	 * @param field
	 * @return whether there is at least one more used field
	 */
	private boolean hasUsedFieldFrom(int field) {
		// Scans fields from the given index to the end and returns true at the first whose use is
		// not "no". createRawData uses it to decide whether a comma follows the current column:
		// with uses yes, no, no the call from index 1 returns false, so column 0 gets no trailing
		// comma.
		int nField = this.fields.size();
		for(int i = field; i < nField; i++) {
			String use = ((DataField)this.fields.get(i)).getUse();
			if(!"no".equals(use)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Reads the file given by the user
	 * 
	 * @param file Name of the file to read
	 */
	public final void readFile(String file) {
		FileReader fr = null;
		int lineIndex = 0;
		try {
			// The directory is the chooser's current directory and the file name the parameter;
			// both are kept for loadDatasource, writeLog and writeControlFile.
			this.directory = this.fileChooser.getCurrentDirectory().toString();
			this.fileName = file;
			// Opening fails with FileNotFoundException when the path does not exist, which skips
			// all reading below and leaves firstLineToRead unchanged.
			fr = new FileReader(this.directory + "/" + this.fileName); 
			// Local copy that is clamped below and written back after reading.
			int firstLineToRead = this.firstLineToRead;
			try {
				FileInputStream fis = null;
				InputStreamReader isr = null;
				BufferedReader br = null;
				String line = null;
				String[] lineFields = null;
				
				fis = new FileInputStream(this.directory + "/" + this.fileName);
				isr = new InputStreamReader(fis);
				br = new BufferedReader(isr);
				
				while(null != (line = br.readLine()) && lineIndex < firstLineToRead) { 
					if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 1) {
						System.out.println(line + " " + lineIndex);
					}
					lineIndex++;
				}
				
				// lineIndex is now firstLineToRead or, for a shorter file, its line count, so a
				// start beyond the end is pulled back to the file length.
				firstLineToRead = lineIndex;
				int lineFieldsLength = 0;
				
				// Earlier fields are discarded; the sample line defines the new list.
				this.fields.clear();
				
				// Quotes are stripped from the sample before splitting. The first separator, in
				// the order tab, ';', '|', present in the line wins, and Pattern.quote keeps '|'
				// from acting as regex alternation. An empty or null line, or one with no
				// separator, leaves lineFields null and no field is created.
				for(int i=0; i < this.delimiters.length; i++) {
					if(null != line && !"".equals(line)) {
						line = line.replace("'", "");
						line = line.replace("\"", "");
						if(line.contains(String.valueOf(this.delimiters[i]))) {
							// String.split drops trailing empty strings, so "a;b;;" yields two
							// fields, not four.
							lineFields = line.split(Pattern.quote(String.valueOf(this.delimiters[i])));
							break;
						}
					}
				}
				if(null != lineFields) {
					lineFieldsLength = lineFields.length;
				}
				// One field per sample value, named from the value itself.
				for(int i=0; i < lineFieldsLength; i++) {
					String value = null;
					DataField field = null;
					
					char[] tmpFieldName = null;
					
					int m=0;
					value = lineFields[i];
					tmpFieldName = value.toCharArray();
					int n = value.length();

					// Every character other than ASCII letters and digits becomes '_', keeping the
					// length: "Date (UTC)" becomes "Date__UTC_".
					for(m = 0; m < n; m++) {
						if( !( 
								(
									(value.charAt(m) >= 'a' && value.charAt(m) <= 'z') 
									|| 
									(value.charAt(m) >= 'A' && value.charAt(m) <= 'Z') 
								) 
								|| 
								(
										value.charAt(m) >= '0' && value.charAt(m) <= '9' 
								) 
							) 
						) {
							tmpFieldName[m] = '_';
						} else {
							tmpFieldName[m] = value.charAt(m);
						}
					}
					
					String fieldName = String.valueOf(tmpFieldName);
					// New fields default to use "yes", no operator or operand, type "text" and
					// mode "data"; the raw sample value is kept so detectFieldTypes can inspect
					// it.
					field = new DataField(fieldName, lineFields[i], "yes", "none", "none", "text", "data");
					
					this.fields.add(field);
					if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 1) {
						System.out.println(i + " " + fieldName + " " + lineFields[i]);
					}
				}
				
				br.close();
				isr.close();
				fis.close();
				
			} catch(IOException ioe) {
				if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
					System.out.println("Error of file reading");
				}
			}
			
			// Also reached after an IOException, in which case the stored value may be the
			// unclamped original.
			this.firstLineToRead = firstLineToRead;
			
			if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 1) {
				System.out.println("first line to read : " + this.firstLineToRead);
			}
		} catch(FileNotFoundException fnfe) {
			if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
				System.out.println("Impossible to read the file " + this.fileName);
			}
		} finally {
			if(null != fr) {
				try {
					fr.close();
				} catch (IOException ioe) {
					if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
						System.out.println("Error of file closing");
					}
				}
			}
		}
	}

	/**
	 * Name the fields of file, if you have selected
	 * no "fields' names" 
	 */
	public final void nameFieldsByIndex() {
		// Only renames when the sample line held data rather than names: fields become field_1,
		// field_2 and so on, one-based in list order.
		if(!this.fieldNamesDone) {
			DataField field = null;
			int nField = this.fields.size();
			for(int i = 0; i < nField; i++) {
				field = (DataField)this.fields.get(i);
				field.setName("field_" + (i + 1));
			}
		}
	}
	
	/**
	 * Says if its value
	 * looks like a date
	 * (false when another field is already a date)
	 * 
	 * @param value Value to check
	 */
	private boolean looksLikeDate(String value, boolean isAlreadyDate, int indexField) {
		// Starts from isAlreadyDate and turns to a "not a date" answer whenever another field
		// already has use "date". A value qualifies when it is 8 to 19 characters long and holds
		// at least two ':' or '/' characters: "12/03/2021" and "12:30:00" pass, "2021-03-12" has
		// none and fails.
		boolean doesLookLikeDate = isAlreadyDate;
		
		int i = 0, n = value.length(), nbSlashColon = 0, nField = this.fields.size();
		for(i = 0; i < nField; i++) {
			if(i != indexField) {
				if("date".equals(((DataField)this.fields.get(i)).getUse())) {
					doesLookLikeDate = true;
				}
			}
		}
		
		for(i = 0; i < n; i++) {
			if(value.charAt(i) == ':' || value.charAt(i) == '/') {
				nbSlashColon++;
			}
		}

		// i equals the value length here, because the counting loop ran to n.
		if(i >= 8 && i < 20 && nbSlashColon > 1 && !doesLookLikeDate) {
			return true;
		}
		return false;
	}
	/**
	 * Detects datasource fields' type
	 */
	public final void detectFieldTypes() {
		// One pass in field order: the first value looksLikeDate accepts becomes the date field,
		// and the first field not marked date becomes the entity. For sample values "12/03/2021",
		// "Paris" and "3.5", field 0 turns date, field 1 entity and field 2 keeps use "yes".
		// Fields with a null value are skipped, and the others keep the use readFile gave them.
		boolean isAlreadyDate = false;
		boolean isEntityOnly = false;
		int i = 0, nField = this.fields.size();
		
		String value = null;
		
		for(i=0; i < nField; i++) {
			DataField field = null;
			field = (DataField)this.fields.get(i);

			value = field.getValue();
			if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 1) {
				System.out.print(" " + value + " ");
			}

			if(null != value) {
				// detect date
				if(!isAlreadyDate) {
					// Once a date is found isAlreadyDate stays true, so at most one field is
					// marked date in this pass.
					isAlreadyDate = looksLikeDate(field.getValue(), isAlreadyDate, i);
					if(isAlreadyDate) {
						field.setUse("date");
						field.setType("date");
						field.setMode("data");
					}
				}

				// the first field which is not a date is the entity
				if(!isEntityOnly) {
					// Checked after the date step, so a field just marked date cannot also become
					// the entity.
					if(!"date".equals(field.getUse())) {
						field.setUse("entity");
						field.setType("text");
						field.setMode("data");
						isEntityOnly = true;
					}
				}

				if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 1) {
					System.out.println(" " + field.getUse() + " ");
				}
			}
		}
	}
	
	/**
	 * Creates the datasource table, its index
	 * and registers it inside etltool_tables
	 */
	private void createTable() {
        // Nothing is created without a connection; the branch at the end only prints a notice.
        if (this.connection != null) {
        	Statement s = null;
        	
        	String createTable = null;
        	String unicIndexRawData = null;
        	
        	try {
        		s = this.connection.createStatement();

        		// Collects ",name" for every column with use "yes", to extend the index built
        		// later after entity_id and date.
        		unicIndexRawData = "";
        		
        		// Every datasource table starts with raw_data_id, entity_id and date; PostgreSQL
        		// uses SERIAL for the id and MySQL AUTO_INCREMENT, the dialect being chosen by a
        		// substring of the configured url.
        		if(DbUtil.getConfigValue("url").contains("postgresql")) {
            		createTable = "CREATE TABLE " + this.tableName + "(" +
                	"raw_data_id SERIAL,entity_id INTEGER NOT NULL,date TIMESTAMP WITHOUT TIME ZONE NOT NULL,";      		
        		}
        		if(DbUtil.getConfigValue("url").contains("MySQL")) {
            		createTable = "CREATE TABLE " + this.tableName + "(" +
                	"raw_data_id INTEGER NOT NULL AUTO_INCREMENT,entity_id INTEGER NOT NULL,date TIMESTAMP NOT NULL,";
        		}

        		int nField = this.fields.size();
                for (int i = 0; i < nField; i++) { 
                	DataField field = (DataField)this.fields.get(i);
                	// Only use "yes" gets its own column; entity and date fields feed the fixed
                	// entity_id and date columns. Type text maps to TEXT or VARCHAR(128), date to
                	// a NOT NULL timestamp and numeric to NUMERIC, each followed by a comma so the
                	// constraints can follow directly.
                	if("yes".equals(field.getUse())) {
                    	createTable += field.getName();
                    	if("text".equals(field.getType())) {
                    		if(DbUtil.getConfigValue("url").contains("postgresql")) {
                        		createTable += " TEXT,";
                    		}
                    		if(DbUtil.getConfigValue("url").contains("MySQL")) {
                        		createTable += " VARCHAR(128),";
                    		}
                    	}
                    	if("date".equals(field.getType())) {
                    		if(DbUtil.getConfigValue("url").contains("postgresql")) {
                        		createTable += " TIMESTAMP WITHOUT TIME ZONE NOT NULL,";
                    		}
                    		if(DbUtil.getConfigValue("url").contains("MySQL")) {
                        		createTable += " TIMESTAMP NOT NULL,";
                    		}
                    	}
                    	if("numeric".equals(field.getType())) {
                    		createTable += " NUMERIC,";
                    	}
                    	unicIndexRawData += ",";
                    	unicIndexRawData += field.getName();
                	}
                }
                // Closes the column list with a primary key on raw_data_id and a foreign key from
                // entity_id to entities, which runControlFile creates before calling this method.
                if(DbUtil.getConfigValue("url").contains("postgresql")) {
                	createTable += "CONSTRAINT pk_" + this.tableName + "_raw_data_id PRIMARY KEY (raw_data_id)," +
                			"CONSTRAINT fk_" + this.tableName + "_entity_id " +
            			"FOREIGN KEY (entity_id) REFERENCES entities (entity_id) " +
            			"MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION) WITHOUT OIDS;";
                }

        		if(DbUtil.getConfigValue("url").contains("MySQL")) {
                	createTable += "CONSTRAINT pk_" + this.tableName + "_raw_data_id PRIMARY KEY (raw_data_id)," +
                			"CONSTRAINT fk_" + this.tableName + "_entity_id " +
            			"FOREIGN KEY (entity_id) REFERENCES entities (entity_id) " +
            			"MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION);";
                }     		

                if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
                		System.out.println(createTable);
                }
                
                s.executeUpdate(createTable);
                
                // On PostgreSQL the new table is then handed to the configured database user.
                if(DbUtil.getConfigValue("url").contains("postgresql")) {
                    String alterTableTableOwner = "ALTER TABLE " + this.tableName + " OWNER TO " + 
                    		DbUtil.getConfigValue("user") + ";";                	
                	s.executeUpdate(alterTableTableOwner);
                }
            } catch(SQLException e) {
                if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
                		System.out.println("Table " + this.tableName + " is created");
                }
            }
            
            // Registers the table name in etltool_tables. On PostgreSQL the id is computed in SQL:
            // with ids 1, 2 and 5 present the new id is 6, and an empty table gives 1. MySQL
            // relies on the AUTO_INCREMENT id defined in runControlFile. The table name is placed
            // in the SQL text as a literal.
            try {
                    // The next id is computed from the current maximum
                    if(DbUtil.getConfigValue("url").contains("postgresql")) {
                        String insertQuery = 
                        	"INSERT INTO etltool_tables(table_id, table_name) " +
                        	"VALUES((SELECT CASE WHEN COUNT(table_id)=0 THEN 1 ELSE MAX(table_id)+1 END FROM etltool_tables),'" + 
                        	this.tableName + "');";
                        s.executeUpdate(insertQuery);
                    }
                    if(DbUtil.getConfigValue("url").contains("MySQL")) {
                        String insertQuery = 
                        	"INSERT INTO etltool_tables(table_name) " +
                        	"VALUES('" + this.tableName + "');";
                        s.executeUpdate(insertQuery);
                    }
            } catch (SQLException se) {
                // A failed registration, such as a second insert of a name covered by the unique
                // constraint on table_name, ends here and only prints this message.
                if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 1) {
                    System.out.println(this.tableName + " inserted inside etltool_tables");
                }
            }

            // Attaches a per-table trigger that calls fct_delete_etltool_table_line, created by
            // runControlFile on PostgreSQL, with this table name as argument; once the table is
            // gone from pg_tables, the next insert or update on etltool_tables deletes its
            // registration and drops the trigger. Errors, including from databases that reject
            // this syntax, are ignored.
            try {
            	createTable = "CREATE TRIGGER tger_delete_" + this.tableName + "_table\n" +
	            	"BEFORE INSERT OR UPDATE\n" +
	            	"ON etltool_tables\n" + 
	            	"FOR EACH ROW\n" +
	            	"EXECUTE PROCEDURE fct_delete_etltool_table_line('" +
	            	this.tableName + "');\n";
        		s.executeUpdate(createTable);
        	} catch(SQLException se) {
        		System.out.print("");
        	}
            
        	// The raw data index becomes UNIQUE when the static uniqueIndex flag is set.
        	String creatIndices = "CREATE ";
        	if(DataSourceLoader.uniqueIndex) {
            	creatIndices += "UNIQUE ";
        	}
        	
        	try {
	            // Index over entity_id, date and each "yes" column in field order: with temp of
	            // use yes and unit of use no on table t, the statement is CREATE INDEX
	            // idx_t_raw_data ON t USING btree (entity_id,date,temp);.
	            createTable = creatIndices + "INDEX idx_" + this.tableName + "_raw_data " +
	            	"ON " + this.tableName + " " +
	            	"USING btree (" +
	            	"entity_id," +
	            	"date" +
	            	unicIndexRawData +
	            	");";
	            s.executeUpdate(createTable);
                if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
                    System.out.println(createTable);
                }
        	} catch(SQLException e) {
        		System.out.print("");
        	}
                
    		// Adds a UNIQUE constraint over every used field in field order, skipping one named
    		// raw_data_id: entity fields map to entity_id, date fields to date, others to their
    		// own name. Fields day (date), city (entity), temp (yes) and note (no) give
    		// UNIQUE(date,entity_id,temp). The fields are read through instance, which is this
    		// object when runControlFile calls it.
    		if(DataSourceLoader.uniqueIndex) {
	    		try {
		    		int nField = DataSourceLoader.instance.fields.size();
		            String alterTable = "ALTER TABLE " + this.tableName + " ADD CONSTRAINT un_" + this.tableName 
		            	+ "_raw_data UNIQUE(";
		            
		            for(int i = 0; i < nField; i++) {
		            	DataField field = null;
		            	field = (DataField)DataSourceLoader.instance.fields.get(i);
		            	if(!"raw_data_id".equals(field.getName())) {
		            		if(!"no".equals(field.getUse())) {
		            			// No comma right after the opening parenthesis, one before every
		            			// later column.
		            			if(!alterTable.endsWith("(")) {
		            				alterTable += ",";
		            			}
		            			if("entity".equals(field.getUse())) {
		            				alterTable += "entity_id";
		            			} else {
		            				if("date".equals(field.getUse())) {
		            					alterTable += "date";
		            				} else {
		    		            		alterTable += field.getName();
		            				}
		            			}
		            		}
		            	}
		            }
		            alterTable += ");";
		            
				    s.executeUpdate(alterTable);
				    if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 1) {
					    System.out.println(alterTable);
				    }
	    		} catch(SQLException se) {
	        		System.out.print("");
	        	}
    		} 
            
            // The one statement serves every step above and is closed once at the end.
            DbUtil.closeStatement(s);
        } else {
        	if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
        		System.out.println("Can not open a connection to database");
        	}
        }
	}
	
	/**
	 * Inserts the entity inside the
	 * entities table
	 * 
	 * @param value Entity name
	 */	
	private void insertEntity(String value) {
		// Adds an entity name to entities. The name is trimmed and bound as a parameter; a null
		// name inserts nothing.
		String entity = null;
		entity = value;
		if(this.connection != null) {
			PreparedStatement s = null;
			try {
				String insertEntity = null;
				if(null != entity) {
					entity = entity.trim();
			        // The next id is computed from the current maximum
        			if(DbUtil.getConfigValue("url").contains("postgresql")) {
				    		// PostgreSQL ids are computed in SQL as one more than the current
				    		// maximum, or 1 when entities is empty; MySQL uses the AUTO_INCREMENT
				    		// column.
				    		insertEntity = 
				    			"INSERT INTO entities" + 
				    			"(entity_id,entity_name)" + 
				    			" VALUES((SELECT CASE WHEN COUNT(entity_id)=0 THEN 1 ELSE MAX(entity_id)+1 END FROM entities),?);" ;
				        	s = this.connection.prepareStatement(insertEntity);
				        	s.setString(1, entity);
				        	s.execute();
				        	if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
				        		System.out.println(insertEntity);
				        	}	
	            	}
	            	if(DbUtil.getConfigValue("url").contains("MySQL")) {
	    		    		insertEntity = 
	    		    			"INSERT INTO entities" + 
	    		    			"(entity_name)" + 
	    		    			" VALUES(?);" ;
	    		        	s = this.connection.prepareStatement(insertEntity);
	    		        	s.setString(1, entity);
	    		        	s.execute();
	    		        	if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
	    		        		System.out.println(insertEntity);
	    		        	}	
	            	}
				}
			} catch(SQLException se) {
				// Failures are ignored. When entities was created by runControlFile, its unique
				// constraint on entity_name makes a repeated name fail here, which lets
				// createRawData call this for every accepted line without adding the same entity
				// twice.
				System.out.print("");
			}
	        DbUtil.closeStatement(s);
		} else {
        	if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
        		System.out.println("Can not open a connection to database");
        	}
		}
	}

	/**
	 * Writes into a log file the details
	 * of reading of the datasource file
	 * 
	 * @param value Action executed
	 */		
	private void writeLog(String value) {
		// Appends one line to the table's log file in the working directory, stamped with the
		// shared startTime rather than the current time.
		FileWriter fwr = null;
		BufferedWriter bwr = null;
		PrintWriter out = null;
		
		try {	
			File f = null;
			// The log file is <directory>/<tableName>.log; it is appended to when it exists and
			// created otherwise.
			f = new File(this.directory + "/" + this.tableName + ".log");
			if(f.exists()) {
				fwr = new FileWriter(f,true);
			} else {
				fwr = new FileWriter(f,false);
			}
			bwr = new BufferedWriter(fwr);
			out = new PrintWriter(bwr);
			if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
				System.out.println("Date format " + DataSourceLoader.instance.dateFormat + " in EtlToolLog");
			}
			// A null or empty message writes a blank line, which runControlFile uses to separate
			// the blocks of successive files.
			if(null != value && !"".equals(value)) {
				// The stamp uses instance.dateFormat, extended with " HH:mm:ss" when it lacks that
				// text: "dd/MM/yyyy" becomes "dd/MM/yyyy HH:mm:ss". A null date format makes the
				// SimpleDateFormat constructor throw NullPointerException.
				SimpleDateFormat sdf = new SimpleDateFormat(DataSourceLoader.instance.dateFormat);
				if(!DataSourceLoader.instance.dateFormat.contains("HH:mm:ss")) {
					sdf = new SimpleDateFormat(DataSourceLoader.instance.dateFormat + " HH:mm:ss");
				}
				// The first log line after runControlFile clears startTime sets it, so every line
				// for one file carries the same stamp and the elapsed time is measured from it.
				if(DataSourceLoader.instance.startTime == null) {
					DataSourceLoader.instance.startTime = new Date();
				}
				String startTimeDate = sdf.format(DataSourceLoader.instance.startTime);
				out.println(startTimeDate + " " + value);
			} else {
				out.println("");
			}
			out.close();
		} catch(IOException ioe) {
			if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
				System.out.println("Error of file reading");
			}
		}
	}
	
	/**
	 * Writes into a sql file the details
	 * of reading of the datasource file
	 * 
	 * @param value Action executed
	 * @param tableName Given table name
	 */		
	private void writeSqlScript(String value, String tableName) {
		// Appends one statement to <directory>/<tableName>.sql, creating the file on first use.
		FileWriter fwr = null;
		BufferedWriter bwr = null;
		PrintWriter out = null;
		try {	
			File f = null;
			f = new File(this.directory + "/" + tableName + ".sql");
			if(f.exists()) {
				fwr = new FileWriter(f,true);
			} else {
				fwr = new FileWriter(f,false);
			}
			bwr = new BufferedWriter(fwr);
			out = new PrintWriter(bwr);
			// Removes a comma that directly follows an opening parenthesis, as left when the first
			// column is omitted: "t(,date" becomes "t(date".
			out.println(value.replace("(,","("));
			out.close();
		} catch(IOException ioe) {
			if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 1) {
				System.out.println("Error of file reading");
			}
		}
	}
	
	/**
	 * Inserts a new row into the datasource table
	 * 
	 * @param line Line read
	 * @param lineIndex Line number
	 * @param isLog Whether rejected lines are written into the log file
	 */
    @SuppressWarnings("unchecked")
	public final void createRawData(String line, int lineIndex, boolean isLog) throws EtlFormulaException {		
        // entity receives the value of the entity field; it is bound in the INSERT, passed to
        // insertEntity and must be non-blank for the line to be kept.
        String entity = null;
        
        // created turns false at a failed check but the remaining checks still run; errorNumber
        // keeps the code of the last failed check and is thrown at the end.
        boolean created = true;
        int errorNumber = 0;
        
        // Parser for the configured date format; it validates date fields, compares them for gt,
        // geq, lt and leq, and parses the original value for an interval lookup.
        SimpleDateFormat sdf = new SimpleDateFormat(DataSourceLoader.instance.dateFormat);
    	if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 1) {
        	System.out.println("Date format in createRawData: " + DataSourceLoader.instance.dateFormat);
    	}
        
        int indexLineChar = 0;
        int indexStartLineChar = 0;
        int indexField = 0;
        
        // n is the number of configured fields and bounds how many values a line can fill.
        int n = this.fields.size();
        int nChar = line.length();

        // columns and values build the executed INSERT with ? placeholders; params receives the
        // bound values in the same order, since both are appended in the same field loop.
        StringBuffer columns = new StringBuffer();
        StringBuffer values = new StringBuffer();
        List params = new ArrayList();

        columns.append("INSERT INTO ");
        columns.append(this.getTableName());
        columns.append("(");
        
        values.append(" VALUES(");

		// The Duplicate buffers build a second INSERT with literal values for the optional .sql
		// script.
		StringBuffer columnsDuplicate = new StringBuffer();
		// scriptMode
		StringBuffer valuesDuplicate = new StringBuffer();
		// scriptMode
		StringBuffer modeValue = new StringBuffer();
		// scriptTableName
		StringBuffer scriptTableName = new StringBuffer();
        
        // The part before the first '-' becomes modeValue and the part after it the script table
        // name, which falls back to the real table name when empty: "entity-archive" gives mode
        // "entity" and table "archive", while "date-" splits into one piece and keeps the real
        // name. Without a '-' modeValue stays empty and no script is written.
        if(this.getScriptMode() != null && this.getScriptMode().contains("-")) {        	
    		modeValue = new StringBuffer(this.getScriptMode().split("-")[0]);
    		if(this.getScriptMode().split("-").length > 1) {
    			scriptTableName = new StringBuffer(this.getScriptMode().split("-")[1]);
    		}
        	if("".equals(scriptTableName.toString())) {
        		scriptTableName = new StringBuffer(this.getTableName());
        	}
        	if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 1) {
        		System.out.println("Script mode: " + modeValue + " script table name: " + scriptTableName);
        	}
        	// The script copies start from the same prefixes, "INSERT INTO <table>(" and "
        	// VALUES(".
        	columnsDuplicate = new StringBuffer(columns.toString());
        	valuesDuplicate = new StringBuffer(values.toString());
        }
        
        /**
         * 1. I detect that the current char
         * is a delimiter
         * or the end of line
         */
        for(indexLineChar = 0; indexLineChar < nChar; indexLineChar++) {
        	/**
        	 * 2. I find the next delimiter
        	 */
            if((indexLineChar == nChar - 1) || 
            		(isDelimiter(line.charAt(indexLineChar)))) {
				// A value ends at each separator and at the last character, and any of tab, ';'
				// and '|' splits, whichever one readFile used. For "a;b;c" the separators at
				// positions 1 and 3 give "a" and "b", and the last character gives "c" from
				// substring(4, 5). Fields beyond the last value found keep whatever value they
				// held before.
				String currentLine = null;
				String datasourceLineField = null;
				
                /**
                 * 3. I add the field into
                 * the array of fields
                 */
            	if(isDelimiter(line.charAt(indexLineChar))) {
            		currentLine = line.substring(indexStartLineChar, indexLineChar);

					// Quotes become spaces here, while readFile removed them, so a value written
					// in double quotes keeps a space on each side.
					currentLine = currentLine.replace("'", " ");
					datasourceLineField = currentLine.replace("\"", " ");

                    // A separator met after all n fields are filled rejects the line with error 1.
                    // With two fields, "a;b;c" is kept and c ignored, because the last value takes
                    // the end-of-line path, but "a;b;c;d" is rejected at the third separator.
                    if(indexField < n)  {
                    	((DataField)this.fields.get(indexField)).setValue(datasourceLineField);
                    } else {
                    	created = false;
                    	errorNumber = 1;
                    }
                    
                    if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
                    	System.out.println("A field_" + indexField + " :" + datasourceLineField);
                    }
            	}
                
                // The last character closes the final value when it is not a separator; the
                // substring includes it.
                if((indexLineChar == nChar - 1) && (!isDelimiter(line.charAt(indexLineChar)))) {
                	currentLine = line.substring(indexStartLineChar, indexLineChar + 1);

					currentLine = currentLine.replace("'", " ");
					datasourceLineField = currentLine.replace("\"", " ");

                    if(indexField < n) {
                    	((DataField)this.fields.get(indexField)).setValue(datasourceLineField);
                    }
                    if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
                    	System.out.println("B field_" + indexField + " :" + datasourceLineField);
                    }
                }
            
                indexField++;
                
                // The next value starts right after the current separator.
                indexStartLineChar = indexLineChar + 1;
                // A line ending in a separator gets one more, empty value: "a;b;" sets field 0 to
                // "a", field 1 to "b" and field 2 to an empty string.
                if((indexLineChar == nChar-1) && (isDelimiter(line.charAt(indexLineChar)))) {

                	currentLine = line.substring(indexStartLineChar, indexStartLineChar);
					currentLine = currentLine.replace("'", " ");
					datasourceLineField = currentLine.replace("\"", " ");

                    if(indexField < n) {
                    	((DataField)this.fields.get(indexField)).setValue(datasourceLineField);
                    }
                    if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
                    	System.out.println("C field_" + indexField + " :" + datasourceLineField);
                    }
                    indexField++;
                }
            }
        }

        // FIELD VALUE

        for(int i = 0; i < n; i++) {
            // Second pass, in field order: formula, filters and conversions are applied, then the
            // column and placeholder are appended. A part formula stores its result back into its
            // field, so a fieldN reference in a later field sees that result, while fields further
            // on still hold their raw line values.
            DataField field = null;
            String value = null;
            field = (DataField)this.fields.get(i);
            value = field.getValue();
            if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 1) {
            	System.out.println("datasourceLineField:" + value);
            }
            // like and unlike compare the whole value with the operand by exact, case-sensitive
            // string equality, rejecting with 2 or 3; no wildcard matching takes place.
            if("like".equals(field.getOperator())) {
                if(!value.equals(field.getOperand())) {
                    created = false;
                    errorNumber = 2;
                }
            }
            
            if("unlike".equals(field.getOperator())) {
                if(value.equals(field.getOperand())) {
                    created = false;
                    errorNumber = 3;
                }
            }            

            // part builds the value from a formula in the operand. The operand is cut at every
            // '.', each piece is evaluated on its own, and the results are concatenated: on a
            // field after the first, "field1.-.field2" with values Paris and FR gives "Paris-FR".
            // Because every '.' cuts, a piece cannot hold a decimal point.
            if("part".equals(field.getOperator())) {
            	boolean isIfFunction = false;
            	int indexInPart = -1;
				int j = 0;
				int k = 0;
				String[] parts = null;
				StringTokenizer partsTokens = null;
				partsTokens = new StringTokenizer(field.getOperand(), ".");
				int nParts = partsTokens.countTokens();
				parts = new String[nParts];
				if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
				    System.out.println(field.getOperand() + " " + parts.length);
				}
				while(partsTokens.hasMoreTokens()) {
				    parts[k] = partsTokens.nextToken();
				    if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
					    	System.out.println("parts[" + k + "]:" + parts[k]);
				    }
				    
				    // A piece mentioning line_number is replaced whole by the one-based line
				    // number: lineIndex 9 gives "10".
				    if(parts[k].contains("line_number")) {
				    	parts[k] = Integer.toString(lineIndex + 1);
				    }
				    
				    /**
				     * Replaces each fieldX by the value of field X
				     */
				    while(parts[k].contains("field")) {
				    	// Each fieldN is replaced by the value of the N-th field, one-based. The
				    	// digits after "field" are read until ';', ')', '!', '=', '<', '>', a
				    	// space or the end, so in "plus(field2;3)" N is 2 and the piece becomes
				    	// "plus(" plus that value plus ";3)".
				    	int partFieldIndice = 0;
				    	String partField = null;
				    	String partFieldBegin = null;
				    	String partFieldEnd = null;
				    	int nPartField = 0;
				    	nPartField = parts[k].length();
						indexInPart = parts[k].indexOf("field");
						for(j = indexInPart + 5; j < nPartField && 
						parts[k].charAt(j) != ';' && 
						parts[k].charAt(j) != ')' && 
						parts[k].charAt(j) != '!' && 
						parts[k].charAt(j) != '=' &&
						parts[k].charAt(j) != '<' &&
						parts[k].charAt(j) != '>' &&
						parts[k].charAt(j) != ' '; j++) {
							/**
							 * 48 is 0 in ASCII Table
							 */
							partFieldIndice = partFieldIndice * 10 + (parts[k].charAt(j) - 48);
							if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
								System.out.println("partFieldIndice:" + partFieldIndice);
							}
						}
						partFieldBegin = parts[k].substring(0, indexInPart);
						partFieldEnd = parts[k].substring(j, nPartField);
						// Substitution only happens when the current field is not the first; on
						// field 0 the whole piece becomes empty. An index outside the list, such
						// as field0 or one past the last field, also empties the piece after
						// printing the stack trace.
						if(i > 0) {
							try {
								partField = ((DataField)this.fields.get(partFieldIndice - 1)).getValue();
								parts[k] = partFieldBegin + partField + partFieldEnd;
							} catch (IndexOutOfBoundsException ioobe) {
								ioobe.printStackTrace();
								parts[k] = "";
							}
						} else {
							parts[k] = "";
						}
						if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
		        			System.out.println("complete:" + parts[k]);
						}
				    }
				    /**
				     * Applies the calculation functions
				     */
				    if(parts[k].contains("plus(") || parts[k].contains("minus(") || 
				    	parts[k].contains("divide(") || parts[k].contains("multiply(") || 
						parts[k].contains("max(") || parts[k].contains("min(") || 
						parts[k].contains("avg(") || parts[k].contains("dist(") || 
						parts[k].contains("round(") || 
						parts[k].contains("ceil(") || parts[k].contains("floor(") || 
						parts[k].contains("square(") || parts[k].contains("pow(") ||
						parts[k].contains("exp(") || parts[k].contains("log(") ||
						parts[k].contains("asin(") || parts[k].contains("sin(") ||
						parts[k].contains("acos(") || parts[k].contains("cos(") ||
						parts[k].contains("atan(") || parts[k].contains("tan(") ||
						parts[k].contains("abs(") || parts[k].contains("inv(") || 
						parts[k].contains("replace(") ||
						parts[k].contains("if(")
						) {
				    	// Nested calls are evaluated from the inside out, one round per '(' in the
				    	// piece, each round taking the rightmost '(' and the letters before it as
				    	// the function name. "plus(multiply(2;3);1)" first becomes "plus(6.0;1)"
				    	// and then "7.0". The piece is lower-cased first, so literal text inside
				    	// it loses its capitals.
				    	int nbParenthesis = 0;
				    	int indice = -1;
				    	int nPartField = 0;
				    	parts[k] = parts[k].toLowerCase();
						for(j = 0; j < parts[k].length(); j++) {
							if(parts[k].charAt(j) == '(') {
								nbParenthesis++;
								if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
				        			System.out.println("nbParenthesis:" + nbParenthesis);
								}
							}
						}
						j = 0;
						/**
						 * -1 when there is no parenthesis
						 * and we only have the operator
						 */
						if(nbParenthesis == 0) {
							j = -1;
						}
						for(; j < nbParenthesis; j++) {
							String[] operands = null;
							String beginPart = "";
							String operand = "";
							String endPart = "";
							String function = "";
							if(j != -1) {
								nPartField = parts[k].length();
								/**
								 * Looks for the last opening parenthesis
								 */
								indexInPart = nPartField - 1;
								// Walks left to the rightmost '(' of the current piece.
								while(parts[k].charAt(indexInPart) != '(' && indexInPart > 0) {
									indexInPart--;
								}
								// Reads the lower-case letters before that parenthesis right to
								// left to build the function name; indexInPart ends on its first
								// letter.
								indice = indexInPart - 1;
								while(indexInPart > 0 && parts[k].charAt(indice) >= 'a' && parts[k].charAt(indice) <= 'z') {
									function = parts[k].charAt(indice) + function;
									indice--;
									indexInPart--;
								}
								if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
			    					System.out.println("function:" + function);
			    				}
								// Text before the function name is kept as beginPart; a call at
								// position 0 leaves it empty.
								if(indexInPart > 0) {
									beginPart = parts[k].substring(0,indexInPart);
									if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
										System.out.println("beginPart:" + beginPart);
									}
								}
								// The operand runs to the first ')' after the call, which belongs
								// to it because the rightmost call has no '(' inside; text after
								// that ')' is kept as endPart.
								int indexClosing = indexInPart;
								while(parts[k].charAt(indexClosing) != ')' && indexClosing < nPartField) {
									indexClosing++;
								}
								// indexInPart points at the function name, so the operand starts
								// there and the name with its '(' is removed just below.
								int indexOperand = indexInPart + 1;
								if(parts[k].charAt(indexInPart) != '(') {
									indexOperand--;
								}
								operand = parts[k].substring(indexOperand, indexClosing);
								operand = operand.replace(function + "(", "");
									
								if(indexClosing + 1 < nPartField) {
									endPart = parts[k].substring(indexClosing + 1, nPartField);
									if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
										System.out.println("endPart:" + endPart);
									}
								}
								
								// With a non-English locale, commas in the operand become decimal
								// points before the numbers are parsed.
								if(!englishLocale) {
									operand = operand.replace(",", ".");
								}
								
								// Arguments are separated by ';', so "pow(2;10)" has operands "2"
								// and "10".
								operands = operand.split(";");
								
								if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
			    					if(null != operands[0]){
			    						System.out.println("Operand[0]: " + operands[0]);
			    					}
			    					if(operands.length > 1 && null != operands[1]){
			    						System.out.println("Operand[1]: " + operands[1]);
			    					}
			    					if(operands.length > 2 && null != operands[2]){
			    						System.out.println("Operand[2]: " + operands[2]);
			    					}
			    				}
							}
							if(j == -1) {
								operands = new String[1];
								operands[0] = field.getValue();
								function = parts[k];
							}
							// Two-argument functions need at least two operands; fewer, or an
							// operand that does not parse as a number, rejects the line with the
							// function's own code, here 16.
							if("plus".equals(function)) {
								if(operands.length > 1) {
									try {
										operand = new Double(Double.parseDouble(operands[0]) + Double.parseDouble(operands[1])).toString();
									} catch(NumberFormatException nfe) {
										created = false;
										errorNumber = 16;
									}
								} else {
									created = false;
									errorNumber = 16;
								}
							}					
							if("minus".equals(function)) {
								if(operands.length > 1) {
									try {
										operand = new Double(Double.parseDouble(operands[0]) - Double.parseDouble(operands[1])).toString();
									} catch(NumberFormatException nfe) {
										created = false;
										errorNumber = 17;
									}
								} else {
									created = false;
									errorNumber = 17;
								}
							}
							// Division by zero is not rejected here: double division gives
							// Infinity or NaN as text.
							if("divide".equals(function)) {
								if(operands.length > 1) {
									try {
										operand = new Double(Double.parseDouble(operands[0]) / Double.parseDouble(operands[1])).toString();
									} catch(NumberFormatException nfe) {
										created = false;
										errorNumber = 18;
									}
								} else {
									created = false;
									errorNumber = 18;
								}
							}
							if("multiply".equals(function)) {
								if(operands.length > 1) {
									try {
										operand = new Double(Double.parseDouble(operands[0]) * Double.parseDouble(operands[1])).toString();
									} catch(NumberFormatException nfe) {
										created = false;
										errorNumber = 19;
									}
								} else {
									created = false;
									errorNumber = 19;
								}
							}
							
							// max and min return the winning operand's original text, not a
							// reformatted number: max(3;10) gives "10".
							if("max".equals(function)) {
								if(operands.length > 1) {
									try {
										if(Double.parseDouble(operands[0]) > Double.parseDouble(operands[1])) {
											operand = operands[0];
										} else {
											operand = operands[1];							
										}
									} catch(NumberFormatException nfe) {
										created = false;
										errorNumber = 21;
									}
								} else {
									created = false;
									errorNumber = 21;
								}
							}
							
							if("min".equals(function)) {
								if(operands.length > 1) {
									try {
										if(Double.parseDouble(operands[0]) < Double.parseDouble(operands[1])) {
											operand = operands[0];
										} else {
											operand = operands[1];
										}
									} catch(NumberFormatException nfe) {
										created = false;
										errorNumber = 22;
									}
								} else {
									created = false;
									errorNumber = 22;
								}
							}
							
							/**
							 * avg(value1;value2) is (value1 + value2) / 2
							 */
							if("avg".equals(function)) {
								if(operands.length > 1) {
									try {
										// avg(2;5) gives "3.5".
										operand = new Double( ( new Double(operands[0]).doubleValue() + new Double(operands[1]).doubleValue()) / 2).toString();
									} catch(NumberFormatException nfe) {
										created = false;
										errorNumber = 23;
									}
								} else {
									created = false;
									errorNumber = 23;
								}
							}
							if("dist".equals(function)) {
								if(operands.length > 1) {
									try {
										// dist returns the length of the vector (x, y): dist(3;4)
										// gives "5.0".
										operand = new Double( Math.sqrt( Math.pow(new Double(operands[0]).doubleValue(),2) + Math.pow(new Double(operands[1]).doubleValue(),2) ) ).toString();
									} catch(NumberFormatException nfe) {
										created = false;
										errorNumber = 24;
									}
								} else {
									created = false;
									errorNumber = 24;
								}
							}

							// round yields a whole number without a decimal part, "3" for 2.5 and
							// "-2" for -2.5, since Math.round rounds halves upward.
							if("round".equals(function)) {
								try {
									operand = Math.round(new Double(operands[0]).doubleValue()) + "";
								} catch(NumberFormatException nfe) {
									created = false;
									errorNumber = 25;
								}
							}

							// ceil and floor keep a double's text form: ceil(2.1) gives "3.0".
							if("ceil".equals(function)) {
								try {
									operand = new Double(Math.ceil(new Double(operands[0]).doubleValue())).toString();
								} catch(NumberFormatException nfe) {
									created = false;
									errorNumber = 26;
								}
							}
							
							if("floor".equals(function)) {
								try {
									operand = new Double(Math.floor(new Double(operands[0]).doubleValue())).toString();
								} catch(NumberFormatException nfe) {
									created = false;
									errorNumber = 27;
								}
							}

							// square computes Math.sqrt of its argument: square(9) gives "3.0".
							if("square".equals(function)) {
								try {
									operand = new Double(Math.sqrt(new Double(operands[0]).doubleValue())).toString();
								} catch(NumberFormatException nfe) {
									created = false;
									errorNumber = 28;
								}
							}
							
							if("pow".equals(function)) {
								if(operands.length > 1) {
									try {
										operand = new Double(Math.pow(new Double(operands[0]).doubleValue(),new Double(operands[1]).doubleValue())).toString();
									} catch(NumberFormatException nfe) {
										created = false;
										errorNumber = 29;
									}
								} else {
									created = false;
									errorNumber = 29;
								}
							}

							if("exp".equals(function)) {
								try {
									operand = new Double(Math.exp(new Double(operands[0]).doubleValue())).toString();
								} catch(NumberFormatException nfe) {
									created = false;
									errorNumber = 30;
								}
							}

							if("log".equals(function)) {
								try {
									operand = new Double(Math.log(new Double(operands[0]).doubleValue())).toString();
								} catch(NumberFormatException nfe) {
									created = false;
									errorNumber = 31;
								}
							}

							if("asin".equals(function)) {
								try {
									operand = new Double(Math.asin(new Double(operands[0]).doubleValue())).toString();
								} catch(NumberFormatException nfe) {
									created = false;
									errorNumber = 32;
								}
							}
							
							if("sin".equals(function)) {
								try {
									operand = new Double(Math.sin(new Double(operands[0]).doubleValue())).toString();
								} catch(NumberFormatException nfe) {
									created = false;
									errorNumber = 33;
								}
							}
							
							if("acos".equals(function)) {
								try {
									operand = new Double(Math.acos(new Double(operands[0]).doubleValue())).toString();
								} catch(NumberFormatException nfe) {
									created = false;
									errorNumber = 34;
								}
							}
								
							if("cos".equals(function)) {
								try {
									operand = new Double(Math.cos(new Double(operands[0]).doubleValue())).toString();
								} catch(NumberFormatException nfe) {
									created = false;
									errorNumber = 35;
								}
							}

							if("atan".equals(function)) {
								try {
									operand = new Double(Math.atan(new Double(operands[0]).doubleValue())).toString();
								} catch(NumberFormatException nfe) {
									created = false;
									errorNumber = 36;
								}
							}
							
							if("tan".equals(function)) {
								try {
									operand = new Double(Math.tan(new Double(operands[0]).doubleValue())).toString();
								} catch(NumberFormatException nfe) {
									created = false;
									errorNumber = 37;
								}
							}

							// inv negates its argument: inv(4) gives "-4.0".
							if("inv".equals(function)) {
								try {
									operand = new Double(-1 * new Double(operands[0]).doubleValue()).toString();
								} catch(NumberFormatException nfe) {
									created = false;
									errorNumber = 38;
								}
							}
				        	
							if("abs".equals(function)) {
								try {
									operand = new Double( Math.abs(new Double(operands[0]).doubleValue()) ).toString();
								} catch(NumberFormatException nfe) {
									created = false;
									errorNumber = 39;
								}
							}
							
							// replace compares the field's current value with the first operand
							// and, on equality, stores the second as the new value; the result is
							// the field's value either way. Operands were lower-cased with the
							// piece, so "replace(NA;0)" changes a value of "na" but not "NA".
							if("replace".equals(function)) {
								if(field.getValue().equals(operands[0])){
									field.setValue(operands[1]);
									if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
										System.out.println("replace(" + operands[0] + ";" + operands[1] + ")");
									}
								}
								operand = field.getValue();
							}
							
							// if works on the whole piece, not just the innermost call: after
							// removing "if(" the piece is split on ';' into condition, then-text
							// and else-text, and the last character of the else-text, its closing
							// ')', is dropped; "if(12>=10;high;low)" gives "high". Fewer than
							// three ';'-separated pieces make ifOperands[2] throw
							// ArrayIndexOutOfBoundsException out of this method.
							if("if".equals(function)) {
								int index = -1;
								int ifLength = 0;
								String[] ifOperands = null;
								isIfFunction = true;
								parts[k] = parts[k].replace("if(", "");
								ifOperands = parts[k].split(";");
								
								ifLength = ifOperands[2].length();
								index = ifOperands[2].lastIndexOf(')');
								ifOperands[2] = ifOperands[2].substring(0, index) + ifOperands[2].substring(index, ifLength - 1);
								
								if(!englishLocale) {
									ifOperands[0] = ifOperands[0].replace(",", ".");
								}
								
								// Conditions may use ==, >=, <= and != on numbers, or "a contains
								// b" on text; each operator is tested separately, and a side that
								// is not a number rejects the line with error 41.
								if(ifOperands[0].contains("==")) {
									try {
										String[] stringReplacement = ifOperands[0].split("==");
										if(new Double(stringReplacement[0]).doubleValue() == new Double(stringReplacement[1]).doubleValue()) {
											operand = ifOperands[1];
										} else {
											operand = ifOperands[2];
										}	
									} catch(NumberFormatException nfe) {
										created = false;
										errorNumber = 41;
									}
								}
								if(ifOperands[0].contains(">=")) {
									try {
										String[] stringReplacement = ifOperands[0].split(">=");
										if(new Double(stringReplacement[0]).doubleValue() >= new Double(stringReplacement[1]).doubleValue()) {
											operand = ifOperands[1];
										} else {
											operand = ifOperands[2];
										}	
									} catch(NumberFormatException nfe) {
										created = false;
										errorNumber = 41;
										nfe.printStackTrace();
									}
								}
								if(ifOperands[0].contains("<=")) {
									try {
										String[] stringReplacement = ifOperands[0].split("<=");
										if(new Double(stringReplacement[0]).doubleValue() <= new Double(stringReplacement[1]).doubleValue()) {
											operand = ifOperands[1];
										} else {
											operand = ifOperands[2];
										}	
									} catch(NumberFormatException nfe) {
										created = false;
										errorNumber = 41;
									}
								}
								if(ifOperands[0].contains("!=")) {
									try {
										String[] stringReplacement = ifOperands[0].split("!=");
										if(new Double(stringReplacement[0]).doubleValue() != new Double(stringReplacement[1]).doubleValue()) {
											operand = ifOperands[1];
										} else {
											operand = ifOperands[2];
										}	
									} catch(NumberFormatException nfe) {
										created = false;
										errorNumber = 41;
									}
								}
								if(ifOperands[0].contains("contains")) {
									// The text test needs the word contains with a space on each
									// side: "paris contains par" picks the then-text.
									String[] stringReplacement = ifOperands[0].split(" contains ");
									if(stringReplacement[0].contains(stringReplacement[1])) {
										operand = ifOperands[1];
									} else {
										operand = ifOperands[2];
									}	
								}
								
								if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
			    					System.out.println(ifOperands[0] + ";" + ifOperands[1] + ";" + ifOperands[2]);
			    				}
							}
							
							// The evaluated call replaces its text, leaving one '(' fewer for the
							// next round.
							parts[k] = beginPart + operand + endPart;
							if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
							    System.out.println("part: " + parts[k]);
							}
						}
				    }
				    
				    /*
				     * We launch the substr() method
				     */
				    if(parts[k].contains("substr")) {
				    	// substr(text;start;end) returns characters start to end-1 of text, with
				    	// end capped at the text length. All parentheses are removed first, so
				    	// "substr(abcdef;1;4)" becomes "abcdef;1;4" and yields "bcd"; a bad number
				    	// or range rejects with 40.
				    	parts[k] = parts[k].replace("substr", "");
				    	parts[k] = parts[k].replace(")", "");
				    	parts[k] = parts[k].replace("(", "");
				    		
				    	String[] operand = null;					    	
				    	StringTokenizer operandTokens = null;
				    	int indexToken = 0;
				    	
						operandTokens = new StringTokenizer(parts[k], ";");
						int nParam = operandTokens.countTokens();
						operand = new String[nParam];
													
				    	while(operandTokens.hasMoreTokens()) {
							operand[indexToken] = operandTokens.nextToken();
							indexToken++;
				    	}
				    		
						try {
			                if( Integer.parseInt(operand[2]) > operand[0].length() ) {
				            	operand[2] = operand[0].length() + "";
							}
							parts[k] = operand[0].substring(Integer.parseInt(operand[1]), Integer.parseInt(operand[2]));
							if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 1) {
								System.out.println("Substr gives: " + parts[k]);
							}
						} catch (Exception e) {
							created = false;
							errorNumber = 40;
						}
				    }
				    /*
				     * We launch the uppercase() method
				     */
				    if(parts[k].contains("uppercase")) {
				    	// uppercase(text) upper-cases the text inside the parentheses; a bare
				    	// "uppercase" uses the field's own value, so "paris" becomes "PARIS".
				    	parts[k] = parts[k].replace("uppercase", "");
				    	parts[k] = parts[k].replace(")", "");
				    	if(parts[k].contains("(")) {
					    	parts[k] = parts[k].replace("(", "");
					    	parts[k] = parts[k].toUpperCase();
				    	} else {
				    		parts[k] = field.getValue().toUpperCase();
				    	}
				    }
				    /*
				     * We launch the lowercase() method
				     */
				    if(parts[k].contains("lowercase")) {
				    	// lowercase works the same way with lower case.
				    	parts[k] = parts[k].replace("lowercase", "");
				    	parts[k] = parts[k].replace(")", "");
				    	if(parts[k].contains("(")) {
					    	parts[k] = parts[k].replace("(", "");
					    	parts[k] = parts[k].toLowerCase();
				    	} else {
				    		parts[k] = field.getValue().toLowerCase();
				    	}
				    }
				    /**
				     * We launch the regex() method
				     */
				    if(parts[k].contains("regex")) {
				        /*
				         * We remove the last ')'
				         */
				    	int indexClosing = 0;
				    	// regex(pattern) is matched against the field's value as it stood before
				    	// this formula, not against the piece. On a full match the piece becomes
				    	// the concatenation of all non-null groups, so "regex(ID-(\d+))" on
				    	// "ID-042" gives "042"; no match gives an empty piece after an if() in
				    	// this formula and error 4 otherwise. An invalid pattern only prints a
				    	// message.
				    	String regex = null;
				    	Pattern pattern = null;        
				    	Matcher matcher = null;
						parts[k] = parts[k].replace("regex(", "");
						// Only the last ')' is removed, so parentheses inside the pattern keep
						// their regex meaning.
						indexClosing = parts[k].lastIndexOf(')');
						parts[k] = parts[k].substring(0, indexClosing) + parts[k].substring(indexClosing+1);
						regex = parts[k];
						try {
							pattern = Pattern.compile(regex);
							matcher = pattern.matcher(value);
							if(matcher.matches()) {
								int g = 0;
								parts[k] = "";
								while (g < matcher.groupCount() ) {
									if(null != matcher.group(g + 1)) {
										parts[k] += matcher.group(g + 1);
									}
									g++;
								}
								if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 1) {
									System.out.println(value + " provides " + parts[k] + " ind:" + k);
								}
							} else if(isIfFunction) {
								/**
								 * Empty string is given
								 * when an if() function was used
								 */
								parts[k] = "";
							} else {
								created = false;
								errorNumber = 4;
							}
						} catch(PatternSyntaxException pse) {
							if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
								System.out.println("Trouble with regex parsing");
							}
						}
				    }
				    /**
				     * Take a part of a string
				     * partx=fieldx(begin,end)
				     */
					if(parts[k].contains(",")) {
						// A piece holding ',' takes a substring by begin,end positions:
						// "filename(5,9)" slices the current file name, so "data_2021.csv" gives
						// "2021", and a bare "0,3" slices the field's value, "Paris" giving "Par".
						// Bad positions on the value reject with 5; a bad number inside filename()
						// only prints a message.
						if(parts[k].contains("filename")){
		    				/**
		    				 * Takes a part of the file name
		    	    		 * part1=filename(5,8)
		    	    		 */
							parts[k] = parts[k].replace("filename(", "");
							parts[k] = parts[k].replace(")", "");
							try {
								int firstValue = Integer.parseInt(parts[k].substring(0, parts[k].indexOf(",")));
								int secondValue = Integer.parseInt(parts[k].substring(parts[k].indexOf(",") + 1, parts[k].length()));
								parts[k] = fileName.substring(firstValue, secondValue);
								if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
				    				System.out.println("parts[" + k + "]:" + parts[k] + " " + fileName);
				    			}
							} catch (NumberFormatException nfe){
								if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
				        			System.out.println("Trouble with integer for position");
				        		}
							}
						} else {
							try {		    					
								int firstValue = Integer.parseInt(parts[k].substring(0, parts[k].indexOf(",")));
								int secondValue = Integer.parseInt(parts[k].substring(parts[k].indexOf(",") + 1, parts[k].length()));	    				

								try {
									parts[k] = value.substring(firstValue, secondValue);
								} catch(StringIndexOutOfBoundsException sioobe) {
									created = false;
									errorNumber = 5;
								}
								
								if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
				    				System.out.println("parts[" + k + "]:" + parts[k] + " " + value);
				    			}
							} catch (NumberFormatException nfe){
								created = false;
								errorNumber = 5;
							}
						}
					} else {
						// Without a comma, a piece naming today, tomorrow or yesterday becomes
						// that day's date in the configured format, taken from the clock when the
						// line is processed.
						if(parts[k].contains("today")) {
							SimpleDateFormat sd = null;
			    			sd = new SimpleDateFormat(DataSourceLoader.instance.dateFormat);
							parts[k] = sd.format(new Date());
						} else {
			    			if(parts[k].contains("tomorrow")) {	
			    				SimpleDateFormat sd = null;
			    				sd = new SimpleDateFormat(DataSourceLoader.instance.dateFormat);				    				
						    	Calendar tomorrow = null;
						    	tomorrow = Calendar.getInstance();
						    	tomorrow.add(Calendar.DAY_OF_MONTH, 1);
								parts[k] = sd.format(tomorrow.getTime());
			    			} else {
			    				if(parts[k].contains("yesterday")) {
			    					SimpleDateFormat sd = null;
				    				sd = new SimpleDateFormat(DataSourceLoader.instance.dateFormat);
							    	Calendar yesterday = null;
							    	yesterday = Calendar.getInstance();
							    	yesterday.add(Calendar.DAY_OF_MONTH, -1);
									parts[k] = sd.format(yesterday.getTime());
			    				}
			    			}
						}
					}
					k++;
				}
				// Keeps the value the field had before its formula, for the interval lookup below.
				StringBuffer datasourceBuffer = null;
				datasourceBuffer = new StringBuffer(value);				
				value = "";
				// Pieces are joined in order into the new value. On a date field, a piece
				// containing "interval" is used only when it is the last one; earlier interval
				// pieces become empty.
				for(int p = 0; p < nParts; p++) {
					if(parts[p].contains("interval") && "date".equals(((DataField)this.fields.get(i)).getUse())) {
				        /*
				         * Only the last part is used for the interval
				         * TO_CHAR(fct_intervaldate(line_data_field_name,type,value,date_format)
			        	 */
						if(p == nParts-1) {
							// The last interval piece is cut at spaces and needs exactly three
							// tokens. They are bound as arguments 2 to 4 of the database function
							// fct_intervaldate, after the original value rewritten from the
							// configured format to yyyy-MM-dd HH:mm:ss, and the result is
							// formatted by TO_CHAR with the date format converted to PostgreSQL
							// tokens.
							Connection etlConnection = null;
							PreparedStatement st = null;
							ResultSet rst = null;
							String intervalQuery = null;
							String[] dateIntervalParam = null;
							
							if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 1) {
						    	System.out.println("Use interval function for date for:" + datasourceBuffer);
							}
							parts[p] = parts[p].replace("'", "");							
							dateIntervalParam = parts[p].split("\\ ");
							if(dateIntervalParam.length == 3) {
								if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
			    		        	System.out.println(dateIntervalParam[0] + " " + dateIntervalParam[1] + " " + dateIntervalParam[2]);
			    		        }
						        intervalQuery = "SELECT TO_CHAR(fct_intervaldate(?,?,?,?),?);";
			    		        
			    		        if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
				                	System.out.println(intervalQuery);
			    		        }
				                
			                    // A separate connection is opened for this query and closed in the
			                    // finally block below, apart from the loader's own connection.
			                    etlConnection = DbUtil.openConnection(DataSourceLoader.instance);
			                    
		                        if(null != etlConnection) {
					                try {
					                    st = etlConnection.prepareStatement(intervalQuery);
					                    // An original value that does not parse with the
					                    // configured format throws ParseException, which is
					                    // printed; the piece then keeps its text.
					                    bindValue(st, 1, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(sdf.parse(datasourceBuffer.toString())));
					                    bindValue(st, 2, dateIntervalParam[0]);
					                    bindValue(st, 3, dateIntervalParam[1]);
					                    bindValue(st, 4, dateIntervalParam[2]);
					                    bindValue(st, 5, DataSourceLoader.instance.getDateFormat().replace("HH","HH24").replace("mm","MI").replace("ss","SS"));
										rst = st.executeQuery();
					                } catch (SQLException | ParseException e) {
					                    e.printStackTrace();
					                }

							        try {
						            	if(null != rst) {
							                if(rst.next()) {
							                	parts[p] = rst.getString(1);
							                    if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
								                	System.out.println("interval gives: " + parts[p]);
							                    }
							                }
						            	}
							        } catch(SQLException se) {
							            System.out.print("");
							        } finally {
							        	DbUtil.closeResultSet(rst);
							        	DbUtil.closeStatement(st);
					                	DbUtil.closeConnection(etlConnection);
							        }
		                        }
								// Anything joined from earlier pieces is dropped, so the interval
								// result alone becomes the value.
								value = "";
							} else {
								if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
									System.out.println("Trouble with interval use");
								}
							}
						} else {
							parts[p] = "";
						}
					}
					value += parts[p];
					if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
	    				System.out.println("Datasource: " + value);
	    			}
				}
				// Rounds to at most N decimals with trailing zeros dropped: with "2", 3.14159
				// gives "3.14" and 7.0 gives "7". DecimalFormat uses the default locale's decimal
				// separator and half-even rounding; values that are not numbers stay as they are.
				if(this.floatPrecision != null && !"".equals(this.floatPrecision) && !"none".equals(this.floatPrecision)) {
            		try{
						if("1".equals(this.floatPrecision)){
							DecimalFormat df = new DecimalFormat("0.#");
							value = df.format(Double.parseDouble(value));
						}
						if("2".equals(this.floatPrecision)){
							DecimalFormat df = new DecimalFormat("0.##");
							value = df.format(Double.parseDouble(value));
						}
						if("3".equals(this.floatPrecision)){
							DecimalFormat df = new DecimalFormat("0.###");
							value = df.format(Double.parseDouble(value));
						}
						if("4".equals(this.floatPrecision)){
							DecimalFormat df = new DecimalFormat("0.####");
							value = df.format(Double.parseDouble(value));
						}
						if("5".equals(this.floatPrecision)){
							DecimalFormat df = new DecimalFormat("0.#####");
							value = df.format(Double.parseDouble(value));
						}
						if("6".equals(this.floatPrecision)){
							DecimalFormat df = new DecimalFormat("0.######");
							value = df.format(Double.parseDouble(value));
						}
            		} catch(NumberFormatException nfe) {
            			System.out.print("");
            		}
				}
				((DataField) this.fields.get(i)).setValue(value);
			    // The result was just stored in the field, so fieldN references in later fields
			    // read it.
			    if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
				    System.out.println("\nparts give : " + value);
			    }
            }
        	/*
        	 * The field is a date field
        	 */
			if("date".equals(field.getUse())) {
				// Date fields: a value made only of digits is first taken as epoch milliseconds
				// and rewritten in the configured format, then the value must parse with that
				// format or the line is rejected with 6. DateFormat.parse only needs a leading
				// match, so text after a valid date does not fail it.
				if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 1) {
					System.out.println("date " + value + " format:" + this.getDateFormat());
				}
				try {
                	long dateLongValue = 0;
					dateLongValue = Long.valueOf(value).longValue();
                	SimpleDateFormat dateFormat = null;
					dateFormat = new SimpleDateFormat(DataSourceLoader.instance.dateFormat);
		    		value = dateFormat.format(Long.valueOf(dateLongValue));
					if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
	    				System.out.println("Date (from long): " + value);
	    			}
				} catch (NumberFormatException nfe) {
					System.out.print("");
				}
				try {
		    		sdf.parse(value);
    			} catch (ParseException pe) {
					created = false;
					errorNumber = 6;
				}
			}
            /**
			 * For the entity line 
			 */
            if("entity".equals(field.getUse())) {
            	// The entity is the value of the field with use entity; if several fields have
            	// that use, the last one wins. An empty value rejects with 7.
            	entity = value;
            	if(null == value || "".equals(entity)) {
            		created = false;
					errorNumber = 7;
            	}
            }
          	/**
          	 * If the operator is gt,
          	 * we verify the date comparison
          	 * with this operand
          	 */
            if("gt".equals(field.getOperator())) {
               	// gt, geq, lt and leq compare the value and the operand as dates in the configured
               	// format; gt and lt are strict, so with gt and operand 01/01/2021 a value of
               	// 01/01/2021 is rejected with 8. A value or operand that does not parse rejects
               	// with 9, 11, 13 or 15.
               	try {
    				if(!sdf.parse(value).after(sdf.parse(field.getOperand()))) {
    					created = false;
    					errorNumber = 8;
    					if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
    						System.out.println("Raw data date is not > " + field.getOperand());
    					}
    				}
    			} catch (ParseException pe) {
    				created = false;
    				errorNumber = 9;
    			}
            }
          	/**
          	 * If the operator is geq,
          	 * we verify the date comparison
          	 * with this operand
          	 */
            if("geq".equals(field.getOperator())) {
               	try {
    				if(sdf.parse(value).before(sdf.parse(field.getOperand()))) {
    					created = false;
    					errorNumber = 10;
    					if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
    						System.out.println("Raw data date is not >= " + field.getOperand());
    					}
    				}
    			} catch (ParseException pe) {
    				created = false;
    				errorNumber = 11;
    			}
            }
          	/**
          	 * If the operator is lt,
          	 * we verify the date comparison
          	 * with this operand
          	 */
            if("lt".equals(field.getOperator())) {
               	try {
    				if(!sdf.parse(value).before(sdf.parse(field.getOperand()))) {
    					created = false;
    					errorNumber = 12;
    					if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
    						System.out.println("Raw data date is not < " + field.getOperand());
    					}
    				}
    			} catch (ParseException pe) {
    				created = false;
    				errorNumber = 13;
    			}
            }
          	/**
          	 * If the operator is leq,
          	 * we verify the date comparison
          	 * with this operand
          	 */
            if("leq".equals(field.getOperator())) {
               	try {
    				if(sdf.parse(value).after(sdf.parse(field.getOperand()))) {
    					created = false;
    					errorNumber = 14;
    					if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
    						System.out.println("Raw data date is not <= " + field.getOperand());
    					}
    				}
    			} catch (ParseException pe) {
    				created = false;
    				errorNumber = 15;
    			}
            }
            // plus, minus, divide and multiply combine the value with a numeric operand: "10" with
            // multiply and operand 2.5 gives "25.0". Only the inserted value changes; the field
            // keeps its earlier value, so later fieldN references do not see this result.
            if("plus".equals(field.getOperator())) {
				try {
					value = new Double(Double.parseDouble(value) + Double.parseDouble(field.getOperand())).toString();
				} catch(NumberFormatException nfe) {
					created = false;
					errorNumber = 16;
				}
            }
            if("minus".equals(field.getOperator())) {
            	try {
					value = new Double(Double.parseDouble(value) - Double.parseDouble(field.getOperand())).toString();
				} catch(NumberFormatException nfe) {
					created = false;
					errorNumber = 17;
					if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
						System.out.println("trouble when using minus operator for values");
					}
				}
            }
            if("divide".equals(field.getOperator())) {
                try {
                	// A zero operand leaves the value unchanged instead of dividing.
                	if(Double.parseDouble(field.getOperand()) != 0) {
						value = new Double(Double.parseDouble(value) / Double.parseDouble(field.getOperand())).toString();
                	}
				} catch(NumberFormatException nfe) {
					created = false;
					errorNumber = 18;
					if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
						System.out.println("trouble when using divide operator for values");
					}
				}
            }
            if("multiply".equals(field.getOperator())) {
            	try {
					value = new Double(Double.parseDouble(value) * Double.parseDouble(field.getOperand())).toString();
				} catch(NumberFormatException nfe) {
					created = false;
					errorNumber = 19;
				}
            }
        	/**
        	 * If field used,
        	 * we write the column, and then the value
        	 */
			if(!"no".equals(field.getUse())) {
	        	/**
	        	 * Fields which are neither entity nor date
	        	 */
				if(!"entity".equals(field.getUse()) && !"date".equals(field.getUse())) {
					/**
					 * If the field is not of date type
					 */
					if(!"date".equals(field.getType())) {
			            // Ordinary columns get a ? placeholder and an empty value is bound as
			            // null; the script copy puts the value between single quotes.
			            columns.append(field.getName());
						values.append("?");
						params.add("".equals(value) ? null : value);
	                	
	                	columnsDuplicate.append(field.getName());
						/**
						 * scriptMode 
						 */
						valuesDuplicate.append("'");
						valuesDuplicate.append(value);
						valuesDuplicate.append("'");
					} else {
						// A "yes" column of type date goes through TO_TIMESTAMP on PostgreSQL or
						// STR_TO_DATE on MySQL, with the Java pattern converted to that database's
						// tokens: "dd/MM/yyyy HH:mm:ss" becomes "dd/MM/yyyy HH24:MI:SS" for
						// PostgreSQL and "%d/%m/%Y %H:%i:%s" for MySQL.
						String intervalDateFormat = null;
						intervalDateFormat = this.dateFormat;
						
						/**
						 * The field is of Date type
						 */
						columns.append(field.getName());
						
						if(DbUtil.getConfigValue("url").contains("postgresql")) {
							/**
							 * We write the format
							 * according to the Postgres
							 * date formats
							 */
	                		intervalDateFormat = intervalDateFormat.replace("HH","HH24");
	                		intervalDateFormat = intervalDateFormat.replace("mm","MI");
	                		intervalDateFormat = intervalDateFormat.replace("ss","SS");
							values.append(" TO_TIMESTAMP" + "(");
						}
						/**
						 * I insert the format in the MySQL way
						 * SELECT STR_TO_DATE(dt, '%Y-%m-%d %H:%i:%s.%f') AS datetime 
						 * FROM mytable
						 */
						if(DbUtil.getConfigValue("url").contains("MySQL")) {
	                		intervalDateFormat = intervalDateFormat.replace("HH","%H");
	                		intervalDateFormat = intervalDateFormat.replace("mm","%i");
	                		intervalDateFormat = intervalDateFormat.replace("ss","%s");
	                		intervalDateFormat = intervalDateFormat.replace("dd","%d");
	                		intervalDateFormat = intervalDateFormat.replace("MM","%m");
	                		intervalDateFormat = intervalDateFormat.replace("yyyy","%Y");
	                		intervalDateFormat = intervalDateFormat.replace("yy","%y");
							values.append(" STR_TO_DATE" + "(");
						}
						
						values.append("?");
						params.add("".equals(value) ? null : value);
						/**
						 * I insert the datasource date format (TIMESTAMP format)
						 */
						values.append(",'");
						
						// The converted format is written into the SQL text as a literal; only the
						// value is bound.
						values.append(intervalDateFormat);
						values.append("')");
						
						columnsDuplicate.append(field.getName());
						
						if(DbUtil.getConfigValue("url").contains("postgresql")) {
							/**
							 * scriptMode 
							 */
	                		valuesDuplicate.append("TO_TIMESTAMP" + "('");
						}
						if(DbUtil.getConfigValue("url").contains("MySQL")) {
							valuesDuplicate.append("STR_TO_DATE" + "('");
						}
						valuesDuplicate.append(value);
						/**
						 * I insert the datasource date format (TIMESTAMP format)
						 */
						valuesDuplicate.append("','");
						valuesDuplicate.append(intervalDateFormat);
						valuesDuplicate.append("')");
						
					}
				}
				
				if("entity".equals(field.getUse())) {
					columns.append("entity_id");
					// entity_id is looked up by name with LIKE, so '%' and '_' in a name act as
					// wildcards; insertEntity adds the name just before the insert runs.
					values.append("(SELECT entity_id FROM entities WHERE entity_name LIKE ?)");
					params.add(entity.trim());
					
					// A mode containing "entity" leaves entity_id out of the script copy; the
					// separating comma is still written and removed before the script line is
					// saved.
					if(!modeValue.toString().contains("entity")) {
						columnsDuplicate.append("entity_id");
						valuesDuplicate.append("(SELECT entity_id FROM entities WHERE entity_name LIKE '");
						valuesDuplicate.append(entity.trim());
						valuesDuplicate.append("')");
					}
				}
				
				// The date field fills the fixed date column the same way a date-typed column is
				// filled above.
				if("date".equals(field.getUse())) {
					String intervalDateFormat = null;
					intervalDateFormat = this.dateFormat;
									
					columns.append("date");
					
					if(DbUtil.getConfigValue("url").contains("postgresql")) {
						/**
						 * We write the format
						 * according to the Postgres date formats
						 */
	            		intervalDateFormat = intervalDateFormat.replace("HH","HH24");
	            		intervalDateFormat = intervalDateFormat.replace("mm","MI");
	            		intervalDateFormat = intervalDateFormat.replace("ss","SS");
						values.append(" TO_TIMESTAMP" + "(");
					}
					
					/**
					 * I insert the format in the MySQL way
					 * SELECT STR_TO_DATE(dt, '%Y-%m-%d %H:%i:%s.%f') AS datetime 
					 * FROM mytable
					 */
					if(DbUtil.getConfigValue("url").contains("MySQL")) {
	            		intervalDateFormat = intervalDateFormat.replace("HH","%H");
	            		intervalDateFormat = intervalDateFormat.replace("mm","%i");
	            		intervalDateFormat = intervalDateFormat.replace("ss","%s");
	            		intervalDateFormat = intervalDateFormat.replace("dd","%d");
	            		intervalDateFormat = intervalDateFormat.replace("MM","%m");
	            		intervalDateFormat = intervalDateFormat.replace("yyyy","%Y");
	            		intervalDateFormat = intervalDateFormat.replace("yy","%y");
						
						values.append(" STR_TO_DATE" + "(");
					}
					values.append("?");
					params.add("".equals(value) ? null : value);
					/**
					 * I insert the datasource date format (TIMESTAMP format)
					 */
					values.append(",'");

					values.append(intervalDateFormat);
					values.append("')");
					
					// A mode containing "date" leaves the date column out of the script copy.
					if(!modeValue.toString().contains("date")) {
						columnsDuplicate.append("date");
						if(DbUtil.getConfigValue("url").contains("postgresql")) {
		            		valuesDuplicate.append("TO_TIMESTAMP" + "('");
						}
						if(DbUtil.getConfigValue("url").contains("MySQL")) {
		            		valuesDuplicate.append("STR_TO_DATE" + "('");
						}
						valuesDuplicate.append(value);
						/**
						 * I insert the datasource date format (TIMESTAMP format)
						 */
						valuesDuplicate.append("','");

						valuesDuplicate.append(intervalDateFormat);	        						
						valuesDuplicate.append("')");
					}
				}
			}
		
			// A comma follows a used field only when some later field is used too, and the last
			// field closes both lists whether or not it is used: fields a (yes) and b (no) give
			// "INSERT INTO t(a) VALUES(?)".
			if(i != n-1) {
				if(!"no".equals(field.getUse())) {
	                if(this.hasUsedFieldFrom(i + 1)) {
	                    columns.append(",");
		                /**
		                 * Any field which is not used
		                 * is not entered in the table
		                 */
	                    values.append(",");
					
						columnsDuplicate.append(",");
						valuesDuplicate.append(",");
	                }
	            }
            } else {
                columns.append(")");
                values.append(")");
				
				columnsDuplicate.append(")");
				valuesDuplicate.append(")");
            }
		}
        
        /*
         * We verify that we have a value for entity field
         */
        if(null == entity || "".equals(entity.replace(" ",""))) {
    		// A line without a non-blank entity is rejected with 20, whatever the other checks
    		// found.
    		created = false;
			errorNumber = 20;
        }
        
        // Sampling: with firstLineToRead 1 and everyXLines 3, lineIndex 2 is kept because 3 is a
        // multiple of 3, while lineIndex 3 is dropped. This check sets no error code of its own,
        // so a line dropped only here raises no exception.
        if(this.getEveryXLines() > 0 && ((lineIndex + this.firstLineToRead) % this.getEveryXLines() != 0) ) {
            created = false;
        }
                
        /**
         * We create the line
         */
        if(created) {
            /**
             * We insert entity if it is not yet done
             */
        	this.insertEntity(entity);
            
            // insertEntity has already run; the row insert itself only happens with a connection.
            if(this.connection != null) {
                Statement s = null;
                StringBuffer valuesNoNull = new StringBuffer(values.toString().replace("''", "null"));
                StringBuffer insertQuery = new StringBuffer(valuesNoNull.toString().replace("''", "null"));
				if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
					System.out.println(columns.toString() + " " + insertQuery.toString() + ";");
				}

				// Empty quoted literals in the script copy become null: an empty value is written
				// as null.
				StringBuffer columnQueryDuplicate = new StringBuffer(columnsDuplicate.toString().replace("''", "null"));
				StringBuffer insertQueryDuplicate = new StringBuffer(valuesDuplicate.toString().replace("''", "null"));

                PreparedStatement ps = null;
                try {
                	s = this.connection.createStatement();
                	// Placeholders are bound in the order they were appended, which is the order
                	// of params.
                	String insertQueryComplete = columns.toString() + insertQuery.toString() + ";";
                	ps = this.connection.prepareStatement(insertQueryComplete);
                	int nParams = params.size();
                	for(int p = 0; p < nParams; p++) {
                		bindValue(ps, p + 1, (String)params.get(p));
                	}
                    ps.executeUpdate();
                } catch (SQLException e) {
                    // SQLState 23505 is a unique violation. The line then counts as not created,
                    // so no script line is written and rawDataId is not advanced, and the sequence
                    // <table>_raw_data_id_seq, the name PostgreSQL gives a SERIAL column's
                    // sequence, is restarted at rawDataId. Such lines are not added to
                    // rejectedLines.
                    if("23505".equals(e.getSQLState())) {
                    	created = false;
                    	String inc = "ALTER SEQUENCE " + this.getTableName() + "_raw_data_id_seq RESTART " + this.getRawDataId() + ";";
                    	if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
    		                System.out.println("Sequence restarts from " + getRawDataId());
    					}
    					try {
    						s.executeUpdate(inc);
    					} catch (SQLException sqle) {
    						System.out.print("");
    					}
                    }
                }
                if(created) {
                   	// The script line is written only when the mode part is non-empty and not
                   	// "none". The real table name is replaced by the script table name, and
                   	// doubled or dangling commas left by omitted columns are removed:
                   	// "t(date,,temp)" becomes "t(date,temp)".
                   	if(modeValue.toString() != null && !"".equals(modeValue.toString()) && !"none".equals(modeValue.toString())) {
                		String insertQueryDuplicateString = "";
                		String insertQueryDuplicateFinally = "";
                		insertQueryDuplicateString = columnQueryDuplicate.toString() + insertQueryDuplicate.toString();
                		insertQueryDuplicateString = insertQueryDuplicateString.replace(this.getTableName(), scriptTableName);
                		insertQueryDuplicateString = insertQueryDuplicateString.replace("(,","(");
                		insertQueryDuplicateString = insertQueryDuplicateString.replace(",,",",");
                		insertQueryDuplicateFinally = insertQueryDuplicateString.replace(",)",")");
                		writeSqlScript(insertQueryDuplicateFinally + ";", scriptTableName.toString());
                	}
                	// Advanced once per inserted row; it is the value the sequence is restarted at
                	// after a duplicate.
                	this.setRawDataId(this.getRawDataId() + 1);
                }
    	        DbUtil.closeStatement(ps);
    	        DbUtil.closeStatement(s);
            }
        } else {            	
        	// Rejected lines are counted per file and, when isLog is set, logged with the last
        	// error code, which is 0 for a line dropped only by sampling.
        	this.setRejectedLines(this.getRejectedLines() + 1);
        	if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
            	System.out.println("line \"" + line + "\" is not created");
        	}
        	
        	if(isLog) {
            	this.writeLog("error number " + errorNumber + ": line " + 
            			line + " is not created");
        	}
        }
        
        if(isLog) {
            // A LogWriter is built with the file name and line index for every processed line,
            // kept or not.
            new LogWriter(this, this.getFileName(), lineIndex);
    	}
        
        if(errorNumber != 0) {
        	// Thrown after all counting and logging, carrying the code of the last failed check;
        	// loadDatasource prints it and goes on with the next line.
        	throw new EtlFormulaException(errorNumber);
        }
    }

    /**
     * Loads the data from the file 
     * to the data base
     */
	private void loadDatasource(String lastLineRead) {
		InputStream fileReader = null;
		BufferedReader bufferedReader = null;
		InputStreamReader inputStreamReader = null;
		String inputFileLine = null;
		
        int firstLineToRead = this.firstLineToRead;
        int lastLineReadInt = 0;
        try {
            lastLineReadInt = Integer.parseInt(lastLineRead);
        } catch(NumberFormatException nfe) {
        	lastLineReadInt = 0;
        }
    	if(lastLineReadInt > 0 && lastLineReadInt >= firstLineToRead) {
            firstLineToRead = lastLineReadInt + 1;
    	}
        
        try {
			// If the file cannot be opened the message is printed and nothing is read.
			fileReader = new FileInputStream(this.directory + "/" + this.fileName);
		} catch(IOException ioe) {
			if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
            	System.out.println(ioe.toString());
        	}
		}
		
		if(null != fileReader) {
            try {
            	int indexFileLine = 0;
            	
				// InputStreamReader without a charset decodes with the platform's default
				// encoding.
				inputStreamReader = new InputStreamReader(fileReader);
				bufferedReader = new BufferedReader(inputStreamReader);
				
				while(null != (inputFileLine = bufferedReader.readLine())) { 
					// indexFileLine counts every physical line from 0, including skipped and blank
					// ones, so the index passed on matches the position in the file; blank lines
					// are skipped but still counted.
					if(indexFileLine >= firstLineToRead && !"".equals(inputFileLine.trim())) {
						/**
						 * The decimal separators are adapted
						 * to the locale
						 */
						if(inputFileLine.contains(",")) {
							if(englishLocale) {
	                			if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
	                				System.out.println("English supported: . kept");
	                			}
							} else {
								// With a non-English locale every comma in the line becomes a
								// point, so "3,5;Paris" is read as "3.5;Paris"; a comma is not
								// among the separators.
								inputFileLine = inputFileLine.replace(",", ".");
	                			if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
	                				System.out.println("English not supported: , -> .");
	                			}
							}
						}
						try {
							// A rejected line's exception is printed and reading continues.
							this.createRawData(inputFileLine, indexFileLine, true);
						} catch (EtlFormulaException efe) {
							efe.printStackTrace();
						}

			        	if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 1) {
							System.out.println(indexFileLine + " " + inputFileLine + " is read\n");
			        	}
					}
					indexFileLine++;
	            }
				bufferedReader.close();
				fileReader.close();
				inputStreamReader.close();
				
				// These two lines are printed whatever the verbosity.
				System.out.println("All the datasource file " + this.fileName + " is read.");
				System.out.println("You can close the EtlTool window.");

				if(this.connection != null) {
                	Statement st = null;
                    try {
                    	st = this.connection.createStatement();
                    	if(null != this.tableName) {
		                    // VACUUM FULL is a PostgreSQL command run after each file; any
		                    // SQLException, including from a database without it, is ignored.
		                    String vacuumDf = "VACUUM FULL " + this.tableName + ";"; 
		                    st.execute(vacuumDf);
                    	}
                    } catch (SQLException se) {
                    	System.out.print("");
                    } finally {
            	        DbUtil.closeStatement(st);
                    }
				}
			} catch(IOException ioe) {
				if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
	            	System.out.println(ioe.toString());
	            }
				try {
					fileReader.close();
				} catch(IOException e) {
					System.out.print("");
				}
			}
		}
	}
	
	/**
	 * Imports data configuration from an Xml control file
	 * 
	 * @param xmlFile Xml control file
	 */
	public static final void runControlFile(String xmlFile) {
		// A null path does nothing. Otherwise the control file is parsed, the shared instance is
		// rebuilt from it, the support tables are created when needed, and every text file in the
		// directory is loaded in name order.
		if(null != xmlFile) {
			File xmlInputFile = null;
			String directory = null;
			String tableName = null;
			String dateFormat = null;
			String lastFileRead = null;
			String lastLineRead = null;
			String firstLineToRead = null;
			String everyXLines = null;
			String scriptMode = null;
			String floatPrecision = null;
			String databaseUrl = null;
			String databaseUser = null;
			String databasePassword = null;
			// -1 keeps sampling off when the control file has no every_x_lines.
			int valueEveryXLines = -1;
			DocumentBuilderFactory docBuildFactory = null;
			DocumentBuilder docBuilder = null;
			Document doc = null;
			
		    // The parser validates against the DOCTYPE that writeControlFile embeds, is
		    // namespace-aware and does not load external entities.
		    xmlInputFile = new File(xmlFile);
		    docBuildFactory = DocumentBuilderFactory.newInstance();
		    docBuildFactory.setNamespaceAware(true);
		    docBuildFactory.setValidating(true);
	    	try {
	    		// External entities are not resolved
	    		docBuildFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    		docBuildFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    		// Avec tout ça,
	    		// on va inscrire le parser xml
	    		// et en plus on va lui donner les 
	    		// fonctions de validation
	            docBuilder = docBuildFactory.newDocumentBuilder();
	        	try {
	        		doc = docBuilder.parse(xmlInputFile);	        		
			        String controlString = null;
					Node controlNode = null;
	            	NodeList controlAttributes = null;
					NamedNodeMap attributesNamedMap = null;
					
					// start in tag <control>
					controlAttributes = doc.getElementsByTagName("control");
					// Only the first control element is read; its attributes hold the run
					// settings.
					controlNode = controlAttributes.item(0);
	                controlString = controlNode.getNodeName();
	                
					if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
						System.out.println("Entering " + controlString);
					}
					
					attributesNamedMap = controlNode.getAttributes();
			        int indexAttributes = 0;
			        int nAttributes = attributesNamedMap.getLength();
			        // Attributes are matched by exact name and unknown ones are ignored.
			        for(indexAttributes = 0; indexAttributes < nAttributes; indexAttributes++) {
			        	if("etltool_name".equals(attributesNamedMap.item(indexAttributes).getNodeName())) {
			        		tableName = attributesNamedMap.item(indexAttributes).getNodeValue();
							if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
                                System.out.println("EtlTool name: " + tableName);
							}
			        	}
						if("etltool_directory".equals(attributesNamedMap.item(indexAttributes).getNodeName())) {
			        		directory = attributesNamedMap.item(indexAttributes).getNodeValue();
							if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
                                System.out.println("EtlTool folder: " + directory);
							}
			        	}
			        	if("etltool_date_format".equals(attributesNamedMap.item(indexAttributes).getNodeName())) {
			        		dateFormat = attributesNamedMap.item(indexAttributes).getNodeValue();
							if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
                                System.out.println("EtlTool date format: " + dateFormat);
							}
			        	}
			        	if("first_line_to_read".equals(attributesNamedMap.item(indexAttributes).getNodeName())) {
			        		firstLineToRead = attributesNamedMap.item(indexAttributes).getNodeValue();
							if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
                                System.out.println("First line to read: " + firstLineToRead);
							}
			        	}
                    	if("last_file_read".equals(attributesNamedMap.item(indexAttributes).getNodeName())) {
			        		lastFileRead = attributesNamedMap.item(indexAttributes).getNodeValue();
							if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
                                System.out.println("Last file read: " + lastFileRead);
							}
			        	}
                    	if("last_line_read".equals(attributesNamedMap.item(indexAttributes).getNodeName())) {
			        		lastLineRead = attributesNamedMap.item(indexAttributes).getNodeValue();
							if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
                                System.out.println("Last line read: " + lastLineRead);
							}
			        	}
                    	if("every_x_lines".equals(attributesNamedMap.item(indexAttributes).getNodeName())) {
			        		everyXLines = attributesNamedMap.item(indexAttributes).getNodeValue();
							// every_x_lines is parsed at once; a non-integer value throws
							// NumberFormatException out of runControlFile, as only IOException,
							// SAXException and ParserConfigurationException are caught around it.
							valueEveryXLines = Integer.valueOf(everyXLines).intValue();
							if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
                                System.out.println("Every x lines: " + valueEveryXLines);
							}
			        	}
                    	if("script_creation_mode".equals(attributesNamedMap.item(indexAttributes).getNodeName())) {
			        		scriptMode = attributesNamedMap.item(indexAttributes).getNodeValue();
							if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
                                System.out.println("Script creation mode: " + scriptMode);
							}
			        	}
                    	if("float_precision".equals(attributesNamedMap.item(indexAttributes).getNodeName())) {
			        		floatPrecision = attributesNamedMap.item(indexAttributes).getNodeValue();
							if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
                                System.out.println("Float precision: " + floatPrecision);
							}
			        	}
                    	if("database_url".equals(attributesNamedMap.item(indexAttributes).getNodeName())) {
			        		databaseUrl = attributesNamedMap.item(indexAttributes).getNodeValue();
							if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
                                System.out.println("Database url: " + databaseUrl);
							}
			        	}
                    	if("database_user".equals(attributesNamedMap.item(indexAttributes).getNodeName())) {
			        		databaseUser = attributesNamedMap.item(indexAttributes).getNodeValue();
							if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
                                System.out.println("Database user: " + databaseUser);
							}
			        	}
                    	if("database_password".equals(attributesNamedMap.item(indexAttributes).getNodeName())) {
			        		databasePassword = attributesNamedMap.item(indexAttributes).getNodeValue();
							if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
                                System.out.println("Database password: ********");
							}
			        	}
			        }
		            
		            // A fresh non-GUI loader replaces instance; apart from the lower-cased table
		            // name, the settings are copied straight into its fields. first_line_to_read
		            // must be an integer, as Integer.parseInt is applied without a guard.
		            DataSourceLoader.instance = new DataSourceLoader(false);
		            DataSourceLoader.instance.setTableName(tableName);
		            DataSourceLoader.instance.dateFormat = dateFormat; 
		            DataSourceLoader.instance.firstLineToRead = Integer.parseInt(firstLineToRead);
		            DataSourceLoader.instance.fileName = lastFileRead;
		            DataSourceLoader.instance.directory = directory;
		            DataSourceLoader.instance.everyXLines = valueEveryXLines;
		            DataSourceLoader.instance.scriptMode = scriptMode;
		            DataSourceLoader.instance.floatPrecision = floatPrecision;
		            DataSourceLoader.instance.databaseUrl = databaseUrl;
		            DataSourceLoader.instance.databaseUser = databaseUser;
		            DataSourceLoader.instance.databasePassword = databasePassword;
		            
		    		// One connection serves the whole batch and is closed at the end of this
		    		// method; openConnection receives the loader whose database settings were just
		    		// set.
		    		DataSourceLoader.instance.connection = DbUtil.openConnection(DataSourceLoader.instance);	            
            		if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 1) {
                		System.out.println("Establishing global connection");
            		}
		    		
		            // rawDataId starts from the value DbUtil.nextIdValue gives for raw_data_id of
		            // this table.
		            int rawDataId = DbUtil.nextIdValue(tableName, "raw_data_id", DataSourceLoader.instance.connection);
		            DataSourceLoader.instance.rawDataId = rawDataId; 
		
		        	Node fieldNode = null;
		        	NodeList fieldList = null;
		        	// Each field element becomes a DataField in document order with an empty
		        	// value; name, use, operator, operand, type and mode are read without null
		        	// checks, so every one of these attributes must be present.
		        	fieldList = doc.getElementsByTagName("field");
		        	int fieldNeeded = fieldList.getLength();
		            DataField field = null;
		            int indexField = 0;
		            
		            for(indexField = 0; indexField < fieldNeeded; indexField++) {
		            	fieldNode = fieldList.item(indexField);
		            	NamedNodeMap fieldAttributes = fieldNode.getAttributes();
		            	field = new DataField(fieldAttributes.getNamedItem("name").getNodeValue(),  
		            			"", fieldAttributes.getNamedItem("use").getNodeValue(),
		            			fieldAttributes.getNamedItem("operator").getNodeValue(), 
		            			fieldAttributes.getNamedItem("operand").getNodeValue(),  
		            			fieldAttributes.getNamedItem("type").getNodeValue(),  
		            			fieldAttributes.getNamedItem("mode").getNodeValue());
		                DataSourceLoader.instance.fields.add(field);
		                if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 1) {
			                System.out.println(field.getName() + " " + field.getValue() 
			                		+ " " + field.getUse() + " " + field.getOperator() 
			                		+ " " + field.getOperand() + " " + field.getType());
		                }
		            }

		            // entities, entities_groups, entities_to_groups and etltool_tables are each
		            // created, in that order, when DbUtil.tableHasRows returns false for them; the
		            // datasource table created last has a foreign key to entities.
		            if(DbUtil.tableHasRows("entities", DataSourceLoader.instance.connection, false) == false) {
		            	if(DataSourceLoader.instance.connection != null) {
		        			Statement sInsertEntity = null;
		                    try {
		                    	sInsertEntity = DataSourceLoader.instance.connection.createStatement();
		                        // entities gets a unique constraint on entity_name, which
		                        // insertEntity relies on to keep names single.
		                        if (DbUtil.getConfigValue("url").contains("postgresql")) {
				                    String createEntity = "CREATE TABLE entities(" + 
									"entity_id integer NOT NULL," + 
									"entity_name text," + 
									"CONSTRAINT pk_entity_id PRIMARY KEY (entity_id)," + 
									"CONSTRAINT un_entity_name UNIQUE (entity_name)) WITHOUT OIDS;";
				                    sInsertEntity.executeUpdate(createEntity);
									String alterEntity = 
										"ALTER TABLE entities " +
										"OWNER TO " + DbUtil.getConfigValue("user") + ";";
									sInsertEntity.executeUpdate(alterEntity);
		                        }
		                        if (DbUtil.getConfigValue("url").contains("MySQL")) {
				                    String createEntity = "CREATE TABLE entities(" + 
									"entity_id integer NOT NULL AUTO_INCREMENT," + 
									"entity_name VARCHAR(128)," + 
									"CONSTRAINT pk_entity_id PRIMARY KEY (entity_id)," + 
									"CONSTRAINT un_entity_name UNIQUE (entity_name));";
									sInsertEntity.executeUpdate(createEntity);
		                        }
			                } catch(SQLException cte) {
								if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
									System.out.println("Table entities is created");
								}
		                    }
		                    try {
		                        String createEntityIndex = 
		                        "CREATE INDEX idx_entities ON entities " + 
		                        "USING btree (entity_name);";
		                        // The index on entity_name is attempted in a separate step; a
		                        // failure is only reported.
		                        sInsertEntity.executeQuery(createEntityIndex);
		                    } catch(SQLException se) {
			                    if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
			                        System.out.println("Index for entities is created");
			                    }
		                    } finally {
		                    	DbUtil.closeStatement(sInsertEntity);
		                    }
		            	} else {
		                	if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
		                		System.out.println("Can not open a connection to database");
		                	}
		            	}
		            }

		            if(DbUtil.tableHasRows("entities_groups", DataSourceLoader.instance.connection, false) == false) {
		            	if(DataSourceLoader.instance.connection != null) {
                    		try {
			                	String createEntityGroup = null;
                    			Statement sInsertEntityGroup = null;
                    			sInsertEntityGroup = DataSourceLoader.instance.connection.createStatement();
	        		            if (DbUtil.getConfigValue("url").contains("postgresql")) {
				                	try {
					                	createEntityGroup = "CREATE TABLE entities_groups(" +
									    	"entities_group_id INTEGER NOT NULL, " +
									    	"entities_group_name text NOT NULL, " +
									    	"CONSTRAINT pk_entities_group_id PRIMARY KEY (entities_group_id), " +
									    	"CONSTRAINT un_entities_group_name UNIQUE (entities_group_name)) WITHOUT OIDS;";
					                    sInsertEntityGroup.executeUpdate(createEntityGroup);

					                    String alterEntityGroupOwner = 
												"ALTER TABLE entities_groups " +
												"OWNER TO " + DbUtil.getConfigValue("user") + ";";
										sInsertEntityGroup.executeUpdate(alterEntityGroupOwner);
				                	} catch(SQLException sqle) {
				                		System.out.print("");
				                	}
					                try {							                		
										createEntityGroup = "CREATE INDEX idx_entities_groups ON entities_groups " +
											"USING btree(entities_group_name);";
										sInsertEntityGroup.executeUpdate(createEntityGroup);
				                	} catch(SQLException sqle) {
				                		if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
				                			System.out.println("entities_groups index created");
				                        }
				                	}
		        		    	}
	        		            if (DbUtil.getConfigValue("url").contains("MySQL")) {
				                	try {
					                	createEntityGroup = "CREATE TABLE entities_groups(" +
									    	"entities_group_id INTEGER NOT NULL AUTO_INCREMENT, " +
									    	"entities_group_name VARCHAR(128) NOT NULL, " +
									    	"CONSTRAINT pk_entities_group_id PRIMARY KEY (entities_group_id), " +
									    	"CONSTRAINT un_entities_group_name UNIQUE (entities_group_name));";
					                    sInsertEntityGroup.executeUpdate(createEntityGroup);
			                    	} catch(SQLException sqle) {
				                		System.out.print("");
				                	}
	        		            }
                                if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
                                	System.out.println("Table entities_groups is created");
                                }
                        		DbUtil.closeStatement(sInsertEntityGroup);
							} catch(SQLException sqle) {
		                		System.out.print("");
		                	}
			            }
		            }

		            if(DbUtil.tableHasRows("entities_to_groups", DataSourceLoader.instance.connection, false) == false) {
		            	// Tables entities_groups and entities have to yet be 
		            	// created before the current table
		            	if(DataSourceLoader.instance.connection != null) {
				            if(DbUtil.getConfigValue("url").contains("postgresql")) {
				            	Statement sInsertEntitiesToGroups = null;
                        		String createEntitiesGroups = null;	                    					 
		                    	try { 
		                    		sInsertEntitiesToGroups = DataSourceLoader.instance.connection.createStatement();
			    					if (DbUtil.getConfigValue("url").contains("postgresql")) {
			    	                    createEntitiesGroups = "CREATE TABLE entities_to_groups(" + 
			    	         	    		"entities_group_id INTEGER NOT NULL, " +
			    	         	    		"entity_id integer NOT NULL, " +
			    	         	    		"CONSTRAINT pk_entities_to_groups PRIMARY KEY (entities_group_id, entity_id), " +
			    	         	    		"CONSTRAINT fk_entities_group_id " +
			    			            	"FOREIGN KEY (entities_group_id) REFERENCES entities_groups (entities_group_id) " +
			    			            	"MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION, " +
			    	         	    		"CONSTRAINT fk_entity_id " +
			    			            	"FOREIGN KEY (entity_id) REFERENCES entities (entity_id) " +
			    			            	"MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION, " +
			    	         	    		"CONSTRAINT un_entities_to_groups_id UNIQUE (entities_group_id, entity_id)) WITHOUT OIDS;";
			    	                    sInsertEntitiesToGroups.executeUpdate(createEntitiesGroups);
			    	                    String alterEntitiesToGroups = 
											"ALTER TABLE entities_to_groups " +
											"OWNER TO " + DbUtil.getConfigValue("user") + ";";
										sInsertEntitiesToGroups.executeUpdate(alterEntitiesToGroups);
			    					}
			    					if (DbUtil.getConfigValue("url").contains("MySQL")) {
			    	                    createEntitiesGroups = "CREATE TABLE entities_to_groups(" + 
			    	         	    		"entities_group_id INTEGER NOT NULL AUTO_INCREMENT, " +
			    	         	    		"entity_id integer NOT NULL, " +
			    	         	    		"CONSTRAINT pk_entities_to_groups PRIMARY KEY (entities_group_id, entity_id), " +
			    	         	    		"CONSTRAINT fk_entities_group_id " +
			    			            	"FOREIGN KEY (entities_group_id) REFERENCES entities_groups (entities_group_id) " +
			    			            	"MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION, " +
			    	         	    		"CONSTRAINT fk_entity_id " +
			    			            	"FOREIGN KEY (entity_id) REFERENCES entities (entity_id) " +
			    			            	"MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION, " +
			    	         	    		"CONSTRAINT un_entities_to_groups_id UNIQUE (entities_group_id, entity_id));";
			    	                    sInsertEntitiesToGroups.executeUpdate(createEntitiesGroups);		                    	
			    					}
	                                if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
	                                	System.out.println("Table entities_to_groups is created");
	                                }
			                   	} catch(SQLException cte) {
		                    		System.out.print("");
				                } finally {
				            		DbUtil.closeStatement(sInsertEntitiesToGroups);
				                }
				            }
			            	if(DbUtil.getConfigValue("url").contains("MySQL")) {
				            	Statement sInsertEntitiesToGroups = null;
	                    		String createEntitiesGroups = null;	                    					 
		                    	try { 
		                    		sInsertEntitiesToGroups = DataSourceLoader.instance.connection.createStatement();
			    					createEntitiesGroups = "CREATE TABLE entities_to_groups(" + 
			         	    		"entities_group_id INTEGER NOT NULL AUTO_INCREMENT, " +
			         	    		"entity_id integer NOT NULL, " +
			         	    		"CONSTRAINT pk_entities_to_groups PRIMARY KEY (entities_group_id, entity_id), " +
			         	    		"CONSTRAINT fk_entities_group_id " +
					            	"FOREIGN KEY (entities_group_id) REFERENCES entities_groups (entities_group_id) " +
					            	"MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION, " +
			         	    		"CONSTRAINT fk_entity_id " +
					            	"FOREIGN KEY (entity_id) REFERENCES entities (entity_id) " +
					            	"MATCH SIMPLE ON UPDATE NO ACTION ON DELETE NO ACTION, " +
			         	    		"CONSTRAINT un_entities_to_groups_id UNIQUE (entities_group_id, entity_id));";
			                    sInsertEntitiesToGroups.executeUpdate(createEntitiesGroups);
	                            if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
	                            	System.out.println("Table entities_to_groups is created");
	                            }
		                   	} catch(SQLException cte) {
	                    		System.out.print("");
			                } finally {
			            		DbUtil.closeStatement(sInsertEntitiesToGroups);
			                }
			            }
		            	}
		            }
		            
		            if(DbUtil.tableHasRows("etltool_tables", DataSourceLoader.instance.connection, false) == false) {
		            	if(DataSourceLoader.instance.connection != null) {
		            		Statement sInsertTableTable = null;
		                    String createTable = null;
		                    try {
		                    	sInsertTableTable = DataSourceLoader.instance.connection.createStatement();
		                        if (DbUtil.getConfigValue("url").contains("postgresql")) {
				                    // etltool_tables lists the datasource tables by unique name;
				                    // on PostgreSQL table_id has no default, so createTable
				                    // computes it.
				                    createTable = "CREATE TABLE etltool_tables(" + 
				                    "table_id integer NOT NULL," + 
				                    "CONSTRAINT pk_table_id PRIMARY KEY (table_id)," + 
				                    "CONSTRAINT un_table_name UNIQUE (table_name), table_name text) WITHOUT OIDS;";
				                    sInsertTableTable.executeUpdate(createTable);
				                    
									String alterTableTable = 
										"ALTER TABLE etltool_tables " +
										"OWNER TO " + DbUtil.getConfigValue("user") + ";";
									sInsertTableTable.executeUpdate(alterTableTable);
		                        }
		                        if (DbUtil.getConfigValue("url").contains("MySQL")) {
				                    createTable = "CREATE TABLE etltool_tables(" + 
				                    "table_id integer NOT NULL AUTO_INCREMENT," + 
				                    "CONSTRAINT pk_table_id PRIMARY KEY (table_id)," + 
				                    "CONSTRAINT un_table_name UNIQUE (table_name), table_name VARCHAR(128));";
				                    sInsertTableTable.executeUpdate(createTable);
		                        }
			        		} catch(SQLException cte) {
		    	               	if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {
			                		System.out.println("Table etltool_tables is created");
			                    }
			                }
	
	                        if(DbUtil.getConfigValue("url").contains("postgresql")) {
	                            try {
	                                // Trigger function attached per table by createTable: it
	                                // receives a table name as TG_ARGV[0] and, when pg_tables has
	                                // no table of that name, deletes its etltool_tables row and
	                                // drops that table's trigger. It returns NEW, so the
	                                // triggering insert or update goes ahead.
	                                String createTableFunction = "CREATE OR REPLACE FUNCTION fct_delete_etltool_table_line()\n" +
		                                "RETURNS trigger AS\n" +
		                                "$BODY$DECLARE\n" +
		                                "var integer;\n" +
		                                "BEGIN\n" +                    
		                                "var = (SELECT COUNT(*) FROM pg_tables WHERE tablename LIKE TG_ARGV[0]);\n" +
		                                "IF var = 0 THEN\n" +
		                                "  DELETE FROM ETLTOOL_TABLES WHERE TABLE_NAME LIKE TG_ARGV[0];\n" +
		                                "  EXECUTE 'DROP TRIGGER tger_delete_'||TG_ARGV[0]||'_table ON ETLTOOL_TABLES';\n" +
		                                "END IF;\n" +
		                                "RETURN NEW;\n" +
		                                "END;$BODY$\n" +
		                                "LANGUAGE 'plpgsql' VOLATILE;\n";
	                                sInsertTableTable.executeUpdate(createTableFunction);

		    						String alterTableFunction = 
										"ALTER FUNCTION fct_delete_etltool_table_line() " +
										"OWNER TO " + DbUtil.getConfigValue("user") + ";";
									sInsertTableTable.executeUpdate(alterTableFunction);

		    						String grantTableFunction = 
										"GRANT EXECUTE ON FUNCTION fct_delete_etltool_table_line() " +
										"TO " + DbUtil.getConfigValue("user") + ";";
									// The function is owned by and executable for the configured
									// user; a failure stops the remaining statements of this block
									// and is ignored.
									sInsertTableTable.executeUpdate(grantTableFunction);
	                            } catch(SQLException sqle) {
	                            	System.out.print("");
	                            }
			                }
		                    DbUtil.closeStatement(sInsertTableTable);
			            } else {
		                	if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
		                		System.out.println("Can not open a connection to database");
		                	}
		            	}
		            }
		
		            
		            // The datasource table is created from the field list when DbUtil.tableHasRows
		            // returns false for it.
		            if(DbUtil.tableHasRows(DataSourceLoader.instance.tableName, DataSourceLoader.instance.connection, false) == false) {
	                    /**
	                     * The datasource table does not exist.
	                     * we create it
	                     */
	                    DataSourceLoader.instance.createTable();
		            } else {
		            	if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) {			            	
	                		System.out.println("Table " + DataSourceLoader.instance.tableName + " already exists");
	                	}
	                }
		
		            // Reset after use so the builder keeps no state from this document.
		            docBuilder.reset();
		            
				} catch (IOException ioe) {
					if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 1) {
						System.out.println("The control file is not read");
					}
				} catch (SAXException se) {
					if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 1) {
						System.out.println("There is an error when parsing the control file");
					}
				}
	        } catch (ParserConfigurationException pce) {
				if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 2) {
					System.out.println("Trouble with parser configuration");
				}
	        }
	        
            // Second phase: load the files. Any exception here, including from a null directory,
            // is printed and ends the loop; the connection is still closed below.
            try {
            	File directoryFile = null;
        		File sourceFile = null;
        		File textFile = null;
            	
            	String directoryFields = DataSourceLoader.instance.directory;
            	String[] directoryList = null;
            	String currentTextFile = null;
            	
            	directoryFile = new File(directoryFields);
                directoryList = directoryFile.list();	
                
            	int directoryListLength = 0;

            	if(directoryList != null) {
                directoryListLength = directoryList.length;
            	}
                
                /**
                 * Converts the Excel files which have no text file yet
                 */
                if(null != directoryList) {
                    // Each .xls file without a matching .txt is converted first; the text name
                    // replaces every "xls" in the name, so "sales.xls" maps to "sales.txt".
                    for(int i = 0; i < directoryListLength; i++) {
                    	String currentFileToConvert = null;
                    	
                    	textFile = null;
                    	
	                    currentFileToConvert = directoryList[i];

                    	textFile = new File(DataSourceLoader.instance.directory + "/" + 
                    			currentFileToConvert.replace("xls", "txt"));
                		
                    	if(null != currentFileToConvert) {
                			if(currentFileToConvert.endsWith(".xls") && !textFile.exists()) {
	                    		sourceFile = new File(DataSourceLoader.instance.directory + "/" + directoryList[i]);
	                    		
	    	                    ExcelConverter.convert(sourceFile, DataSourceLoader.instance);
                    		}	                    			
                    	}
                    }
                    
	                // The listing is read again so converted files are included, then sorted by
	                // name; the resume logic depends on this order, e.g. "2021-01.csv" before
	                // "2021-02.csv".
	                directoryList = directoryFile.list();
	                java.util.Arrays.sort(directoryList);
	                directoryListLength = directoryList.length;
	                
                    for(int i=0; i < directoryListLength; i++) {
                    	currentTextFile = directoryList[i];
                    	if(currentTextFile != null) {
	                    	if(currentTextFile.endsWith(".txt") || currentTextFile.endsWith(".csv")) {
	                    		if(EtlRun.isVerbose()) {
                                    System.out.println("file to read:" + currentTextFile + " last file read:" + lastFileRead);
	                    		}
	                        	// Clearing startTime makes the next writeLog call start the clock
	                        	// and stamp for this file. The "is read" line is logged for every
	                        	// .txt or .csv file, including ones skipped below.
	                        	DataSourceLoader.instance.startTime = null; 
								/**
	                        	 * The csv file is added into
	                        	 * the log file of the entity
	                        	 */
	                        	DataSourceLoader.instance.writeLog("file " + currentTextFile + " is read");
	                            
	                            /**
	                             * If this file comes
	                             * after the last file read
	                             * it is read from its beginning
	                             */
	                            if(currentTextFile != null) {
	                            	if(null == lastFileRead || lastFileRead.compareTo(currentTextFile) < 0 || lastFileRead.length() == 0) {
				        				lastFileRead = currentTextFile;
				        				lastLineRead = "0";
	                                }
	                            }
	                            if(lastFileRead != null) {
	                            	if(lastFileRead.equals(currentTextFile)) {
	                        			if(EtlRun.isVerbose()) {
                                            System.out.println(currentTextFile + " " + lastLineRead);
	                        			}
	                        			
	                        			// fileName is set before loading so filename() formulas
	                        			// and the LogWriter built per line receive the current
	                        			// file.
	                        			DataSourceLoader.instance.fileName = currentTextFile;
	                        			
	                        			/**
	                        			 * The rejected lines are
	                        			 * counted again for each file
	                        			 */
	                        			DataSourceLoader.instance.rejectedLines = 0;
	                        			// rejectedLines was zeroed just above, so the counts
	                        			// logged next belong to this file alone.
	                        			DataSourceLoader.instance.loadDatasource(lastLineRead);
	                        			/**
	                        			 * We see how many lines is not inserted
	                        			 * due to absence of entity or error of format
	                        			 */
	                        			if(DataSourceLoader.instance.rejectedLines == 0) {
	                        				// The summary line distinguishes none, one and several
	                        				// rejected lines.
	                        				DataSourceLoader.instance.writeLog("No rejected line in file \"" + currentTextFile + "\"");
	                        			} else {
	                        				if(DataSourceLoader.instance.rejectedLines == 1) {
			                        			DataSourceLoader.instance.writeLog("1 rejected line in file \"" + currentTextFile + "\"");
	                        				} else {
			                        			DataSourceLoader.instance.writeLog(DataSourceLoader.instance.rejectedLines + " rejected lines in file \"" + currentTextFile + "\"");
	                        				}
	                        			}
	                        			/**
	                        			 * We calculate the reading time of the file
	                        			 */
	                        			DataSourceLoader.instance.writeLog("Elapsed time: " + (new Date().getTime() - DataSourceLoader.instance.startTime.getTime()) / 1000 + " second(s)");
	                            		// The elapsed time above is whole seconds from the file's
	                            		// first log line, e.g. 125400 ms gives 125; a blank line
	                            		// then closes the file's block.
	                            		DataSourceLoader.instance.writeLog("");
	                                }
	                            }
	                    	}
                    	}
                    }
                } else {
            		// Printed whatever the verbosity when the directory cannot be listed.
            		System.out.println("Directory does not exist or is not a Directory");                		
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

			// The shared connection is closed and cleared once all files are done, also after an
			// exception in the file loop.
			if(null != DataSourceLoader.instance) {
				DbUtil.closeConnection(DataSourceLoader.instance.connection);
				DataSourceLoader.instance.connection = null;
			}
		}
	}
	
	/**
	 * Writes the control file
	 * 
	 * @param lastFileRead Last file read
	 * @param lastLineRead Last line read
	 */
	public final void writeControlFile(String lastFileRead, int lastLineRead) {		
		// Nothing is written without a working directory.
		if(this.directory != null) {
			FileWriter fileWriterControlFile = null;
			try {
		    	int indexField = 0, nField = this.fields.size();
				String controlString = null;
				
				// control_file.xml in the working directory is overwritten on each call and
				// encoded as ISO-8859-1, matching its declaration.
				fileWriterControlFile = new FileWriter(this.directory + "/control_file.xml", StandardCharsets.ISO_8859_1);
				fileWriterControlFile.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>\n");
				// The internal DTD is what runControlFile validates against: control needs at
				// least one field, and its last six attributes are optional.
				fileWriterControlFile.append("<!DOCTYPE control [\n");
				fileWriterControlFile.append(  "<!ELEMENT control (field+)>\n");
				fileWriterControlFile.append(  "\t<!ELEMENT field (#PCDATA)>\n");
				fileWriterControlFile.append(  "\n\t<!ATTLIST control \n");
				fileWriterControlFile.append(  "\tetltool_name CDATA #REQUIRED\n");
				fileWriterControlFile.append(  "\tetltool_directory CDATA #REQUIRED\n");
				fileWriterControlFile.append(  "\tetltool_date_format CDATA #REQUIRED\n");
				fileWriterControlFile.append(  "\tfirst_line_to_read CDATA #REQUIRED\n");
				fileWriterControlFile.append(  "\tlast_file_read CDATA #REQUIRED\n");
				fileWriterControlFile.append(  "\tlast_line_read CDATA #REQUIRED\n");
				fileWriterControlFile.append(  "\tevery_x_lines CDATA #IMPLIED\n");
				fileWriterControlFile.append(  "\tscript_creation_mode CDATA #IMPLIED\n");
				fileWriterControlFile.append(  "\tfloat_precision CDATA #IMPLIED\n");
				fileWriterControlFile.append(  "\tdatabase_url CDATA #IMPLIED\n");
				fileWriterControlFile.append(  "\tdatabase_user CDATA #IMPLIED\n");
				fileWriterControlFile.append(  "\tdatabase_password CDATA #IMPLIED>\n");
				fileWriterControlFile.append(  "\n\t<!ATTLIST field \n");
				fileWriterControlFile.append(  "\tname CDATA #REQUIRED\n");
				fileWriterControlFile.append(  "\tuse CDATA #REQUIRED\n");
				fileWriterControlFile.append(  "\toperator CDATA #REQUIRED\n");
				fileWriterControlFile.append(  "\toperand CDATA #REQUIRED\n");
				fileWriterControlFile.append(  "\ttype CDATA #REQUIRED\n");
				fileWriterControlFile.append(  "\tmode CDATA #IMPLIED>\n");
				fileWriterControlFile.append("]>\n");

				// lastFileRead and lastLineRead become last_file_read and last_line_read, the
				// resume point runControlFile reads back.
				controlString = "<control etltool_name=\"" + this.tableName + "\"" + 
												" etltool_directory=\"" + this.directory + "\"" +
												" etltool_date_format=\"" + this.dateFormat + "\"" +
												" first_line_to_read=\"" + this.firstLineToRead + "\"" +
												" last_file_read=\"" + lastFileRead + "\"" +
												" last_line_read=\"" + lastLineRead + "\"";

				// Optional attributes are only written when set; an everyXLines of 0 or less is
				// omitted, and runControlFile then uses -1.
				if(this.everyXLines > 0) {
					controlString += " every_x_lines=\"" + this.everyXLines + "\"";
				}
				if(this.scriptMode != null && !"".equals(this.scriptMode)) {
					controlString += " script_creation_mode=\"" + this.scriptMode + "\"";					
				}
				if(this.floatPrecision != null && !"".equals(this.floatPrecision)) {
					controlString += " float_precision=\"" + this.floatPrecision + "\"";					
				}
				if(this.databaseUrl != null && !"".equals(this.databaseUrl)) {
					controlString += " database_url=\"" + this.databaseUrl + "\"";					
				}
				if(this.databaseUser != null && !"".equals(this.databaseUser)) {
					controlString += " database_user=\"" + this.databaseUser + "\"";					
				}
				if(this.databasePassword != null && !"".equals(this.databasePassword)) {
					controlString += " database_password=\"" + this.databasePassword + "\"";					
				}
				controlString += ">\n";
				
				fileWriterControlFile.append(controlString);
				
				for(indexField = 0; indexField < nField; indexField++) {
					DataField field = null;
					field = (DataField)this.fields.get(indexField);
					// Only the operand is escaped, '&' first so the entities added for '<' and '"'
					// are not escaped again: if(field2<=5;"a";b) becomes
					// if(field2&lt;=5;&#34;a&#34;;b).
					controlString = "\t<field name=\"" + field.getName() + "\"" +
													" use=\"" + field.getUse() + "\"" +
													" operator=\"" + field.getOperator() + "\"" +
													" operand=\"" + field.getOperand().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&#34;") + "\"" +
													" type=\"" + field.getType() + "\"" +	
													" mode=\"" + field.getMode() + "\"></field>\n";
					fileWriterControlFile.append(controlString);
				}
				controlString = "</control>\n";
				fileWriterControlFile.append(controlString);
				
				// Closing flushes the buffered text, so the file is complete only after this call.
				fileWriterControlFile.close();

				if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 0) { 
	    			System.out.println("Writing control_file.xml for EtlTool " + this.tableName);
				}
			} catch(IOException xmle) {
				if(EtlRun.isVerbose() && EtlRun.getVerboseLevel() >= 1) {
					System.out.println("Can not write control_file.xml in " + this.directory);
				}
			}
		}
	}
}
