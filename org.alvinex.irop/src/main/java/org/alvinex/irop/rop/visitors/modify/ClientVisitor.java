/*
 * Applies only the rewriting inherited from ROPVisitor to a client type. Creations of the subject
 * become the null role, superclass type references become their interfaces, and field accesses are
 * changed by the self-encapsulating base. The affected type declaration itself stays as it is.
 */
package org.alvinex.irop.rop.visitors.modify;

import java.util.Collection;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.alvinex.irop.common.configuration.Options;
import org.alvinex.irop.common.util.info.FieldInfo;
import org.alvinex.irop.common.util.info.MethodInfo;

public class ClientVisitor extends ROPVisitor {

	public ClientVisitor(ITypeBinding affectedType, Collection<FieldInfo> fields,
			Collection<MethodInfo> methods, Options options, ITypeBinding subjectBinding,
			Collection<IType> superclasses) {

		super(affectedType, fields, methods, options, subjectBinding, superclasses);
	}

	//There's nothing to do here, all transformations are already handled in the base class.
	@Override
	protected void processAffectedType(TypeDeclaration node) { }
}
