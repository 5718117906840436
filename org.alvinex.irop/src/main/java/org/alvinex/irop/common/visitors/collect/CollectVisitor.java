package org.alvinex.irop.common.visitors.collect;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ITypeBinding;

/**
 *
 * Collects required information
 */
public abstract class CollectVisitor extends ASTVisitor {
	/**
	 * Subclasses compare declaring classes against this binding with isEqualTo, so it must be a
	 * resolved binding before visiting.
	 */
	protected ITypeBinding affectedType; //Type to check

	/**
	 * Constructor
	 * @param affectedType type to check
	 */
	public CollectVisitor(ITypeBinding affectedType) {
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
	}
}
