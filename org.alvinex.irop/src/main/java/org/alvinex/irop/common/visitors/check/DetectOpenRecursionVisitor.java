package org.alvinex.irop.common.visitors.check;

import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.alvinex.irop.common.preconditions.Precondition;
import org.alvinex.irop.common.preconditions.Preconditions;

/**
 * A visitor which detects calls to non-static methods on {@code this} inside
 * the constructors of the affected type.
 * 
 */
public class DetectOpenRecursionVisitor extends CheckVisitor {

	public DetectOpenRecursionVisitor(Preconditions preconditions,
			ITypeBinding affectedType) {
		super(preconditions, affectedType);
	}

	/**
	 * A null receiver or an explicit this means the call is dispatched on the object under
	 * construction. Only non-static targets count, since static calls cannot be overridden.
	 */
	@Override
	public boolean visit(MethodInvocation node) {
		Expression receiver = node.getExpression();
		if (receiver == null || receiver instanceof ThisExpression) {
			IMethodBinding binding = node.resolveMethodBinding();
			// Unresolved bindings are skipped, so calls that fail to resolve are not reported.
			if (binding != null && !Flags.isStatic(binding.getModifiers()))
				preconditions.add(
						Precondition.Code.PC_OPEN_RECURSION_IN_SUPERCLASS_CONSTRUCTOR,
						affectedType.getQualifiedName() + ", method called: "
								+ node.getName());
		}
		return true;
	}

	/**
	 * Returning false for ordinary methods keeps their invocations from being reported; only
	 * constructor bodies are traversed.
	 */
	@Override
	public boolean visit(MethodDeclaration node) {
		// the visitor is only interested in constructors, methods do not
		// interfere
		return node.isConstructor();
	}

	/**
	 * Nested or sibling types are not descended into unless they are the affected type itself.
	 */
	@Override
	public boolean visit(TypeDeclaration node) {
		// traverse only the affected type
		return affectedType.isEqualTo(node.resolveBinding());
	}

}
