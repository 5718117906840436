/*
 * Base for the classes that turn a subject type and its options into a refactoring change. It
 * provides two shared helpers: rendering an AST to formatted source text, and copying imports
 * between units.
 */
package org.alvinex.irop.common.creators;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jface.text.Document;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.text.edits.TextEdit;
import org.alvinex.irop.common.configuration.Options;
import org.alvinex.irop.common.util.manipulation.ASTUtil;

@SuppressWarnings("restriction") //$NON-NLS-1$
public abstract class AbstractCreator {

	protected IType subject;
	protected Options options;

	protected AbstractCreator(IType subject, Options options) {
		this.subject = subject;
		this.options = options;
	}

	public abstract Change create() throws CoreException;

	protected String formatSource(CompilationUnit astRoot) throws CoreException {
		Document document = new Document(""); //$NON-NLS-1$
		// Renders the unit into an empty document using the subject project's options, including
		// inherited workspace settings. A failure while applying the edit becomes a CoreException
		// that carries the original message.
		TextEdit edit = astRoot.rewrite(document, subject.getJavaProject()
				.getOptions(true));
		try {
			edit.apply(document);
		} catch (Exception e) {
			throw new CoreException(new Status(IStatus.ERROR,
					"org.alvinex.irop", //$NON-NLS-1$
					"An error occured while attempting to create a new compilation unit. Reason: " //$NON-NLS-1$
							+ e.getMessage()));
		}

		return ASTUtil.format(document.get());
	}

	@SuppressWarnings("unchecked")
	protected void copyImports(CompilationUnit source, CompilationUnit target) {
		// Each import is cloned into the target's AST and appended in source order, with no check
		// for duplicates.
		for (Object o : source.imports()) {
			target.imports().add(
					ASTNode.copySubtree(target.getAST(),
							(ImportDeclaration) o));
		}
	}

}
