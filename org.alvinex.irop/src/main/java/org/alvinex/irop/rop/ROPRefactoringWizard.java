/*
 * A dialog wizard for ROPRefactoring that adds a single IROPInputPage, built from the refactoring,
 * before the forced preview.
 */
package org.alvinex.irop.rop;

import java.beans.IntrospectionException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ltk.ui.refactoring.RefactoringWizard;
import org.alvinex.irop.common.ui.IROPInputPage;
import org.alvinex.irop.plugin.IROPPlugin;

/**
 * Wizard for the Role Object Pattern Refactoring. 
 */
public class ROPRefactoringWizard extends RefactoringWizard {

	private ROPRefactoring refactoring;

	public ROPRefactoringWizard(ROPRefactoring refactoring) {
		// A dialog-based wizard whose preview must be reviewed before finishing.
		super(refactoring, DIALOG_BASED_USER_INTERFACE | PREVIEW_EXPAND_FIRST_NODE | NO_BACK_BUTTON_ON_STATUS_DIALOG);
		setDefaultPageTitle("Introduce Role Object: Role Object Pattern");
		this.refactoring = refactoring;
		setForcePreviewReview(true);
	}
	
	protected void addUserInputPages() {
		try {
			// If the page cannot be built, the failure is only logged, so the wizard opens with no
			// input page and no dialog tells the user.
			addPage(new IROPInputPage(refactoring));
		} catch (IntrospectionException e) {
			IROPPlugin.getDefault().getLog().log(
					new Status(IStatus.ERROR, IROPPlugin.PLUGIN_ID,
							"Unable to create names input page.", e));
		}
	}
	
}
