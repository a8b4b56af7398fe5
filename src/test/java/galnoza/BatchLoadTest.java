/*
 * Runs EtlRun.main on a sample control file twice, once each for PostgreSQL and MySQL, and checks
 * the tables and the files written in a temporary folder. The first run must load four rows,
 * record one table, leave both group tables empty, log the rejected lines with their error
 * numbers, and write the SQL script and the control file. The second run must add no rows.
 */
package galnoza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The batch load of a control file, as a scheduled task runs it, on both databases
class BatchLoadTest {

	@AfterAll
	static void dropDatabases() throws Exception {
		TestSupport.resetDatabase(TestSupport.POSTGRESQL, false);
		TestSupport.resetDatabase(TestSupport.MYSQL, false);
	}

	private void loadTwice(String p_server, File p_dir) throws Exception {
		TestSupport.resetDatabase(p_server, true);
		File control = TestSupport.sampleFolder(p_dir, p_server);

		// A control file path as the only argument makes main load in batch, not open the window.
		EtlRun.main(new String[] { control.getPath() });

		assertEquals(Arrays.asList("alpha", "beta", "delta", "epsilon"), TestSupport.column(
				p_server, "SELECT entity_name FROM entities ORDER BY entity_name"));
		assertEquals(Arrays.asList("measures"),
				TestSupport.column(p_server, "SELECT table_name FROM etltool_tables"));
		// The sum is zero only when both group tables are empty.
		assertEquals(0, TestSupport.column(p_server, "SELECT * FROM entities_groups").size()
				+ TestSupport.column(p_server, "SELECT entity_id FROM entities_to_groups").size());
		assertEquals(Arrays.asList("first, a", "second", "fourth", "sixth"), TestSupport.column(
				p_server, "SELECT label FROM measures ORDER BY date"));
		// Keeps 19 characters, so a fraction of a second that the driver may add is dropped before
		// comparing.
		assertEquals(Arrays.asList("2024-01-16 17:45:00"), TestSupport.column(p_server,
				"SELECT date FROM measures WHERE label='sixth'").stream()
				.map(d -> d.substring(0, 19)).toList());
		assertTrue(new File(p_dir, "c.txt").isFile());
		String log = TestSupport.read(new File(p_dir, "measures.log"));
		// The three lines below are rejected with different error numbers.
		assertTrue(log.contains("error number 20: line ;12/01/2024"), log);
		assertTrue(log.contains("error number 6: line gamma"), log);
		assertTrue(log.contains("error number 2: line alpha\t14/01/2024"), log);
		assertTrue(log.contains("2 rejected lines in file \"a.csv\""), log);
		assertTrue(log.contains("Elapsed time: "), log);
		assertTrue(TestSupport.read(new File(p_dir, "measures.sql"))
				.startsWith("INSERT INTO measures(entity_id,date,amount,label,status) VALUES("));
		String controlText = TestSupport.read(control);
		// The control file must name the last file and line read, which the second run resumes
		// after.
		assertTrue(controlText.contains("last_file_read=\"c.txt\" last_line_read=\"1\""),
				controlText);

		EtlRun.main(new String[] { control.getPath() });

		// Still four rows, so the second run loaded nothing again.
		assertEquals(4, TestSupport.column(p_server, "SELECT label FROM measures").size());
	}

	@Test
	void loadsTheFolderIntoPostgresqlOnce(@TempDir Path p_dir) throws Exception {
		loadTwice(TestSupport.POSTGRESQL, p_dir.toFile());
	}

	@Test
	void loadsTheFolderIntoMysqlOnce(@TempDir Path p_dir) throws Exception {
		loadTwice(TestSupport.MYSQL, p_dir.toFile());
	}
}
