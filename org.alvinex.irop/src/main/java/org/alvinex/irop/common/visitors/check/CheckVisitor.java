package org.alvinex.irop.common.visitors.check;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.alvinex.irop.common.preconditions.Preconditions;

/**
 * Abstract base class which is very common and because of that useful and
 * efficient for visitors.
 * 
 */
public abstract class CheckVisitor extends ASTVisitor {

	/**
	 * Detected precondition violations are added here.
	 */
	protected Preconditions preconditions;
	/**
	 * The type the visitor is checking.
	 */
	protected ITypeBinding affectedType;

	/**
	 * Sets the {@link #preconditions} and the {@link #affectedType}.
	 */
	public CheckVisitor(Preconditions preconditions, ITypeBinding affectedType) {
		// affectedType may be left null by the single-argument constructor; subclasses that read
		// it then depend on setAffectedType being called first.
		this.preconditions = preconditions;
		this.affectedType = affectedType;
	}

	/**
	 * Sets the {@link #preconditions}.
	 */
	public CheckVisitor(Preconditions preconditions) {
		this.preconditions = preconditions;
	}

	/**
	 * Sets a new affected type.
	 * 
	 * @param newType
	 *            the new type which is affected by the visitor
	 */
	public void setAffectedType(ITypeBinding newType) {
		this.affectedType = newType;
	}

}
