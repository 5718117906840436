/*
 * Opens a refactoring wizard for a selected Java type. It can be reached as a command handler
 * through execute, or as an action delegate through selectionChanged and run(IAction). Both paths
 * resolve the type with SelectionUtil and then share the private run, which asks the subclass for
 * the wizard and reports setup failures in a dialog and in the plugin log. The action path needs
 * selectionChanged to have stored subject before run(IAction) is called.
 */
package org.alvinex.irop.plugin.entrypoints;

import java.beans.IntrospectionException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ltk.ui.refactoring.RefactoringWizard;
import org.eclipse.ltk.ui.refactoring.RefactoringWizardOpenOperation;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.handlers.HandlerUtil;
import org.alvinex.irop.plugin.IROPPlugin;
import org.alvinex.irop.plugin.util.SelectionUtil;

public abstract class AbstractEntrypoint extends AbstractHandler implements IHandler, IActionDelegate {

	private static final String MSG_DIALOG_TITLE = "Introduce Role Object";
	private static final String MSG_INTERRUPTED = "The Application of the refactoring has been interrupted.";
	private static final String MSG_NOT_TO_CURRENT_SELECTION = "The refactoring cannot be applied to the current selection. Select either a type or a compilation unit.";
	private static final String MSG_FAILED_TO_RETRIEVE_TYPE = "Failed to retrieve selected type.";
	private static final String MSG_CANNOT_INITIALIZE = "Failed to initialize naming and/or configuration options. This should never happen.";

	/**
	 * Type last resolved by selectionChanged; only the action-delegate path reads it.
	 */
	private IType subject;

	public Object execute(ExecutionEvent event) throws ExecutionException {
		IType selected;
		try {
			selected = SelectionUtil
					.getSelectedType(HandlerUtil.getCurrentSelectionChecked(event));
			// A null result is thrown as it is, with no dialog, because the catch below only
			// handles JavaModelException.
			if (selected == null) {
				throw new ExecutionException(MSG_FAILED_TO_RETRIEVE_TYPE);
			}
		} catch (JavaModelException e) {
			IROPPlugin.displayErrorMessage(MSG_NOT_TO_CURRENT_SELECTION);
			throw new ExecutionException(
					MSG_NOT_TO_CURRENT_SELECTION, e);
		}

		run(selected, HandlerUtil.getActiveShell(event));

		return null;
	}

	protected abstract RefactoringWizard getRefactoringWizard(IType selected)
			throws IntrospectionException, JavaModelException;

	/**
	 * Subclasses build their refactoring inside getRefactoringWizard, so constructor failures land
	 * here and are shown and logged with their cause; an interrupted open is only logged, with no
	 * dialog and no cause.
	 */
	private void run(IType selected, Shell activeShell) {
		try {
			RefactoringWizard wizard = getRefactoringWizard(selected);
			RefactoringWizardOpenOperation operation = new RefactoringWizardOpenOperation(wizard);
			operation.run(activeShell, MSG_DIALOG_TITLE);
		} catch (IntrospectionException e) {
			IROPPlugin.displayErrorMessage(MSG_CANNOT_INITIALIZE);
			IROPPlugin.getDefault().getLog().log(
					new Status(IStatus.ERROR, IROPPlugin.PLUGIN_ID,
							MSG_CANNOT_INITIALIZE, e));
		} catch (JavaModelException e) {
			IROPPlugin.displayErrorMessage(MSG_CANNOT_INITIALIZE);
			IROPPlugin.getDefault().getLog().log(
					new Status(IStatus.ERROR, IROPPlugin.PLUGIN_ID,
							MSG_CANNOT_INITIALIZE, e));
		} catch (InterruptedException e) {
			IROPPlugin.getDefault().getLog().log(
					new Status(IStatus.ERROR, IROPPlugin.PLUGIN_ID,
							MSG_INTERRUPTED));
		}
	}

	public void run(IAction action) {
		// With no stored subject, the same message as for an unsupported selection is shown and
		// logged.
		if (subject != null) {
			run(subject, Display.getCurrent().getActiveShell());
		} else {
			IROPPlugin.displayErrorMessage(MSG_NOT_TO_CURRENT_SELECTION);
			IROPPlugin.getDefault().getLog().log(
					new Status( IStatus.ERROR, IROPPlugin.PLUGIN_ID,
							MSG_NOT_TO_CURRENT_SELECTION ) );
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
		try {
			subject = SelectionUtil.getSelectedType(selection);
			// Enabled only for a type that exists and whose structure is known; if getSelectedType
			// throws, subject keeps its earlier value while the action is disabled.
			action.setEnabled(subject != null && subject.exists() && subject.isStructureKnown());
		} catch (JavaModelException e) {
			action.setEnabled(false);
		}
	}

}
