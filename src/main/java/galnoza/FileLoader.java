/*
 * Drives a Swing wizard that sets up a DataSourceLoader for one data file and writes its control
 * file. Each show method calls newScreen to clear the shared content and button panels, fills
 * them, and ends with showScreen, which lays out the buttons and revalidates. m_screen records the
 * screen on view so goBack can pick the previous one. The field rows live in parallel lists
 * indexed like the loader's fields, and storeFields copies them back before the fields screen is
 * left or a preview runs. Listener classes such as AddFieldListener reach the window's parts
 * through the static accessors at the end.
 */
package galnoza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The EtlTool window: its screens (settings, fields, extra field, entity groups, run) are rebuilt
 * in one frame's content panel and button panel. A second, small FileLoader holds the date format
 * window.
 */
final class FileLoader {

	// Java date patterns offered for the data files; the first one is the default
	static final String[] DATE_FORMATS = { "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy",
			"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy",
			"dd-MM-yyyy HH:mm:ss", "dd.MM.yyyy HH:mm:ss" };
	/**
	 * A stored use missing from this list leaves its combo on "yes", which storeFields then writes
	 * back.
	 */
	private static final String[] USES = { "yes", "no", "entity", "date" };
	// Operator index 3 is a date comparison: ComboSyncListener gives it the date type (index 1)
	private static final String[] OPERATORS = { "none", "like", "unlike", "gt", "geq", "lt",
			"leq", "part", "plus", "minus", "multiply", "divide" };
	/**
	 * showFields selects each row's type by this text, so a field's type must be spelled as here
	 * to show.
	 */
	private static final String[] TYPES = { "text", "date", "numeric" };
	// The periods of schtasks /sc
	private static final String[] SCHEDULES = { "none", "MINUTE", "HOURLY", "DAILY", "WEEKLY",
			"MONTHLY", "ONCE", "ONSTART", "ONLOGON", "ONIDLE" };

	/**
	 * Kept in m_screen; goBack maps each to its previous screen, and the settings screen has none.
	 */
	private static final int SCREEN_SETTINGS = 0;
	private static final int SCREEN_FIELDS = 1;
	private static final int SCREEN_ADD_FIELD = 2;
	private static final int SCREEN_GROUPS = 3;
	private static final int SCREEN_RUN = 4;

	/**
	 * Static, so the date format window, built without a loader, shares the loader of the last
	 * main window opened.
	 */
	private static DataSourceLoader s_loader = null;

	/**
	 * Only its name is passed on; preview reads the file from the loader's directory.
	 */
	private File m_file;
	private int m_screen;

	private JFrame m_frame;
	private JPanel m_contentPanel = new JPanel();
	private GridLayout m_extraFieldLayout = new GridLayout();
	private JPanel m_buttonPanel = new JPanel();
	/**
	 * Shared by every screen; showScreen resets it to one row with a column per button.
	 */
	private GridLayout m_buttonLayout = new GridLayout();
	/**
	 * Set only through setExtraFieldName; isFieldNameValid reads it, so it must be set before a
	 * name is validated.
	 */
	private JTextField m_extraFieldName;
	/**
	 * newScreen replaces this label, so a reference taken on an earlier screen no longer shows
	 * anything.
	 */
	private JLabel m_messageLabel = new JLabel();
	private JButton m_backButton;
	private ActionListener m_backListener;
	/**
	 * Set only through setAddFieldButton; FieldNameValidator enables it while the extra field name
	 * is valid.
	 */
	private JButton m_addFieldButton;
	private ActionListener m_addFieldListener;
	private Font m_labelFont = new Font("Dialog", Font.BOLD, 12);

