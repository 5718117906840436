/*
 * Prepares a superclass of the subject for the rewrite. The class gains a superinterface whose
 * name is the superclass prefix followed by the class's own name; when the class is generic, the
 * interface is parameterized with the class's own type parameters. The class also gets concrete
 * getters, and setters for non-final fields, for each superclass field declared in it. Its
 * non-static, non-private methods, apart from constructors, are made public.
 */
package org.alvinex.irop.rop.visitors.modify;

import java.util.Collection;

import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeParameter;
import org.alvinex.irop.common.configuration.Options;
import org.alvinex.irop.common.util.info.FieldInfo;
import org.alvinex.irop.common.util.info.MethodInfo;
import org.alvinex.irop.common.util.manipulation.ASTUtil;
import org.alvinex.irop.common.util.manipulation.AccessorBuilderUtil;

/**
 * This visitor changes the implementation of the superclass.
 *
 */
public class SuperclassVisitor extends ROPVisitor {
	public SuperclassVisitor(final ITypeBinding affectedType, final Collection<FieldInfo> fields,
		final Collection<MethodInfo> methods, final Options options, final ITypeBinding subjectBinding,
		final Collection<IType> superclasses) {
		super(affectedType, fields, methods, options, subjectBinding, superclasses);
	}
	
	@Override
	protected void processAffectedType(final TypeDeclaration node) {
		final AST ast = node.getAST();
		
		Type superInterfaceType = ast.newSimpleType(ast.newName(options.getNames().getPrefixSuperclass() +
			node.getName().getIdentifier()));
		// A class Box<K, V> gets the superinterface prefix plus Box<K, V>, with each type
		// parameter name copied as a simple type argument.
		if (node.typeParameters().size() > 0) {
			final ParameterizedType t = ast.newParameterizedType(superInterfaceType);
			for (final Object o : node.typeParameters()) {
				t.typeArguments().add(
					ast.newSimpleType((SimpleName) ASTNode.copySubtree(ast, ((TypeParameter) o).getName())));
			}
			superInterfaceType = t;
		}
		node.superInterfaceTypes().add(superInterfaceType);
		
		// add accessors for fields from superclasses
		for (final FieldInfo field : fields) {
			// Only fields whose declaring class is this very class are handled, so each field's
			// accessors are generated once, in the class that owns it.
			if (field.isFromSuperclass() && field.getBinding().getDeclaringClass().isEqualTo(node.resolveBinding())) {
				node.bodyDeclarations().add(
					AccessorBuilderUtil.createGetter(node.getAST(), field.getOriginalType(), field.getName(),
						options.getNames().getPrefixGetter(), field.getGetterVisibility()));
				
				// Final fields get only a getter, since a setter could not assign them.
				if (!Flags.isFinal(field.getBinding().getModifiers())) {
					node.bodyDeclarations().add(
						AccessorBuilderUtil.createSetter(node.getAST(), field.getOriginalType(), field.getName(),
							options.getNames().getPrefixSetter(), field.getSetterVisibility()));
				}
			}
		}
	}
	
	@Override
	public boolean visit(final MethodDeclaration node) {
		// A class method that implements an interface method must be public, so every inheritable,
		// non-constructor instance method is widened.
		if (!Flags.isStatic(node.getModifiers()) && !Flags.isPrivate(node.getModifiers()) && !node.isConstructor()) {
			ASTUtil.makePublic(node);
		}
		return super.visit(node);
	}
}
