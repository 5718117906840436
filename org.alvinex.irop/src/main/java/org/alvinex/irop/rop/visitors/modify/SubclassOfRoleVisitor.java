/*
 * Handles classes that already extend a role. Method visibility widening and ROPVisitor's
 * rewriting come unchanged from RolesVisitor. The empty processAffectedType keeps the existing
 * extends clause instead of replacing it with the role again.
 */
package org.alvinex.irop.rop.visitors.modify;

import java.util.Collection;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.alvinex.irop.common.configuration.Options;
import org.alvinex.irop.common.util.info.FieldInfo;
import org.alvinex.irop.common.util.info.MethodInfo;

public class SubclassOfRoleVisitor extends RolesVisitor {

	public SubclassOfRoleVisitor(
			ITypeBinding affectedType,
			Collection<FieldInfo> fields,
			Collection<MethodInfo> methods,
			Options options, ITypeBinding subjectBinding, Collection<IType> superclasses) {
		super(affectedType, fields, methods, options, subjectBinding, superclasses);
	}

	@Override
	protected void processAffectedType(TypeDeclaration node) {
	}
}
