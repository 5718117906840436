/*
 * Rewrites a role class in two steps. processAffectedType swaps the declared superclass for the
 * subject package's role while keeping that superclass's type arguments. Each method declaration
 * is widened to public when it is package-private or protected and its signature matches a
 * collected method. Traversal then continues through ROPVisitor's rules.
 */
package org.alvinex.irop.rop.visitors.modify;

import java.util.Collection;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.alvinex.irop.common.configuration.Options;
import org.alvinex.irop.common.util.info.FieldInfo;
import org.alvinex.irop.common.util.info.MethodInfo;

/**
 * Makes the affected type extend the role of the subject package and widens the
 * visibility of its methods.
 */
public class RolesVisitor extends ROPVisitor {

	public RolesVisitor(ITypeBinding affectedType, Collection<FieldInfo> fields,
			Collection<MethodInfo> methods, Options options, ITypeBinding subjectBinding,
			Collection<IType> superclasses) {

		super(affectedType, fields, methods, options, subjectBinding, superclasses);
	}

	@Override
	protected void processAffectedType(TypeDeclaration node) {
		AST ast = node.getAST();
		Type superclassType = ast.newSimpleType(
				ast.newName(options.getNames().qualifyBySubjectPackage(options.getNames().getRole())));
		// Precondition: the declaration has an extends clause, since its superclass type is read
		// directly. For extends Base<K, V>, the result is extends Role<K, V> with fresh copies of
		// K and V.
		if (node.getSuperclassType().isParameterizedType()) {
			superclassType = ast.newParameterizedType(superclassType);
			for (Object o : ((ParameterizedType) node.getSuperclassType()).typeArguments())
				if (o instanceof Type)
					((ParameterizedType) superclassType).typeArguments().add(
							ASTNode.copySubtree(ast, (Type) o));
		}
		node.setSuperclassType(superclassType);
	}

	@Override
	public boolean visit(MethodDeclaration node) {
		// The returned flag is ignored. Widening happens before super.visit, so the method's
		// children are visited after its modifiers change.
		augmentMethodVisibility(node);
		return super.visit(node);
	}
}