	// Settings screen
	private JTextField m_tableName = new JTextField();
	private JTextField m_firstLine = new JTextField("0");
	private JCheckBox m_fieldNamesLine = new JCheckBox();
	private JTextField m_everyXLines = new JTextField("0");
	private JCheckBox m_uniqueIndex = new JCheckBox();
	/**
	 * The choice is passed to the loader as text, "none" or a digit count.
	 */
	private JComboBox<String> m_floatPrecision = new JComboBox<>(new String[] { "none", "1",
			"2", "3", "4", "5", "6" });
	private JTextField m_scriptMode = new JTextField("none");
	/**
	 * Left blank, DbUtil uses the settings file value instead.
	 */
	private JTextField m_databaseUrl = new JTextField();
	private JTextField m_databaseUser = new JTextField();
	private JPasswordField m_databasePassword = new JPasswordField();

	// Fields screen: one entry a field row
	private List<JTextField> m_nameFields = new ArrayList<>();
	/**
	 * These lists share their index with m_nameFields and with the loader's fields list.
	 */
	private List<JComboBox<String>> m_useCombos = new ArrayList<>();
	private List<JComboBox<String>> m_operatorCombos = new ArrayList<>();
	private List<JTextField> m_formulaParts = new ArrayList<>();
	private List<JComboBox<String>> m_typeCombos = new ArrayList<>();

	// Entity groups screen
	private JTable m_groupTable;
	private JTextField m_entityGroupField;

	/**
	 * Only the date format window's instance sets this combo.
	 */
	private JComboBox<String> m_dateFormatCombo;
	/**
	 * Reused while its frame is displayable; after it is closed and disposed, applySettings opens
	 * a new one.
	 */
	private FileLoader m_dateFormatWindow;
	private JComboBox<String> m_scheduleCombo;

