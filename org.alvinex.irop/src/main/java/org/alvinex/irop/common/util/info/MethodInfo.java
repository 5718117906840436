package org.alvinex.irop.common.util.info;

import java.util.Collection;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;

/**
 * Holds a method binding, its declaration node and whether it comes from a superclass.
 */
public class MethodInfo {

	private IMethodBinding binding;
	private MethodDeclaration source;
	private boolean fromSuperclass;

	/**
	 * Returns null for a non-method binding or when there is no match.
	 */
	public static MethodInfo findInfo(Collection<MethodInfo> methods, IBinding binding) {
		if (binding instanceof IMethodBinding) {
			for (MethodInfo method : methods) {
				// Compares against the method declaration, so a binding from a parameterized use
				// still finds the method declared in the generic type.
				if (method.getBinding().isEqualTo(((IMethodBinding) binding).getMethodDeclaration())) {
					return method;
				}
			}
		}
		return null;
	}

	public MethodInfo(IMethodBinding binding, MethodDeclaration source, boolean fromSuperclass) {
		this.binding = binding;
		this.source = source;
		this.fromSuperclass = fromSuperclass;
	}

	public boolean isConstructor() {
		return this.binding.isConstructor();
	}

	public IMethodBinding getBinding() {
		return this.binding;
	}

	public String getName() {
		return this.binding.getName();
	}

	public boolean isFromSuperclass() {
		return this.fromSuperclass;
	}

	/**
	 * Returns a deep copy owned by the given AST, since nodes cannot be inserted into a different
	 * AST; the stored declaration is left untouched.
	 */
	public MethodDeclaration getSource(AST ast) {
		return (MethodDeclaration) ASTNode.copySubtree(ast, this.source);
	}
	
	/**
	 * Returns the stored node itself, so any change made to it also changes what getSource copies.
	 */
	public MethodDeclaration getOriginalSource() {
		return source;
	}

	@Override
	public String toString() {
		return this.source.toString();
	}
}
