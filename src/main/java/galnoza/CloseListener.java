/*
 * Forwards each action event it receives to closeWindow on the FileLoader it was built with.
 */
package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Allow to close window
final class CloseListener implements ActionListener {
	private FileLoader m_frame;

	CloseListener(FileLoader p_frame) {
		m_frame = p_frame;
	}

	@Override
	public final void actionPerformed(ActionEvent p_ev) {
		// Close window
		m_frame.closeWindow();
	}
}
