package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Keep type and operator combo boxes of a row consistent
final class ComboSyncListener implements ActionListener {
	private int ind;
	private FileLoader m_frame;

	/**
	 * p_ind selects the same row in both the type combo list and the operator combo list.
	 */
	public ComboSyncListener(FileLoader p_frame, int p_ind) {
		this.m_frame = p_frame;
		this.ind = p_ind;
	}

	@Override
	public final void actionPerformed(ActionEvent p_ev) {
		// Operator index 2 is allowed only with type index 0; with another type it goes back to 0.
		if (FileLoader.getTypeCombos(m_frame).get(this.ind).getSelectedIndex() != 0) {
			if (FileLoader.getOperatorCombos(m_frame).get(this.ind).getSelectedIndex() == 2) {
				FileLoader.getOperatorCombos(m_frame).get(this.ind)
						.setSelectedIndex(0);
			}
		}
		// Operator index 3 is allowed only with type index 1; selecting it forces the type to 1.
		if (FileLoader.getTypeCombos(m_frame).get(this.ind).getSelectedIndex() != 1) {
			if (FileLoader.getOperatorCombos(m_frame).get(this.ind).getSelectedIndex() == 3) {
				FileLoader.getTypeCombos(m_frame).get(this.ind)
						.setSelectedIndex(1);
			}
		}
	}
}
