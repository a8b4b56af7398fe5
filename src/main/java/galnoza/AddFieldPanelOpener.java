package galnoza;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Rebuilds the frame as a form to add an extra field, with Back and Add buttons.
 */
final class AddFieldPanelOpener implements ActionListener {

	private FileLoader m_frame;

	AddFieldPanelOpener(FileLoader p_frame) {
		m_frame = p_frame;
	}

	/**
	 * Both panels are emptied before being refilled, so opening the form again does not stack
	 * components.
	 */
	@Override
	public final void actionPerformed(ActionEvent p_ev) {
		// Set frame title
		FileLoader.m_frame(m_frame).setTitle("Add extra field to EtlTool");
		// Remove all components from extra field name panel
		FileLoader.m_extraFieldPanel(m_frame).removeAll();

		// Configure extra field panel
		FileLoader.m_extraFieldLayout(m_frame).setRows(2);
		// The 2 by 2 grid fills row by row: prompt, name field, blank filler, message. The filler
		// keeps the message in the second column.
		FileLoader.m_extraFieldLayout(m_frame).setColumns(2);
		// Apply grid layout to panel
		FileLoader.m_extraFieldPanel(m_frame).setLayout(
				FileLoader.m_extraFieldLayout(m_frame));

		// Add ask field name label
		FileLoader.m_extraFieldPanel(m_frame)
				.add(new JLabel("Enter extra field name:"));
		// Add extra field text field
		FileLoader.m_setExtraFieldName(m_frame, new JTextField(""));
		// Pressing enter in the name field fires FieldNameValidator.
		FileLoader.m_extraFieldName(m_frame).addActionListener(
				new FieldNameValidator(m_frame));
		FileLoader.m_extraFieldPanel(m_frame).add(
				FileLoader.m_extraFieldName(m_frame));
		// Add a label
		FileLoader.m_extraFieldPanel(m_frame).add(new JLabel(""));
		// Add a label to indicate that we can validate the extra field name if we press enter
		FileLoader.m_setMessageLabel(m_frame, new JLabel(
				"Press enter to validate extra field name"));
		FileLoader.m_extraFieldPanel(m_frame).add(
				FileLoader.m_messageLabel(m_frame));

		// Remove all components from button panel
		FileLoader.m_buttonPanel(m_frame).removeAll();

		// Configure button panel for frame add extra field
		FileLoader.m_buttonLayout(m_frame).setRows(1);
		// One row: Back on the left, Add on the right.
		FileLoader.m_buttonLayout(m_frame).setColumns(2);
		// Apply grid layout to button panel
		FileLoader.m_buttonPanel(m_frame).setLayout(
				FileLoader.m_buttonLayout(m_frame));

		// Add a back button to button panel
		FileLoader.m_setBackButton(m_frame, new JButton("Back"));
		FileLoader.m_backButton(m_frame).removeActionListener(
				FileLoader.m_backListener(m_frame));
		// Create back listener
		FileLoader.m_setBackListener(m_frame, new BackListener(m_frame));
		// Add the listener to the button
		(FileLoader.m_backButton(m_frame)).addActionListener(FileLoader
				.m_backListener(m_frame));
		// Set button size
		FileLoader.m_backButton(m_frame).setPreferredSize(
				new Dimension(125, 20));
		FileLoader.m_backButton(m_frame).setSize(125, 20);
		FileLoader.m_backButton(m_frame).setFont(
				FileLoader.m_labelFont(m_frame));
		// Set button color
		FileLoader.m_backButton(m_frame).setForeground(Color.BLUE);
		// Add button to the frame
		FileLoader.m_buttonPanel(m_frame)
				.add(FileLoader.m_backButton(m_frame));

		// Add second button to add the extra field
		FileLoader.m_setAddFieldButton(m_frame, new JButton(
				"Add extra field"));
		FileLoader.m_addFieldButton(m_frame).removeActionListener(
				FileLoader.m_addFieldListener(m_frame));
		// The new listener is stored on the frame, so the next rebuild removes this one.
		FileLoader.m_setAddFieldListener(m_frame, new AddFieldListener(
				m_frame));
		FileLoader.m_addFieldButton(m_frame).addActionListener(
				FileLoader.m_addFieldListener(m_frame));
		FileLoader.m_addFieldButton(m_frame).setFont(
				FileLoader.m_labelFont(m_frame));
		// Set button color
		FileLoader.m_addFieldButton(m_frame).setForeground(Color.BLUE);
		// The button starts disabled, so nothing can be added before a name is validated.
		FileLoader.m_addFieldButton(m_frame).setEnabled(false);
		FileLoader.m_buttonPanel(m_frame).add(
				FileLoader.m_addFieldButton(m_frame));

		// Display the current window
		FileLoader.m_frame(m_frame).setVisible(true);
		// Refresh frame
		FileLoader.m_frame(m_frame).repaint();
	}
}
