/*
 * Mirrors a checkbox's selected state into a YesNoOptionDescriptor each time the user toggles it.
 */
package org.alvinex.irop.common.ui;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.alvinex.irop.common.configuration.YesNoOptionDescriptor;

public class YesNoSelectionListener implements SelectionListener {

	private YesNoOptionDescriptor descriptor;
	private Button check;

	public YesNoSelectionListener(YesNoOptionDescriptor descriptor, Button check) {
		this.descriptor = descriptor;
		this.check = check;
	}

	/**
	 * Default selection needs no handling; only widgetSelected updates the descriptor.
	 */
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		
		// Reacts only to its own checkbox, not to other widgets.
		if(e.widget.equals(check)) {
			descriptor.setValue(check.getSelection());
		}
	}
}
