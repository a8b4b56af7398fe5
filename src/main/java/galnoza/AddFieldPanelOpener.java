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
		FileLoader.getFrame(m_frame).setTitle("Add extra field to EtlTool");
		// Remove all components from extra field name panel
		FileLoader.getContentPanel(m_frame).removeAll();

		// Configure extra field panel
		FileLoader.getExtraFieldLayout(m_frame).setRows(2);
		// The 2 by 2 grid fills row by row: prompt, name field, blank filler, message. The filler
		// keeps the message in the second column.
		FileLoader.getExtraFieldLayout(m_frame).setColumns(2);
		// Apply grid layout to panel
		FileLoader.getContentPanel(m_frame).setLayout(
				FileLoader.getExtraFieldLayout(m_frame));

		// Add ask field name label
		FileLoader.getContentPanel(m_frame)
				.add(new JLabel("Enter extra field name:"));
		// Add extra field text field
		FileLoader.setExtraFieldName(m_frame, new JTextField(""));
		// Pressing enter in the name field fires FieldNameValidator.
		FileLoader.getExtraFieldName(m_frame).addActionListener(
				new FieldNameValidator(m_frame));
		FileLoader.getContentPanel(m_frame).add(
				FileLoader.getExtraFieldName(m_frame));
		// Add a label
		FileLoader.getContentPanel(m_frame).add(new JLabel(""));
		// Add a label to indicate that we can validate the extra field name if we press enter
		FileLoader.setMessageLabel(m_frame, new JLabel(
				"Press enter to validate extra field name"));
		FileLoader.getContentPanel(m_frame).add(
				FileLoader.getMessageLabel(m_frame));

		// Remove all components from button panel
		FileLoader.getButtonPanel(m_frame).removeAll();

		// Configure button panel for frame add extra field
		FileLoader.getButtonLayout(m_frame).setRows(1);
		// One row: Back on the left, Add on the right.
		FileLoader.getButtonLayout(m_frame).setColumns(2);
		// Apply grid layout to button panel
		FileLoader.getButtonPanel(m_frame).setLayout(
				FileLoader.getButtonLayout(m_frame));

		// Add a back button to button panel
		FileLoader.setBackButton(m_frame, new JButton("Back"));
		FileLoader.getBackButton(m_frame).removeActionListener(
				FileLoader.getBackListener(m_frame));
		// Create back listener
		FileLoader.setBackListener(m_frame, new BackListener(m_frame));
		// Add the listener to the button
		FileLoader.getBackButton(m_frame).addActionListener(FileLoader
				.getBackListener(m_frame));
		// Set button size
		FileLoader.getBackButton(m_frame).setPreferredSize(
				new Dimension(125, 20));
		FileLoader.getBackButton(m_frame).setSize(125, 20);
		FileLoader.getBackButton(m_frame).setFont(
				FileLoader.getLabelFont(m_frame));
		// Set button color
		FileLoader.getBackButton(m_frame).setForeground(Color.BLUE);
		// Add button to the frame
		FileLoader.getButtonPanel(m_frame)
				.add(FileLoader.getBackButton(m_frame));

		// Add second button to add the extra field
		FileLoader.setAddFieldButton(m_frame, new JButton(
				"Add extra field"));
		FileLoader.getAddFieldButton(m_frame).removeActionListener(
				FileLoader.getAddFieldListener(m_frame));
		// The new listener is stored on the frame, so the next rebuild removes this one.
		FileLoader.setAddFieldListener(m_frame, new AddFieldListener(
				m_frame));
		FileLoader.getAddFieldButton(m_frame).addActionListener(
				FileLoader.getAddFieldListener(m_frame));
		FileLoader.getAddFieldButton(m_frame).setFont(
				FileLoader.getLabelFont(m_frame));
		// Set button color
		FileLoader.getAddFieldButton(m_frame).setForeground(Color.BLUE);
		// The button starts disabled, so nothing can be added before a name is validated.
		FileLoader.getAddFieldButton(m_frame).setEnabled(false);
		FileLoader.getButtonPanel(m_frame).add(
				FileLoader.getAddFieldButton(m_frame));

		// Display the current window
		FileLoader.getFrame(m_frame).setVisible(true);
		// Refresh frame
		FileLoader.getFrame(m_frame).repaint();
	}
}
