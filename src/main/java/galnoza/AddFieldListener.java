package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Appends the extra field, computed by its operand, and returns to the fields screen
final class AddFieldListener implements ActionListener {
	private FileLoader m_frame;

	AddFieldListener(FileLoader p_frame) {
		m_frame = p_frame;
	}

	@Override
	@SuppressWarnings("unchecked")
	public final void actionPerformed(ActionEvent p_ev) {
		if (m_frame.isFieldNameValid()) {
			FileLoader.getLoader().getFields().add(new DataField(
					FileLoader.getExtraFieldName(m_frame).getText().trim(), "", "yes", "part", "",
					"text", "data"));
			m_frame.showFields();
		}
	}
}
