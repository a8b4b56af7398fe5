/*
 * Reloads the window's entity group list each time its button fires, through refreshEntityGroups
 * on the shared FileLoader.
 */
package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RefreshListener implements ActionListener {
	private FileLoader m_frame;

	RefreshListener(FileLoader p_frame) {
		m_frame = p_frame;
	}

	@Override
	public final void actionPerformed(ActionEvent p_ev) {
		// Refresh entity groups for the specified connection
		m_frame.refreshEntityGroups();
	}
}
