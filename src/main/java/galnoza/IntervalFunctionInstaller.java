/*
 * Stores the selected date format on the shared loader and closes the window. Then, only when the
 * configured URL names PostgreSQL, it installs the fct_intervaldate database function and sets its
 * owner and execute right for the configured user. The window closes before any database work, so
 * failures there are never shown to the user.
 */
package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

// Apply the chosen date format and create the interval function on Postgres
final class IntervalFunctionInstaller implements ActionListener {

	private FileLoader m_frame;

	IntervalFunctionInstaller(FileLoader p_frame) {
		m_frame = p_frame;
	}

	@Override
	public final void actionPerformed(ActionEvent p_ev) {

		// Set the date format for the database which is managing the file table
		FileLoader.getLoader().setDateFormat(FileLoader.getDateFormatCombo(m_frame).getSelectedItem().toString());

		// Close this window
		m_frame.closeWindow();

		// Create needed database function to manipulate timestamps

		// If Postgres
		if (DbUtil.getConfigValue("url").contains("postgresql")) {
			Connection bs_connection = null;
			Statement bs_statement = null;
			// If no connection opens, nothing is installed and no message is given.
			if ((bs_connection = DbUtil.openConnection(FileLoader.getLoader())) != null) {
				try {
					bs_statement = bs_connection.createStatement();
					// The function casts $1 to a timestamp and runs a built query that appends $2
					// and the quoted text of $3 and $4; with $2 = ' + ', $3 = 3 and $4 = 'day' it
					// adds the interval '3 day' and returns the first result row.
					bs_statement
							.executeQuery("CREATE OR REPLACE FUNCTION fct_intervaldate(varchar, varchar, integer, varchar)\n"
									+ "RETURNS timestamp without time zone AS\n"
									+ "'DECLARE\n"
									+ "originaldate TIMESTAMP WITHOUT TIME ZONE;\n"
									+ "result RECORD;\n"
									+ "cmd TEXT;\n"
									+ "BEGIN\n"
									+ "  originaldate := $1;\n"
									+ "  cmd := ''SELECT '' || quote_literal(originaldate) || ''::TIMESTAMP WITHOUT TIME ZONE'' || $2 || '' '' ||\n"
									+ "  quote_literal($3 || '' '' || $4) || '' AS newdate'';\n"
									+ "  FOR result IN EXECUTE cmd LOOP\n"
									+ "   return result.newdate;\n"
									+ "  END LOOP;\n" + "END;\n" + "'\n"
									+ "LANGUAGE 'plpgsql' VOLATILE;\n");
					// These two statements run only if the CREATE did not throw; the first
					// SQLException ends the sequence.
					bs_statement
							.executeQuery("ALTER FUNCTION fct_intervaldate() OWNER TO "
									+ DbUtil.getConfigValue("user")
									+ ";");
					bs_statement
							.executeQuery("GRANT EXECUTE ON FUNCTION fct_intervaldate() TO "
									+ DbUtil.getConfigValue("user") + ";");
					// Level 1 or higher echoes the CREATE text, and only after all three
					// statements succeed.
					if (EtlRun.isDebugMode()
							&& EtlRun.getDebugLevel() >= 1) {
						System.out
								.println("CREATE OR REPLACE FUNCTION fct_intervaldate(varchar, varchar, integer, varchar)\n"
										+ "RETURNS timestamp without time zone AS\n"
										+ "'DECLARE\n"
										+ "originaldate TIMESTAMP WITHOUT TIME ZONE;\n"
										+ "result RECORD;\n"
										+ "cmd TEXT;\n"
										+ "BEGIN\n"
										+ "  originaldate := $1;\n"
										+ "  cmd := ''SELECT '' || quote_literal(originaldate) || ''::TIMESTAMP WITHOUT TIME ZONE'' || $2 || '' '' ||\n"
										+ "  quote_literal($3 || '' '' || $4) || '' AS newdate'';\n"
										+ "  FOR result IN EXECUTE cmd LOOP\n"
										+ "   return result.newdate;\n"
										+ "  END LOOP;\n" + "END;\n" + "'\n"
										+ "LANGUAGE 'plpgsql' VOLATILE;\n");
					}
				} catch (SQLException e) {
					// Errors are ignored here, but the statement and connection are still closed
					// in the finally block.
					System.out.print("");
				} finally {
					DbUtil.closeStatement(bs_statement);
					DbUtil.closeConnection(bs_connection);
				}
			}
		}
	}
}
