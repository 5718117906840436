/*
 * Produces the change that adds the three runtime exception classes named in Names to the
 * configured exception package. create puts a package creation, when the package is missing, and
 * one entry per exception into a composite change. An existing exception file is reused when its
 * formatted source matches the generated one. A differing file is recorded as a failed
 * precondition and replaced by a no-op change, so the composite is still returned.
 */
package org.alvinex.irop.common.creators;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.internal.corext.refactoring.changes.CreateCompilationUnitChange;
import org.eclipse.jdt.internal.corext.refactoring.changes.CreatePackageChange;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.NullChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.alvinex.irop.common.configuration.Options;
import org.alvinex.irop.common.preconditions.Precondition;
import org.alvinex.irop.common.preconditions.Preconditions;
import org.alvinex.irop.common.util.manipulation.ASTUtil;

@SuppressWarnings("restriction")
public class ExceptionCreator extends AbstractCreator {
	private IPackageFragment pkg;
	private RefactoringStatus status;
	private Preconditions preconditions;
	
	public ExceptionCreator(IType subject, Options options, 
			Preconditions preconditions, RefactoringStatus status) {
		super(subject, options);
		this.status = status;
		this.preconditions = preconditions;
		// Same package fragment root as the subject, so the exceptions land in the subject's
		// source folder; the fragment need not exist yet.
		IPackageFragmentRoot root = (IPackageFragmentRoot) subject.getAncestor(IJavaElement.PACKAGE_FRAGMENT_ROOT);
		this.pkg = root.getPackageFragment(options.getNames().getExceptionPackage());
	}

	@Override
	public Change create() throws CoreException {
		CompositeChange changes = new CompositeChange("Create ROP exceptions in " + options.getNames().getExceptionPackage());
		
		if (!pkg.exists()) {
			// Added before the exception files so the package exists when they are created.
			changes.add(new CreatePackageChange(pkg));
		} else {
			status.addInfo("Using existing package " + pkg.getPath().toOSString());
		}
		
		changes.add(createException(options.getNames().getRoleAlreadyPresentException()));
		changes.add(createException(options.getNames().getCreationException()));
		changes.add(createException(options.getNames().getRoleNotPresentException()));
		
		return changes;
	}

	private Change createException(String name) throws CoreException {
		// Source is built on one line. Formatting both sides before the comparison lets an earlier
		// generated copy match despite layout.
		String source =
			"package " + pkg.getElementName() + ";" +
			"public class " + name + " extends RuntimeException {" +
			"private static final long serialVersionUID = 1L;" +
			"public " + name + "(String msg) {super(msg);}" +
			"public " + name + "(String msg, Exception cause) {super(msg, cause);}" +
			"}";
		ICompilationUnit create = pkg.getCompilationUnit(name + ".java");
		if (!create.exists()) {
			return new CreateCompilationUnitChange(create, 
				ASTUtil.format(source),
				ResourcesPlugin.getEncoding());
		} else {
			if (ASTUtil.format(source).equals(ASTUtil.format(create.getSource()))) {
				status.addInfo("Using existing " + create.getPath().toOSString() + ".");
				return new NullChange("Using existing " + create.getPath().toOSString());
			} else {
				// Reported through preconditions instead of thrown, so the remaining exceptions
				// are still processed.
				preconditions.add(Precondition.Code.TE_RESOURCE_ALREADY_EXISTS, create.getPath().toOSString());
				return new NullChange("Cannot create " //$NON-NLS-1$
						+ create.getPath().toOSString() + ". Resource already exists.");
			}
		}
	}
}
