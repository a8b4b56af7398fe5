package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FieldNameValidator implements ActionListener {
	private FileLoader m_frame;

	FieldNameValidator(FileLoader p_frame) {
		m_frame = p_frame;
	}

	@Override
	public final void actionPerformed(ActionEvent p_ev) {
		// Runs on every event, so an invalid name disables the Add button again after it was
		// enabled.
		if (m_frame.isFieldNameValid()) {
			// Validate to add field to fields list
			m_frame.addFieldButton().setEnabled(true);
		} else {
			// Invalidate adding field to fields list
			m_frame.addFieldButton().setEnabled(false);
		}
	}
}
