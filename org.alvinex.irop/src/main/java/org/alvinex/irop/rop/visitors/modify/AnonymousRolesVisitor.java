package org.alvinex.irop.rop.visitors.modify;

import java.util.Collection;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.Type;
import org.alvinex.irop.common.configuration.Options;
import org.alvinex.irop.common.util.info.FieldInfo;
import org.alvinex.irop.common.util.info.MethodInfo;

/**
 * Changes the type instantiated by an anonymous class declaration to the role
 * of the subject package.
 */
public class AnonymousRolesVisitor extends ROPVisitor {

	public AnonymousRolesVisitor(
			ITypeBinding affectedType,
			Collection<FieldInfo> fields,
			Collection<MethodInfo> methods,
			Options options, ITypeBinding subjectBinding, Collection<IType> superclasses) {

		super(affectedType, fields, methods, options, subjectBinding, superclasses);
	}

	@Override
	protected void processAffectedType(AnonymousClassDeclaration node) {
		AST ast = node.getAST();
		// An anonymous class declaration's parent is assumed to be a ClassInstanceCreation; any
		// other parent fails this cast.
		ClassInstanceCreation parent = (ClassInstanceCreation) node.getParent();
		
		Type type = ast.newSimpleType(
				ast.newName(options.getNames().qualifyBySubjectPackage(options.getNames().getRole())));
		
		// The type arguments of the instantiated type are copied; those of the instance creation
		// itself stay where they are.
		if (parent.getType().isParameterizedType()) {
			type = ast.newParameterizedType(type);
			for (Object o : ((ParameterizedType) parent.getType()).typeArguments())
				if (o instanceof Type)
					((ParameterizedType) type).typeArguments().add(
							ASTNode.copySubtree(ast, (Type) o));
		}
		parent.setType(type);
	}
}
