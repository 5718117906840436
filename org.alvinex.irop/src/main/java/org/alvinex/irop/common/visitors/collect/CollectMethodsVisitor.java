package org.alvinex.irop.common.visitors.collect;

import java.util.Collection;

import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.alvinex.irop.common.util.info.MethodInfo;

/**
 *
 * Collects the non-static methods declared in the given class
 *
 */
public class CollectMethodsVisitor extends CollectVisitor {
	private boolean flagSuperclass = false;
	private Collection<MethodInfo> methods; //List of methods to return to the collector

	/**
	 * Constructor
	 * @param affectedType type to check
	 * @param methods list to return to the collector
	 */
	public CollectMethodsVisitor(ITypeBinding affectedType, Collection<MethodInfo> methods) {
		super(affectedType);
		this.methods = methods;
	}

	@Override
	public boolean visit(MethodDeclaration node) {
		// Skips methods of other types, static methods, and private methods when collecting from a
		// superclass, since those are not reachable from the subclass.
		if (!node.resolveBinding().getDeclaringClass().isEqualTo(affectedType)
				|| Flags.isStatic(node.getModifiers())
				|| (flagSuperclass && Flags.isPrivate(node.getModifiers())))
			return false;
		//Add method to the list
		methods.add(new MethodInfo(node.resolveBinding(), node, flagSuperclass));
		// Returning false stops descent into the body, so local and anonymous class methods are
		// never reached.
		return false;
	}

	public void setFlagSuperclass(boolean flagSuperclass) {
		this.flagSuperclass = flagSuperclass;
	}
}
