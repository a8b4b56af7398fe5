/*
 * Drives the Swing screens as a user would, from the test thread. EtlRun.main without arguments
 * opens a file chooser, then the settings, fields, date format, extra field, entity groups and run
 * screens follow. Frames are found by title prefix, and components by type, by the label to their
 * left or by grid position. Every Swing change goes through invokeAndWait. Each test starts on a
 * freshly created PostgreSQL scratch database and disposes all windows afterwards. The group tests
 * also load a sample control file to make the tables, then check the rows, the control file and
 * the log.
 */
package galnoza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The window, driven as a user drives it: the chooser, then each screen (needs a display)
class FileLoaderTest {
	/**
	 * A header line then two data lines. The label values come back as first and second, ordered
	 * by date.
	 */
	private static final String FILE = "name;when;amount;qty;label\n"
			+ "alpha;10/01/2024 12:30:00;12.5;3;first\n" + "beta;11/01/2024 08:00:00;2;4;second\n";

	/**
	 * The chosen week.csv is written here, and the test later reads control_file.xml and week.log
	 * from this folder.
	 */
	@TempDir
	Path m_dir;

	@BeforeEach
	void newDatabase() throws Exception {
		TestSupport.resetDatabase(TestSupport.POSTGRESQL, true);
	}

	@AfterEach
	void closeWindows() {
		// Leftover frames would otherwise be found by the next test's title lookups.
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
	}

	@AfterAll
	static void dropDatabases() throws Exception {
		TestSupport.resetDatabase(TestSupport.POSTGRESQL, false);
		TestSupport.resetDatabase(TestSupport.MYSQL, false);
	}

	/**
	 * Polls up to 200 times, 50 ms apart (about 10 seconds); null means not shown yet.
	 */
	private static <T> T waitFor(Supplier<T> p_found) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			T found = p_found.get();
			if (found != null) {
				return found;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("not shown");
	}

