/*
 * Rewrites a named subclass of the subject so it extends the role class instead. It keeps the type
 * arguments of the old extends clause and imports the role when the subclass lives in another
 * package. After that it runs the inherited processing.
 */
package org.alvinex.irop.lro.visitors.modify;

import java.util.Collection;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.alvinex.irop.common.configuration.Options;
import org.alvinex.irop.common.util.info.FieldInfo;
import org.alvinex.irop.common.util.manipulation.ASTUtil;
import org.alvinex.irop.common.visitors.modify.SelfEncapsulateFieldAccessVisitor;

public class RolesVisitor extends SelfEncapsulateFieldAccessVisitor {

	private ITypeBinding subjectBinding;

	public RolesVisitor(ITypeBinding affectedType,	Collection<FieldInfo> fields, Options options, ITypeBinding subjectBinding) {
		super(affectedType, fields, options);
		this.subjectBinding = subjectBinding;
	}

	@Override
	protected void processAffectedType(TypeDeclaration node) {
		AST ast = node.getAST();
		Type superclassType = ast.newSimpleType(ast.newName(options.getNames().getRole()));
		// Expects an explicit superclass, since getSuperclassType is dereferenced here. For
		// example, class A extends Box<String> becomes class A extends R<String>, with R being the
		// role name.
		if (node.getSuperclassType().isParameterizedType()) {
			superclassType = ast.newParameterizedType(superclassType);
			// Deep-copies the arguments because the old superclass node is replaced and its
			// children cannot be moved while still attached.
			for (Object obj : ((ParameterizedType)node.getSuperclassType()).typeArguments()) {
				if (obj instanceof Type)
					((ParameterizedType)superclassType).typeArguments().add(ASTNode.copySubtree(ast, (Type)obj));
			}
		}
		node.setSuperclassType(superclassType);
		
		// The new superclass is written as a simple name. Only a subclass outside the subject's
		// package therefore needs an import of the qualified role name, and a subclass in the same
		// package gets none.
		if (!subjectBinding.getPackage().isEqualTo(affectedType.getPackage())) {
			CompilationUnit cu = ASTUtil.getParent(node, CompilationUnit.class);
			ImportDeclaration id = node.getAST().newImportDeclaration();
			id.setName(node.getAST().newName(options.getNames().qualifyBySubjectPackage(options.getNames().getRole())));
			cu.imports().add(id);
		}

		super.processAffectedType(node);
	}

}
