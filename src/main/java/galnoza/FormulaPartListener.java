/*
 * Reacts to a selection in one row's formula combo, the row given by m_ind, by updating the
 * message label or that row's formula part text.
 */
package galnoza;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class FormulaPartListener implements ItemListener {
	private int m_ind;
	private FileLoader m_frame;

	public FormulaPartListener(FileLoader p_frame, int p_ind) {
		this.m_frame = p_frame;
		this.m_ind = p_ind;
	}

	@Override
	public final void itemStateChanged(ItemEvent p_ev) {
		// Only SELECTED events are handled, so the DESELECTED event for the previous item changes
		// nothing.
		if (p_ev.getStateChange() == ItemEvent.SELECTED) {
			if ("part".equals(p_ev.getItem().toString())) {
				FileLoader.getMessageLabel(m_frame)
						.setText(
								"Click on part formula text and press enter to see result");
			} else if ("none".equals(p_ev.getItem().toString())) {
				FileLoader.getFormulaParts(m_frame).get(this.m_ind)
						.setText("none");
			} else {
				FileLoader.getMessageLabel(m_frame).setText(null);
			}
		}
	}
}