	/**
	 * Searches depth-first and keeps only showing components, so hidden screens sharing the frame
	 * are ignored.
	 */
	private static <T extends Component> List<T> find(Container p_in, Class<T> p_type) {
		List<T> found = new ArrayList<>();
		for (Component c : p_in.getComponents()) {
			if (p_type.isInstance(c) && c.isShowing()) {
				found.add(p_type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container) c, p_type));
			}
		}
		return found;
	}

	// The frames showing now whose title starts with p_title
	private static Stream<JFrame> frames(String p_title) {
		// Matches by prefix, so "Fields of EtlTool" also finds "Fields of EtlTool for week.csv".
		return Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof JFrame && w.isShowing()
						&& ((JFrame) w).getTitle().startsWith(p_title))
				.map(w -> (JFrame) w);
	}

	private static JFrame frame(String p_title) throws InterruptedException {
		return waitFor(() -> frames(p_title).findFirst().orElse(null));
	}

	private static void onScreen(Runnable p_action) throws Exception {
		SwingUtilities.invokeAndWait(p_action);
	}

	/**
	 * get throws if no showing button carries that text.
	 */
	private static JButton button(JFrame p_frame, String p_button) {
		return find(p_frame, JButton.class).stream()
				.filter(b -> p_button.equals(b.getText())).findFirst().get();
	}

	private static void click(JFrame p_frame, String p_button) throws Exception {
		onScreen(button(p_frame, p_button)::doClick);
	}

	// The component on the right of the label starting with p_label
	@SuppressWarnings("unchecked")
	private static <T extends Component> T input(JFrame p_frame, String p_label) {
		// Relies on each input directly following its label in the same container.
		for (JLabel label : find(p_frame, JLabel.class)) {
			if (label.getText() != null && label.getText().startsWith(p_label)) {
				Container grid = label.getParent();
				List<Component> cells = Arrays.asList(grid.getComponents());
				return (T) cells.get(cells.indexOf(label) + 1);
			}
		}
		throw new AssertionError(p_label);
	}

	// The message label is the last label of each screen's content
	private static String message(JFrame p_frame) {
		// Throws on a screen without a showing label.
		List<JLabel> labels = find(p_frame.getContentPane(), JLabel.class);
		return labels.get(labels.size() - 1).getText();
	}

	// Enter pressed in a text field
	private static void enter(JTextField p_field, String p_text) throws Exception {
		onScreen(() -> {
			p_field.setText(p_text);
			// postActionEvent runs the field's action listeners as pressing Enter does.
			p_field.postActionEvent();
		});
	}

	// The field rows of the fields screen: name, use, operator, operand, type
	private static List<Component> row(JFrame p_frame, int p_row) {
		// The grid starts with five header cells, then five cells per row; row 0 is cells 5 to 9
		// and row 4 is cells 25 to 29.
		Container grid = find(p_frame, JTextField.class).get(0).getParent();
		return Arrays.asList(grid.getComponents()).subList(5 + 5 * p_row, 10 + 5 * p_row);
	}

	private static void select(Component p_combo, String p_item) throws Exception {
		onScreen(() -> ((JComboBox<?>) p_combo).setSelectedItem(p_item));
	}

	/**
	 * Starts the program without a control file, chooses the file in the chooser and fills the
	 * settings screen; answers the settings frame.
	 */
	private JFrame openSettings(String p_server) throws Exception {
		// Its name appears in the titles and names the table week queried later.
		File data = m_dir.resolve("week.csv").toFile();
		TestSupport.write(data, FILE);
		// Clears any loader an earlier test registered before the program starts.
		TestSupport.setCurrentLoader(null);
		// main runs on its own thread because the chooser waits for a choice. The join after
		// approving waits for main to return, while the settings frame stays open.
		Thread program = new Thread(() -> EtlRun.main(new String[0]));
		program.start();
		JFileChooser chooser = waitFor(() -> Arrays.stream(Window.getWindows())
				.filter(Window::isShowing).flatMap(w -> find(w, JFileChooser.class).stream())
				.findFirst().orElse(null));
		// Skips the chooser's first filter, then expects these three in this order.
		assertEquals(Arrays.asList("CSV files", "Excel files", "Text files"),
				Arrays.stream(chooser.getChoosableFileFilters()).skip(1)
						.map(f -> f.getDescription()).toList());
		onScreen(() -> {
			chooser.setSelectedFile(data);
			chooser.approveSelection();
		});
		program.join();
		JFrame frame = frame("Settings of EtlTool for week.csv");
		onScreen(() -> {
			((AbstractButton) input(frame, "The first line holds")).setSelected(true);
				((JTextComponent) input(frame, "Database URL")).setText(p_server
					+ TestSupport.DATABASE);
		});
		return frame;
	}

	// From the settings to the fields screen, the date field set, the date format window's OK
	private JFrame openFields(String p_server) throws Exception {
		JFrame frame = openSettings(p_server);
		click(frame, "Next");
		frame("Fields of EtlTool");
		// Row 1 is "when". Setting its use and type to date opens the date format window, which is
		// then confirmed.
		select(row(frame, 1).get(1), "date");
		select(row(frame, 1).get(4), "date");
		JFrame dateFormat = frame("Date format of EtlTool");
		click(dateFormat, "OK");
		return frame;
	}

	@Test
	void settingsNextReadsTheChosenFileIntoTheFieldsScreen() throws Exception {
		JFrame frame = openSettings(TestSupport.POSTGRESQL);
		click(frame, "Next");
		frame("Fields of EtlTool for week.csv");
		List<String> names = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			names.add(((JTextField) row(frame, i).get(0)).getText());
		}
		assertEquals(Arrays.asList("name", "when", "amount", "qty", "label"), names);
		assertEquals("entity", ((JComboBox<?>) row(frame, 0).get(1)).getSelectedItem());
		assertEquals(1, FileLoader.getLoader().getFirstLineToRead());
		// The date format window is already open after Next. Going Back and Next again must not
		// open a second one.
		JFrame dateFormat = frame("Date format of EtlTool");
		click(frame, "Back");
		click(frame("Settings of EtlTool"), "Next");
		frame("Fields of EtlTool");
		assertEquals(1, frames("Date format of EtlTool").count());
		assertEquals("dd/MM/yyyy HH:mm:ss", FileLoader.getLoader().getDateFormat());
		// OK closes the window and stores the chosen format on the loader.
		onScreen(() -> find(dateFormat, JComboBox.class).get(0).setSelectedItem("yyyy-MM-dd"));
		click(dateFormat, "OK");
		assertFalse(dateFormat.isShowing());
		assertEquals("yyyy-MM-dd", FileLoader.getLoader().getDateFormat());
	}

	@Test
	void fieldsScreenPreviewsFormulasAndKeepsTheCombosConsistent() throws Exception {
		JFrame frame = openFields(TestSupport.POSTGRESQL);
		// Row 4 is "label". The preview uses the first data line: 12.5 + 3 = 15.5, and with field1
		// it shows error 16.
		List<Component> label = row(frame, 4);
		select(label.get(2), "part");
		assertTrue(message(frame).contains("press enter to see result"), message(frame));
		enter((JTextField) label.get(3), "plus(field3;field4)");
		assertEquals("label gives: 15.5", message(frame));
		enter((JTextField) label.get(3), "plus(field3;field1)");
		assertEquals("The first data line gives the error number 16", message(frame));
		// Choosing gt forces the type to date, and none resets the operand to "none". With unlike
		// on a text field, switching the type to numeric resets the operator to none.
		select(label.get(2), "gt");
		assertEquals("date", ((JComboBox<?>) label.get(4)).getSelectedItem());
		select(label.get(2), "none");
		assertEquals("none", ((JTextField) label.get(3)).getText());
		select(label.get(4), "text");
		select(label.get(2), "unlike");
		select(label.get(4), "numeric");
		assertEquals("none", ((JComboBox<?>) label.get(2)).getSelectedItem());
	}

	@Test
	void extraFieldFormAddsOnlyValidNames() throws Exception {
		JFrame frame = openFields(TestSupport.POSTGRESQL);
		select(row(frame, 4).get(2), "part");
		onScreen(() -> ((JTextField) row(frame, 4).get(3)).setText("plus(field3;field4)"));
		// The form replaces the screen in the same frame, and Back must restore the earlier
		// choices.
		click(frame, "Add extra field");
		frame("Add extra field to EtlTool");
		click(frame, "Back");
		frame("Fields of EtlTool");
		assertEquals("date", ((JComboBox<?>) row(frame, 1).get(1)).getSelectedItem());
		assertEquals("plus(field3;field4)", ((JTextField) row(frame, 4).get(3)).getText());
		click(frame, "Add extra field");
		frame("Add extra field to EtlTool");
		JTextField name = find(frame, JTextField.class).get(0);
		JButton add = button(frame, "Add extra field");
		// Refused names: empty, an existing field name, and one with a space.
		for (String refused : new String[] { "", "amount", "total sum" }) {
			enter(name, refused);
			assertFalse(add.isEnabled(), refused);
		}
		enter(name, "total");
		assertTrue(add.isEnabled());
		onScreen(add::doClick);
		frame("Fields of EtlTool");
		// The accepted name becomes row 5 with operator part.
		assertEquals("total", ((JTextField) row(frame, 5).get(0)).getText());
		assertEquals("part", ((JComboBox<?>) row(frame, 5).get(2)).getSelectedItem());
		click(frame, "Back");
		frame("Settings of EtlTool");
	}

	private List<String> groupsShown(JFrame p_frame) {
		JTable table = find(p_frame, JTable.class).get(0);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < table.getRowCount(); i++) {
			names.add(String.valueOf(table.getValueAt(i, 0)));
		}
		return names;
	}

	private void addGroup(JFrame p_frame, String p_name) throws Exception {
		onScreen(() -> ((JTextComponent) input(p_frame, "Entity group name")).setText(p_name));
		click(p_frame, "Add entity group");
	}

	/**
	 * The groups screen can not add a group before a load has made the tables; once one has, it
	 * adds groups, then Run loads the file, its date moved by p_interval when given.
	 */
	private void groupsThenRun(String p_server, String p_interval) throws Exception {
		// Resets this server, since the per-test reset covers only PostgreSQL.
		TestSupport.resetDatabase(p_server, true);
		JFrame frame = openFields(p_server);
		// Moves the date through a part formula on the "when" row.
		if (p_interval != null) {
			select(row(frame, 1).get(2), "part");
			onScreen(() -> ((JTextField) row(frame, 1).get(3)).setText(p_interval));
		}
		click(frame, "Next");
		frame("Entity groups of EtlTool");
		addGroup(frame, "north");
		// Before any load has made the tables, adding a group fails.
		assertTrue(message(frame).startsWith("entity group north is not added: "), message(frame));
		File first = m_dir.resolve("first").toFile();
		first.mkdirs();
		// Loading the sample folder into the same scratch database creates the tables groups need.
		EtlRun.main(new String[] { TestSupport.sampleFolder(first, p_server).getPath() });
		addGroup(frame, "x");
		assertTrue(message(frame).contains("must have more than 2 characters"), message(frame));
		addGroup(frame, "north");
		// The second "north" is refused; the table then lists the groups sorted.
		addGroup(frame, "north");
		assertEquals("entity group north already exists", message(frame));
		addGroup(frame, "east");
		assertEquals(Arrays.asList("east", "north"), groupsShown(frame));
		click(frame, "Next");
		frame("Run EtlTool");
		assertTrue(TestSupport.read(m_dir.resolve("control_file.xml").toFile())
				.contains("last_file_read=\"week.csv\" last_line_read=\"0\""));
		click(frame, "Run");
		// Waits until the run disposes the frame; the supplier answers non-null only then.
		waitFor(() -> frame.isDisplayable() ? null : frame);
		assertEquals(Arrays.asList("first", "second"), TestSupport.column(p_server,
				"SELECT label FROM week ORDER BY date"));
		// The first 19 characters are the date and time. The one-day interval moves the 10th to
		// the 11th.
		assertEquals(p_interval == null ? "2024-01-10 12:30:00" : "2024-01-11 12:30:00",
				TestSupport.column(p_server, "SELECT date FROM week").get(0).substring(0, 19));
		assertEquals(Arrays.asList("east", "north"), TestSupport.column(p_server,
				"SELECT entities_group_name FROM entities_groups ORDER BY 1"));
		assertTrue(TestSupport.read(m_dir.resolve("week.log").toFile())
				.contains("No rejected line in file \"week.csv\""));
	}

	@Test
	void windowAddsGroupsAndRunsTheLoadIntoPostgresql() throws Exception {
		// PostgreSQL is run with the interval, MySQL without it.
		groupsThenRun(TestSupport.POSTGRESQL, "+interval 1 day");
	}

	@Test
	void windowAddsGroupsAndRunsTheLoadIntoMysql() throws Exception {
		groupsThenRun(TestSupport.MYSQL, null);
	}
}
