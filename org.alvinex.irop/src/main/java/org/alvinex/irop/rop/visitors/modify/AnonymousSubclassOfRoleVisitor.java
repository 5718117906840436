package org.alvinex.irop.rop.visitors.modify;

import java.util.Collection;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.alvinex.irop.common.configuration.Options;
import org.alvinex.irop.common.util.info.FieldInfo;
import org.alvinex.irop.common.util.info.MethodInfo;

/**
 * Visitor for anonymous subclasses of a role.
 * 
 * The visitor base class' processAffectedType(..) is used unchanged.
 */
public class AnonymousSubclassOfRoleVisitor extends ROPVisitor {

	/**
	 * Inherits every transformation from ROPVisitor without changing the anonymous class itself.
	 */
	public AnonymousSubclassOfRoleVisitor(ITypeBinding affectedType,
			Collection<FieldInfo> fields, Collection<MethodInfo> methods,
			Options options, ITypeBinding subjectBinding, Collection<IType> superclasses) {
		super(affectedType, fields, methods, options, subjectBinding, superclasses);
	}
}
