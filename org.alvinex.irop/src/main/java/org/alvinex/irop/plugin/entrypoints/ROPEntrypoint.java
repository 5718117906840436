/*
 * Starts the Role Object Pattern variant: the inherited entrypoint logic opens a wizard built
 * around a new ROPRefactoring for the selected type.
 */
package org.alvinex.irop.plugin.entrypoints;

import java.beans.IntrospectionException;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.ltk.ui.refactoring.RefactoringWizard;
import org.alvinex.irop.rop.ROPRefactoring;
import org.alvinex.irop.rop.ROPRefactoringWizard;

public class ROPEntrypoint extends AbstractEntrypoint {

	@Override
	protected RefactoringWizard getRefactoringWizard(IType subject) throws IntrospectionException, JavaModelException {
		return new ROPRefactoringWizard(new ROPRefactoring(subject));
	}

}
