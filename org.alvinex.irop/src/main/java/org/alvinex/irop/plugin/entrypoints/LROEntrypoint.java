package org.alvinex.irop.plugin.entrypoints;

import java.beans.IntrospectionException;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.ltk.ui.refactoring.RefactoringWizard;
import org.alvinex.irop.lro.LRORefactoring;
import org.alvinex.irop.lro.LRORefactoringWizard;

/**
 * This class is the entry point for starting the LRO version of the
 * refactoring.
 *
 */
public class LROEntrypoint extends AbstractEntrypoint {

	@Override
	protected RefactoringWizard getRefactoringWizard(IType subject) throws IntrospectionException, JavaModelException {
		return new LRORefactoringWizard(new LRORefactoring(subject));
	}

}
