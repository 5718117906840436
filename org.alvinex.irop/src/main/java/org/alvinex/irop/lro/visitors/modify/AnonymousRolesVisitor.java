/*
 * Rewrites an anonymous subclass of the subject so that it instantiates the role class instead,
 * keeping the anonymous body and any type arguments; all other visiting is inherited from
 * SelfEncapsulateFieldAccessVisitor.
 */
package org.alvinex.irop.lro.visitors.modify;

import java.util.Collection;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.Type;
import org.alvinex.irop.common.configuration.Options;
import org.alvinex.irop.common.util.info.FieldInfo;
import org.alvinex.irop.common.visitors.modify.SelfEncapsulateFieldAccessVisitor;

public class AnonymousRolesVisitor extends SelfEncapsulateFieldAccessVisitor {

	public AnonymousRolesVisitor(ITypeBinding affectedType, Collection<FieldInfo> fields, Options options) {
		super(affectedType, fields, options);
	}

	@Override
	protected void processAffectedType(AnonymousClassDeclaration node) {
		AST ast = node.getAST();
		// The cast expects the anonymous body to belong to an instance creation such as new
		// Box<String>() { ... }.
		ClassInstanceCreation parent = (ClassInstanceCreation) node.getParent();
		// The role name is qualified with the subject's package, so the enclosing file needs no
		// import for it.
		Type type = ast.newSimpleType(ast.newName(options.getNames().qualifyBySubjectPackage(options.getNames().getRole())));
		if (parent.getType() instanceof ParameterizedType) {
			ParameterizedType parentType = (ParameterizedType) parent.getType();
			type = ast.newParameterizedType(type);
			// Deep-copies the arguments because the old type node is dropped. A diamond new
			// Box<>() gives a parameterized type with no arguments, so the diamond is kept.
			for (Object obj : parentType.typeArguments()) {
				if (obj instanceof Type)
					((ParameterizedType)type).typeArguments().add(ASTNode.copySubtree(ast, (Type)obj));
			}
		}
		parent.setType(type);
	}
	
}
