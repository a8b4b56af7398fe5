package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Allow to return to previous menu panel
final class BackListener implements ActionListener {
	private FileLoader m_frame;

	/**
	 * Bound to one frame; each press sends it back one panel.
	 */
	BackListener(FileLoader p_frame) {
		m_frame = p_frame;
	}

	@Override
	public final void actionPerformed(ActionEvent p_ev) {
		// Back
		m_frame.goBack();
	}
}
