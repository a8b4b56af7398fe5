package galnoza;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Database access shared by the loader and the window. The connection comes from the settings
 * file etltool.properties (in the working folder, else the one shipped in the jar), unless the
 * load in progress gives its own database URL, user and password.
 */
final class DbUtil {
	private static Properties s_settings = null;
	// The connection values of the load in progress, null where the settings file applies
	private static String s_url = null;
	private static String s_user = null;
	private static String s_password = null;

	private DbUtil() {
	}

	private static Properties settings() {
		if (s_settings == null) {
			s_settings = new Properties();
			try (InputStream in = new java.io.File("etltool.properties").isFile()
					? new FileInputStream("etltool.properties")
					: DbUtil.class.getResourceAsStream("/etltool.properties")) {
				if (in != null) {
					s_settings.load(in);
				}
			} catch (IOException e) {
				System.out.println("Can not read etltool.properties");
			}
		}
		return s_settings;
	}

	private static String given(String p_value) {
		return p_value == null || "".equals(p_value) ? null : p_value;
	}

	/**
	 * Answers a connection setting (url, user, password) as in use for the current load.
	 */
	static String getConfigValue(String p_key) {
		String value = null;
		if ("url".equals(p_key)) {
			value = s_url;
		} else if ("user".equals(p_key)) {
			value = s_user;
		} else if ("password".equals(p_key)) {
			value = s_password;
		}
		return value != null ? value : settings().getProperty(p_key, "");
	}

	/**
	 * Takes the loader's database URL, user and password, where given, for the connections and
	 * for getConfigValue.
	 */
	static void useConnectionOf(DataSourceLoader p_loader) {
		if (p_loader != null) {
			s_url = given(p_loader.getDatabaseUrl());
			s_user = given(p_loader.getDatabaseUser());
			s_password = given(p_loader.getDatabasePassword());
		}
	}

	// Opens a connection for the loader, or null when the database can not be reached
	static Connection openConnection(DataSourceLoader p_loader) {
		useConnectionOf(p_loader);
		try {
			return DriverManager.getConnection(getConfigValue("url"),
					getConfigValue("user"), getConfigValue("password"));
		} catch (SQLException e) {
			if (EtlRun.isVerbose()) {
				System.out.println("Can not connect to " + getConfigValue("url") + ": " + e.getMessage());
			}
			return null;
		}
	}

	static void closeStatement(Statement p_statement) {
		close(p_statement);
	}

	static void closeResultSet(ResultSet p_resultSet) {
		close(p_resultSet);
	}

	static void closeConnection(Connection p_connection) {
		close(p_connection);
	}

	private static void close(AutoCloseable p_resource) {
		try {
			if (p_resource != null) {
				p_resource.close();
			}
		} catch (Exception e) {
			System.out.print("");
		}
	}

	/**
	 * A scrollable result set of the column, filtered by the condition when there is one and
	 * sorted asc or desc; null when it can not be read. Closing it closes its statement.
	 */
	static ResultSet queryOrderedRows(String p_table, String p_column, String p_condition,
			String p_order, Connection p_con) {
		if (p_con == null) {
			return null;
		}
		String query = "SELECT " + p_column + " FROM " + p_table
				+ (p_condition == null || "".equals(p_condition) ? "" : " WHERE " + p_condition)
				+ " ORDER BY " + p_column + " " + p_order;
		Statement statement = null;
		try {
			statement = p_con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			ResultSet rows = statement.executeQuery(query);
			statement.closeOnCompletion();
			return rows;
		} catch (SQLException e) {
			closeStatement(statement);
			return null;
		}
	}

	// The id the next row of the table will get: the highest one plus one, or 1
	static int nextIdValue(String p_table, String p_column, Connection p_con) {
		return queryInt("SELECT CASE WHEN COUNT(" + p_column + ")=0 THEN 1 ELSE MAX(" + p_column
				+ ")+1 END FROM " + p_table, p_con, 1);
	}

	/**
	 * Whether the table holds rows; p_ifUnreadable is the answer when it can not be read (it does
	 * not exist, or there is no connection).
	 */
	static boolean tableHasRows(String p_table, Connection p_con, boolean p_ifUnreadable) {
		int count = queryInt("SELECT COUNT(*) FROM " + p_table, p_con, -1);
		return count < 0 ? p_ifUnreadable : count > 0;
	}

	private static int queryInt(String p_query, Connection p_con, int p_ifUnreadable) {
		if (p_con == null) {
			return p_ifUnreadable;
		}
		Statement statement = null;
		ResultSet result = null;
		try {
			statement = p_con.createStatement();
			result = statement.executeQuery(p_query);
			return result.next() ? result.getInt(1) : p_ifUnreadable;
		} catch (SQLException e) {
			return p_ifUnreadable;
		} finally {
			closeResultSet(result);
			closeStatement(statement);
		}
	}
}