	/**
	 * Opens the window for the chosen data file of the loader, on its settings screen.
	 */
	FileLoader(DataSourceLoader p_loader, File p_file) {
		s_loader = p_loader;
		m_file = p_file;
		// Drops everything from the first dot and turns each non-word character into _, so
		// "my-file.v2.csv" becomes "my_file".
		m_tableName.setText(p_file.getName().replaceAll("\\..*$", "").replaceAll("\\W", "_"));
		m_frame = new JFrame("EtlTool");
		m_frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Run hides the frame before the load: it is then done with, and the program ends after it
		m_frame.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentHidden(ComponentEvent p_ev) {
				m_frame.dispose();
			}
		});
		// Only the content scrolls; the button panel stays at the bottom of the frame.
		m_frame.getContentPane().add(new JScrollPane(m_contentPanel), BorderLayout.CENTER);
		m_frame.getContentPane().add(m_buttonPanel, BorderLayout.SOUTH);
		showSettings();
		m_frame.setSize(760, 480);
		m_frame.setLocationRelativeTo(null);
		m_frame.setVisible(true);
	}

	// The date format window, opened over the fields screen
	private FileLoader() {
		// m_file stays null in this instance, so the screen methods, which read its name, are for
		// the main window only.
		m_frame = new JFrame("Date format of EtlTool");
		m_frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		m_dateFormatCombo = new JComboBox<>(DATE_FORMATS);
		m_frame.getContentPane().setLayout(new FlowLayout());
		m_frame.getContentPane().add(new JLabel("Date format of the data file:"));
		m_frame.getContentPane().add(m_dateFormatCombo);
		JButton ok = new JButton("OK");
		// The OK listener is given this small window, not the main one.
		ok.addActionListener(new IntervalFunctionInstaller(this));
		m_frame.getContentPane().add(ok);
		m_frame.pack();
		m_frame.setLocationRelativeTo(null);
		m_frame.setVisible(true);
	}

	static DataSourceLoader getLoader() {
		return s_loader;
	}

	// Empties both panels and titles the frame for a new screen
	private void newScreen(int p_screen, String p_title) {
		m_screen = p_screen;
		m_frame.setTitle(p_title);
		m_contentPanel.removeAll();
		m_buttonPanel.removeAll();
		// A fresh label per screen, so an old message does not carry over; each screen adds this
		// new label after calling newScreen.
		m_messageLabel = new JLabel(" ");
	}

	private void showScreen(JComponent... p_buttons) {
		m_buttonLayout.setRows(1);
		// Three buttons give one row of three equal columns.
		m_buttonLayout.setColumns(p_buttons.length);
		m_buttonPanel.setLayout(m_buttonLayout);
		for (JComponent button : p_buttons) {
			button.setFont(m_labelFont);
			button.setForeground(Color.BLUE);
			m_buttonPanel.add(button);
		}
		// Needed after removeAll and add, or the panels keep their old layout until something else
		// resizes them.
		m_frame.getContentPane().revalidate();
		m_frame.repaint();
	}

	private JButton button(String p_text, ActionListener p_listener) {
		JButton button = new JButton(p_text);
		button.addActionListener(p_listener);
		return button;
	}

	private JButton backButton() {
		// A new button and BackListener each call, since newScreen removed the previous ones from
		// the panel.
		m_backButton = new JButton("Back");
		m_backListener = new BackListener(this);
		m_backButton.addActionListener(m_backListener);
		return m_backButton;
	}

	// Adds the label and its component as one row of a two-column grid
	private void addRow(JPanel p_panel, String p_label, JComponent p_component) {
		p_panel.add(new JLabel(p_label));
		p_panel.add(p_component);
	}

	final void showSettings() {
		newScreen(SCREEN_SETTINGS, "Settings of EtlTool for " + m_file.getName());
		// Zero rows lets the grid grow a row for every label and component pair.
		JPanel grid = new JPanel(new GridLayout(0, 2));
		addRow(grid, "Table name", m_tableName);
		addRow(grid, "First line to read (from 0)", m_firstLine);
		addRow(grid, "The first line holds the field names", m_fieldNamesLine);
		addRow(grid, "Every x lines (0: every line)", m_everyXLines);
		addRow(grid, "Unique index", m_uniqueIndex);
		addRow(grid, "Float precision", m_floatPrecision);
		addRow(grid, "Script creation mode (none, or mode-table)", m_scriptMode);
		addRow(grid, "Database URL (blank: settings file)", m_databaseUrl);
		addRow(grid, "Database user (blank: settings file)", m_databaseUser);
		addRow(grid, "Database password (blank: settings file)", m_databasePassword);
		m_contentPanel.setLayout(new BorderLayout());
		m_contentPanel.add(grid, BorderLayout.NORTH);
		m_contentPanel.add(m_messageLabel, BorderLayout.SOUTH);
		showScreen(button("Next", p_ev -> applySettings()));
	}

	// Applies the settings to the loader, reads the chosen file and opens the fields screen
	private void applySettings() {
		// Both counts must parse before anything is stored, so a bad entry such as "5a" leaves the
		// loader unchanged; " 5 " is trimmed and gives 5.
		int firstLine;
		int everyXLines;
		try {
			firstLine = Integer.parseInt(m_firstLine.getText().trim());
			everyXLines = Integer.parseInt(m_everyXLines.getText().trim());
		} catch (NumberFormatException e) {
			m_messageLabel.setText("First line and every x lines must be whole numbers");
			return;
		}
		// "my_table1" passes; "my-table", a blank name and names with spaces are refused.
		if (!m_tableName.getText().trim().matches("\\w+")) {
			m_messageLabel.setText("Table name must hold letters, digits and _ only");
			return;
		}
		s_loader.setTableName(m_tableName.getText().trim());
		s_loader.setFirstLineToRead(firstLine);
		s_loader.setEveryXLines(everyXLines);
		DataSourceLoader.setUniqueIndex(m_uniqueIndex.isSelected());
		s_loader.setFloatPrecision(m_floatPrecision.getSelectedItem().toString());
		s_loader.setScriptMode(m_scriptMode.getText().trim());
		s_loader.setDatabaseUrl(m_databaseUrl.getText().trim());
		s_loader.setDatabaseUser(m_databaseUser.getText().trim());
		// The password is taken untrimmed, unlike the other entries.
		s_loader.setDatabasePassword(new String(m_databasePassword.getPassword()));
		// Blank entries become null here, so every later connection falls back to the settings
		// file for them.
		DbUtil.useConnectionOf(s_loader);
		s_loader.readFile(m_file.getName());
		s_loader.setFieldNamesDone(m_fieldNamesLine.isSelected());
		s_loader.nameFieldsByIndex();
		s_loader.detectFieldTypes();
		// Until the date format window's OK, previews use the default format
		if (s_loader.getDateFormat() == null) {
			s_loader.setDateFormat(DATE_FORMATS[0]);
		}
		showFields();
		// isDisplayable is false once the window was disposed by its close button.
		if (m_dateFormatWindow == null || !m_dateFormatWindow.m_frame.isDisplayable()) {
			m_dateFormatWindow = new FileLoader();
		}
	}

	final void showFields() {
		newScreen(SCREEN_FIELDS, "Fields of EtlTool for " + m_file.getName());
		// Rebuilt from the loader's fields each time, so a field added as an extra field gets its
		// own row.
		m_nameFields.clear();
		m_useCombos.clear();
		m_operatorCombos.clear();
		m_formulaParts.clear();
		m_typeCombos.clear();
		JPanel grid = new JPanel(new GridLayout(0, 5));
		for (String header : new String[] { "Name", "Use", "Operator", "Operand", "Type" }) {
			grid.add(new JLabel(header));
		}
		List fields = s_loader.getFields();
		for (int i = 0; i < fields.size(); i++) {
			DataField field = (DataField) fields.get(i);
			m_nameFields.add(new JTextField(field.getName()));
			m_useCombos.add(new JComboBox<>(USES));
			// setSelectedItem ignores a value missing from the list, so the combo then keeps its
			// first item.
			m_useCombos.get(i).setSelectedItem(field.getUse());
			m_operatorCombos.add(new JComboBox<>(OPERATORS));
			m_operatorCombos.get(i).setSelectedItem(field.getOperator());
			m_formulaParts.add(new JTextField(field.getOperand()));
			m_typeCombos.add(new JComboBox<>(TYPES));
			m_typeCombos.get(i).setSelectedItem(field.getType());
			m_typeCombos.get(i).addActionListener(new ComboSyncListener(this, i));
			m_operatorCombos.get(i).addActionListener(new ComboSyncListener(this, i));
			m_operatorCombos.get(i).addItemListener(new FormulaPartListener(this, i));
			// The lambda needs an effectively final copy of the loop index.
			int row = i;
			// Pressing Enter in an operand field previews that row.
			m_formulaParts.get(i).addActionListener(p_ev -> preview(row));
			grid.add(m_nameFields.get(i));
			grid.add(m_useCombos.get(i));
			grid.add(m_operatorCombos.get(i));
			grid.add(m_formulaParts.get(i));
			grid.add(m_typeCombos.get(i));
		}
		m_contentPanel.setLayout(new BorderLayout());
		m_contentPanel.add(grid, BorderLayout.NORTH);
		m_contentPanel.add(m_messageLabel, BorderLayout.SOUTH);
		// The form is laid out once AddFieldPanelOpener has rebuilt the panels
		JButton addField = button("Add extra field", p_ev -> {
			// Stores the rows first, so the edits survive the rebuild of the fields screen later.
			storeFields();
			// Set here so Back from the extra field form returns to the fields screen.
			m_screen = SCREEN_ADD_FIELD;
			// Deferred, so the revalidate runs after every listener of this button,
			// AddFieldPanelOpener among them, has finished.
			SwingUtilities.invokeLater(() -> m_frame.getContentPane().revalidate());
		});
		addField.addActionListener(new AddFieldPanelOpener(this));
		showScreen(backButton(), addField, button("Next", p_ev -> {
			storeFields();
			showGroups();
		}));
	}

	// Stores the rows of the fields screen into the loader's fields
	private void storeFields() {
		// Row i writes field i, so the loader must still hold at least as many fields as there are
		// rows.
		List fields = s_loader.getFields();
		for (int i = 0; i < m_nameFields.size(); i++) {
			DataField field = (DataField) fields.get(i);
			field.setName(m_nameFields.get(i).getText().trim());
			field.setUse(m_useCombos.get(i).getSelectedItem().toString());
			field.setOperator(m_operatorCombos.get(i).getSelectedItem().toString());
			// The operand is kept untrimmed, unlike the name.
			field.setOperand(m_formulaParts.get(i).getText());
			field.setType(m_typeCombos.get(i).getSelectedItem().toString());
		}
	}

	/**
	 * Computes the file's first data line with the rows as they stand and shows the row's value,
	 * or the error number.
	 */
	private void preview(int p_row) {
		// Stores the rows first, so the computation uses the edits not yet saved.
		storeFields();
		String line = null;
		try {
			List<String> lines = Files.readAllLines(new File(s_loader.getDirectory(),
					s_loader.getFileName()).toPath(), Charset.defaultCharset());
			for (int i = s_loader.getFirstLineToRead(); i < lines.size() && line == null; i++) {
				if (!"".equals(lines.get(i).trim())) {
					line = lines.get(i);
				}
			}
		} catch (IOException e) {
			// An unreadable file is treated like a file with no data line.
			line = null;
		}
		if (line == null) {
			m_messageLabel.setText("No data line to compute");
			return;
		}
		DataField field = (DataField) s_loader.getFields().get(p_row);
		try {
			// The field's value is read after createRawData has run on that line with the current
			// rows.
			s_loader.createRawData(line, s_loader.getFirstLineToRead(), false);
			m_messageLabel.setText(field.getName() + " gives: " + field.getValue());
		} catch (EtlFormulaException e) {
			m_messageLabel.setText("The first data line gives the error number "
					+ e.getErrorNumber());
		}
	}

	// Whether the extra field name can be added; the message label tells why not
	final boolean isFieldNameValid() {
		String name = m_extraFieldName.getText().trim();
		String message = null;
		// The pattern is checked before the duplicate test, so the duplicate message wins when
		// both apply.
		if (!name.matches("\\w+")) {
			message = "Field name must hold letters, digits and _ only";
		}
		for (Object field : s_loader.getFields()) {
			// Compared without case, so "Amount" clashes with an existing "amount".
			if (((DataField) field).getName().equalsIgnoreCase(name)) {
				message = "Field " + name + " already exists";
			}
		}
		// The label is set on both outcomes, so the last reason shown always matches the current
		// name.
		m_messageLabel.setText(message == null ? "Press Add extra field to add " + name
				: message);
		return message == null;
	}

	final JButton addFieldButton() {
		return m_addFieldButton;
	}

	final void showGroups() {
		newScreen(SCREEN_GROUPS, "Entity groups of EtlTool");
		m_groupTable = new JTable(new EntityGroupTableModel());
		m_entityGroupField = new JTextField();
		JPanel add = new JPanel(new GridLayout(0, 2));
		addRow(add, "Entity group name", m_entityGroupField);
		// The message label sits in the second column beside nothing, under the group name row.
		add.add(m_messageLabel);
		m_contentPanel.setLayout(new BorderLayout());
		JScrollPane groups = new JScrollPane(m_groupTable);
		// Gives the table a fixed preferred area in the content panel's centre.
		groups.setPreferredSize(new Dimension(600, 300));
		m_contentPanel.add(groups, BorderLayout.CENTER);
		m_contentPanel.add(add, BorderLayout.SOUTH);
		showScreen(backButton(), button("Add entity group", new EntityGroupAdder(this)),
				button("Refresh", new RefreshListener(this)), button("Next", p_ev -> showRun()));
	}

	final void refreshEntityGroups() {
		// A new model replaces the old one, rather than the old one being updated.
		m_groupTable.setModel(new EntityGroupTableModel());
	}

	// The control file is written, with the chosen file as last read, before Run can run it
	final void showRun() {
		newScreen(SCREEN_RUN, "Run EtlTool");
		s_loader.writeControlFile(m_file.getName(), 0);
		m_scheduleCombo = new JComboBox<>(SCHEDULES);
		JPanel grid = new JPanel(new GridLayout(0, 2));
		addRow(grid, "Schedule", m_scheduleCombo);
		grid.add(new JLabel("Control file"));
		// The path of control_file.xml in the loader's directory, the file writeControlFile has
		// just written.
		grid.add(new JLabel(new File(s_loader.getDirectory(), "control_file.xml").toString()));
		m_contentPanel.setLayout(new BorderLayout());
		m_contentPanel.add(grid, BorderLayout.NORTH);
		showScreen(backButton(), button("Close", new CloseListener(this)),
				button("Run", new TaskScheduler(this)));
	}

	// Shows the screen before the current one
	final void goBack() {
		// On the settings screen nothing happens, as it has no previous screen.
		if (m_screen == SCREEN_FIELDS) {
			showSettings();
		} else if (m_screen == SCREEN_ADD_FIELD || m_screen == SCREEN_GROUPS) {
			showFields();
		} else if (m_screen == SCREEN_RUN) {
			showGroups();
		}
	}

	final void closeWindow() {
		m_frame.dispose();
	}

	/**
	 * x is the window whose part is read or set; these let the listener classes reach private
	 * fields.
	 */
	static final JFrame getFrame(FileLoader x) {
		return x.m_frame;
	}

	static final JPanel getContentPanel(FileLoader x) {
		return x.m_contentPanel;
	}

	static final GridLayout getExtraFieldLayout(FileLoader x) {
		return x.m_extraFieldLayout;
	}

	static final JPanel getButtonPanel(FileLoader x) {
		return x.m_buttonPanel;
	}

	static final GridLayout getButtonLayout(FileLoader x) {
		return x.m_buttonLayout;
	}

	static final JTextField getExtraFieldName(FileLoader x) {
		return x.m_extraFieldName;
	}

	static final void setExtraFieldName(FileLoader x, JTextField v) {
		x.m_extraFieldName = v;
	}

	static final JLabel getMessageLabel(FileLoader x) {
		return x.m_messageLabel;
	}

	/**
	 * A label set here is replaced again at the next newScreen.
	 */
	static final void setMessageLabel(FileLoader x, JLabel v) {
		x.m_messageLabel = v;
	}

	static final JButton getBackButton(FileLoader x) {
		return x.m_backButton;
	}

	static final void setBackButton(FileLoader x, JButton v) {
		x.m_backButton = v;
	}

	static final ActionListener getBackListener(FileLoader x) {
		return x.m_backListener;
	}

	static final void setBackListener(FileLoader x, ActionListener v) {
		x.m_backListener = v;
	}

	static final JButton getAddFieldButton(FileLoader x) {
		return x.m_addFieldButton;
	}

	static final void setAddFieldButton(FileLoader x, JButton v) {
		x.m_addFieldButton = v;
	}

	static final ActionListener getAddFieldListener(FileLoader x) {
		return x.m_addFieldListener;
	}

	static final void setAddFieldListener(FileLoader x, ActionListener v) {
		x.m_addFieldListener = v;
	}

	static final Font getLabelFont(FileLoader x) {
		return x.m_labelFont;
	}

	static final List<JComboBox<String>> getTypeCombos(FileLoader x) {
		return x.m_typeCombos;
	}

	static final List<JComboBox<String>> getOperatorCombos(FileLoader x) {
		return x.m_operatorCombos;
	}

	static final List<JTextField> getFormulaParts(FileLoader x) {
		return x.m_formulaParts;
	}

	static final JTextField getEntityGroupField(FileLoader x) {
		return x.m_entityGroupField;
	}

	static final JComboBox<String> getDateFormatCombo(FileLoader x) {
		return x.m_dateFormatCombo;
	}

	static final JComboBox<String> getScheduleCombo(FileLoader x) {
		return x.m_scheduleCombo;
	}
}
