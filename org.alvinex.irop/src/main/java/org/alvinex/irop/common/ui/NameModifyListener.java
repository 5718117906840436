/*
 * Copies a Text widget's content into a NameDescriptor on every edit, keeping the descriptor in
 * step with what the user types.
 */
package org.alvinex.irop.common.ui;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Text;
import org.alvinex.irop.common.configuration.NameDescriptor;

class NameModifyListener implements ModifyListener {

	private NameDescriptor descriptor;
	private Text text;

	public NameModifyListener(NameDescriptor descriptor, Text text) {
		this.descriptor = descriptor;
		this.text = text;
	}

	@Override
	public void modifyText(ModifyEvent e) {
		// Ignores modify events that come from any other widget.
		if(e.widget.equals(text)) {
			descriptor.setValue(text.getText());
		}
	}
}
