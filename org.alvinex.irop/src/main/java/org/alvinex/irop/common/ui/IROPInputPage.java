/*
 * Builds the one input page of a refactoring wizard, with a section of option widgets and a
 * section of name fields made from the descriptors the refactoring supplies. The constructor
 * fetches both descriptor collections once. createControl turns each descriptor into a label plus
 * an editor that starts at the descriptor's current value. Listeners write every user change
 * straight back into those same descriptor objects, so the refactoring reads the user's choices
 * from its descriptors.
 */
package org.alvinex.irop.common.ui;

import java.beans.IntrospectionException;
import java.util.Collection;

import org.eclipse.ltk.ui.refactoring.UserInputWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.alvinex.irop.common.IROPRefactoring;
import org.alvinex.irop.common.configuration.NameDescriptor;
import org.alvinex.irop.common.configuration.OptionDescriptor;
import org.alvinex.irop.common.configuration.YesNoOptionDescriptor;

public class IROPInputPage extends UserInputWizardPage {
	
	private static final String OPTIONS_SECTION = "Configure Refactoring";
	private static final String NAME = "IROP Configuration Page";
	private static final String NAMES_SECTION = "Provide Names for Elements to be created";

	/**
	 * Kept from the constructor; the page renders whatever these collections hold when
	 * createControl runs.
	 */
	private Collection<OptionDescriptor<?>> optionDescriptors;
	private Collection<NameDescriptor> nameDescriptors;
	
	public IROPInputPage(IROPRefactoring refactoring) throws IntrospectionException {
		super(NAME);
		
		this.optionDescriptors = refactoring.getOptionDescriptors();
		this.nameDescriptors = refactoring.getNameDescriptors();
	}

	public void createControl(Composite parent) {
		
		Composite composite= new Composite(parent, 1);
		
		RowLayout layout = new RowLayout(SWT.VERTICAL);
		layout.fill = true;
		
		composite.setLayout(layout);
		
		Group options = new Group(composite, SWT.SHADOW_ETCHED_IN);
		options.setText(OPTIONS_SECTION);
		
		GridLayout optionsLayout = new GridLayout(2, false);
		options.setLayout(optionsLayout);

		// Every option gets a label with its description as tooltip, but only a
		// YesNoOptionDescriptor gets a checkbox in the second grid column.
		for (OptionDescriptor<?> od : optionDescriptors) {

			Label label = new Label(options, SWT.NONE);
			label.setText(od.getDisplayName());
			label.setToolTipText(od.getDescription());

			if (od instanceof YesNoOptionDescriptor) {
				YesNoOptionDescriptor desc = (YesNoOptionDescriptor) od;
				GridData data = new GridData(SWT.CENTER, SWT.CENTER, true, false);
				
				Button check = new Button(options, SWT.CHECK);
				check.setLayoutData(data);
				check.setSelection(desc.getValue());
				
				check.addSelectionListener(new YesNoSelectionListener(desc, check));
			}
		}
		
		Group names = new Group(composite, SWT.SHADOW_ETCHED_IN);
		names.setText(NAMES_SECTION);
		
		GridLayout namesLayout = new GridLayout(2, false);
		names.setLayout(namesLayout);
		
		for(NameDescriptor descriptor: nameDescriptors) {
			
			Label label = new Label(names, SWT.NONE);
			label.setText(descriptor.getDisplayName());
			label.setToolTipText(descriptor.getDescription());
			
			// Fills and grabs horizontal space so each name field stretches across the rest of the
			// group's width.
			GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
			
			Text text = new Text(names, SWT.BORDER);
			text.setText(descriptor.getValue());
			text.setLayoutData(data);
			
			text.addModifyListener(new NameModifyListener(descriptor, text));
		}

		// Registers the composite as this page's control, which the wizard framework needs before
		// it can show the page.
		setControl(composite);
	}
}
