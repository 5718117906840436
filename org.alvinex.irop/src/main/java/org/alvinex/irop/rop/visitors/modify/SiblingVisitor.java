package org.alvinex.irop.rop.visitors.modify;

import java.util.Collection;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.alvinex.irop.common.configuration.Options;
import org.alvinex.irop.common.util.info.FieldInfo;
import org.alvinex.irop.common.util.info.MethodInfo;

/**
 * Visitor for sibling role classes. It leaves the type itself unchanged and only
 * widens the visibility of its methods.
 */
public class SiblingVisitor extends ROPVisitor {

	public SiblingVisitor(ITypeBinding affectedType, Collection<FieldInfo> fields,
			Collection<MethodInfo> methods, Options options, ITypeBinding subjectBinding,
			Collection<IType> superclasses) {

		super(affectedType, fields, methods, options, subjectBinding, superclasses);
	}

	/**
	 * Siblings keep their own superclass; only the method widening below is applied.
	 */
	@Override
	protected void processAffectedType(TypeDeclaration node) {
		//Don't actually change anything.
	}

	@Override
	public boolean visit(MethodDeclaration node) {
		// Methods matching the collected signatures are widened so siblings can still implement
		// the public role methods.
		augmentMethodVisibility(node);
		return super.visit(node);
	}
}
