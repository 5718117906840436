/*
 * Builds the dialog-based wizard for the Lightweight Role Objects refactoring. It holds the
 * refactoring so it can open a single IROPInputPage for it, and it forces the user to review the
 * preview before the changes are applied.
 */
package org.alvinex.irop.lro;

import java.beans.IntrospectionException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ltk.ui.refactoring.RefactoringWizard;
import org.alvinex.irop.common.ui.IROPInputPage;
import org.alvinex.irop.plugin.IROPPlugin;

public class LRORefactoringWizard extends RefactoringWizard {

	private LRORefactoring refactoring;

	public LRORefactoringWizard(LRORefactoring refactoring) {
		// These flags open the wizard as a dialog, expand the first preview node, and hide the
		// back button on the status dialog.
		super(refactoring, DIALOG_BASED_USER_INTERFACE | PREVIEW_EXPAND_FIRST_NODE | NO_BACK_BUTTON_ON_STATUS_DIALOG);
		setDefaultPageTitle("Introduce Role Object: Lightweight Role Objects");
		this.refactoring = refactoring;
		this.setForcePreviewReview(true);
	}

	@Override
	protected void addUserInputPages() {
		try {
			addPage(new IROPInputPage(refactoring));
		} catch (IntrospectionException e) {
			// If the page cannot be built, the error is only logged, so the wizard continues with
			// no input page.
			IROPPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "org.alvinex.irop", "Unable to create names input page.", e));
		}
	}

}
