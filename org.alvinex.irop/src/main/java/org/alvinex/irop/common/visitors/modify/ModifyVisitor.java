package org.alvinex.irop.common.visitors.modify;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 *
 * Modifies affected class
 */
public abstract class ModifyVisitor extends ASTVisitor {

	/**
	 * Set on entering the affected type and cleared when its declaration ends, so nested types
	 * inside it are also treated as inside.
	 */
	protected boolean inAffectedType = false;
	protected ITypeBinding affectedType;

	/**
	 * Constructor
	 */
	public ModifyVisitor() {
		super();
	}

	/**
	 * Constructor
	 * @param affectedType type to modify
	 */
	public ModifyVisitor(ITypeBinding affectedType) {
		this();
		this.affectedType = affectedType;
	}

	/**
	 * Set affected type.
	 *
	 * @param affectedType the affected type
	 * @category getter/setter
	 */
	public void setAffectedType(ITypeBinding affectedType) {
		this.affectedType = affectedType;
		inAffectedType = false;
	}

	@Override
	public void endVisit(TypeDeclaration node) {
		// The hook runs after the whole subtree has been walked, so subclasses see all changes
		// already applied.
		if(inAffectedType && node.resolveBinding().isEqualTo(affectedType)) {
			processAffectedType(node);
			inAffectedType = false;
		}
	}

	@Override
	public boolean visit(TypeDeclaration node) {
		// Once inside, nested declarations do not reset the flag.
		if(!inAffectedType)
			inAffectedType = node.resolveBinding().isEqualTo(affectedType);
		return super.visit(node);
	}

	@Override
	public void endVisit(AnonymousClassDeclaration node) {
		// Anonymous classes may have no binding, so null is checked before comparing.
		if(inAffectedType &&
				node.resolveBinding() != null &&
				node.resolveBinding().isEqualTo(affectedType)) {
			processAffectedType(node);
			inAffectedType = false;
		}
	}

	@Override
	public boolean visit(AnonymousClassDeclaration node) {
		if(!inAffectedType)
			inAffectedType = (node.resolveBinding() != null) && node.resolveBinding().isEqualTo(affectedType);
		return super.visit(node);
	}
	/**
	 * Hook method to process a discovered and completed-walked type declaration
	 * @param node the type declaration to process
	 */
	protected void processAffectedType(TypeDeclaration node) {}
	
	protected void processAffectedType(AnonymousClassDeclaration node) {}
}
