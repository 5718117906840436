package org.alvinex.irop.rop.visitors.modify;

import java.util.Collection;
import java.util.LinkedList;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.internal.corext.dom.Bindings;
import org.alvinex.irop.common.configuration.Options;
import org.alvinex.irop.common.util.info.FieldInfo;
import org.alvinex.irop.common.util.info.MethodInfo;
import org.alvinex.irop.common.util.manipulation.ASTUtil;
import org.alvinex.irop.common.visitors.modify.SelfEncapsulateFieldAccessVisitor;

/**
 * This base class contains ROP functionality.
 */
public class ROPVisitor extends SelfEncapsulateFieldAccessVisitor {
	protected Collection<MethodInfo> methods;
	protected ITypeBinding subjectBinding;
	/**
	 * Bindings are resolved once, when the visitor is built, and compared by erasure in
	 * visit(SimpleType).
	 */
	private Collection<ITypeBinding> superclassBindings;

	public ROPVisitor(ITypeBinding affectedType, Collection<FieldInfo> fields,
			Collection<MethodInfo> methods, Options options, ITypeBinding subjectBinding,
			Collection<IType> superclasses) {

		super(affectedType, fields, options);
		this.methods = methods;
		this.subjectBinding = subjectBinding;
		
		this.superclassBindings = new LinkedList<ITypeBinding>();
		for (IType superclass : superclasses)
			superclassBindings.add(
					ASTUtil.resolveTypeBinding(superclass.getCompilationUnit(), superclass));
	}

	/**
	 * Replaces instantiations of the subject by instantiations of the null role.
	 */
	@Override
	public boolean visit(ClassInstanceCreation node) {
		ITypeBinding binding = node.resolveTypeBinding();
		// Comparing the erasure also catches parameterized instantiations such as new
		// Subject<String>().
		if (binding != null && subjectBinding.isEqualTo(binding.getErasure())) {
			AST ast = node.getAST();
			Type originalType = node.getType();

			//Replace the old type with the null role, qualified by the subject package if there is one.
			Type type = ast.newSimpleType(ast.newName(options.getNames().qualifyBySubjectPackage(options.getNames().getNullRole())));
			if (node.getType().isParameterizedType()) {
				type = node.getAST().newParameterizedType(type);
				for (Object o : ((ParameterizedType) node.getType()).typeArguments())
					((ParameterizedType) type).typeArguments().add(
							ASTNode.copySubtree(node.getAST(), (Type) o));
			}
			node.setType(type);
			
			//Add a cast to the old type where the instance is passed as a method argument.
			if (node.getParent() instanceof MethodInvocation &&
					node != ((MethodInvocation) node.getParent()).getExpression()) {
				
				//Traverse the subtree (except for the type, which has already been replaced).
				if (node.getExpression() != null)
					node.getExpression().accept(this);
				for (Object o : node.typeArguments())
					((Type) o).accept(this);
				for (Object o : node.arguments())
					((Expression) o).accept(this);

				//Create the cast expression, place it into parentheses and replace the original
				//instance creation node by it.
				ParenthesizedExpression parenthesis = ast.newParenthesizedExpression();
				CastExpression typeCast = ast.newCastExpression();
				// The original type is kept, so the argument still has the static type expected by
				// the called method's parameter.
				typeCast.setType((Type) ASTNode.copySubtree(ast, originalType));
				// The copy is taken after the children have been visited, so it already carries
				// their rewrites.
				typeCast.setExpression((Expression) ASTNode.copySubtree(ast, node));
				
				parenthesis.setExpression(typeCast);
				ASTUtil.replace(node, parenthesis);
			}
		}
		// The super call still runs after the replacement.
		return super.visit(node);
	}

	/**
	 * Makes a method that is neither a constructor nor private nor public public if its
	 * signature matches one of the collected methods. Returns whether the method was changed.
	 */
	protected boolean augmentMethodVisibility(MethodDeclaration node) {
		// Private methods and constructors are never widened; methods that are already public have
		// nothing to gain.
		if (!node.isConstructor() &&
				ASTUtil.getVisibility(node.getModifiers()) !=
				Modifier.ModifierKeyword.PRIVATE_KEYWORD &&
				ASTUtil.getVisibility(node.getModifiers()) !=
				Modifier.ModifierKeyword.PUBLIC_KEYWORD) {
			
			IMethodBinding binding = node.resolveBinding();
			if (binding != null)
				for (MethodInfo method : methods)
					if (Bindings.isSubsignature(binding, method.getBinding())) {
						ASTUtil.makePublic(node);
						return true;
					}
		}
		return false;
	}

	@Override
	public boolean visit(SimpleType node) {
		ITypeBinding binding = node.resolveBinding();
		
		ASTNode parent = node.getParent();
		// For a parameterized type, the check looks at the parameterized node's parent so that
		// Base<T> in an extends clause is also left alone.
		if ((parent instanceof ParameterizedType) &&
				((ParameterizedType) parent).getType() == node)
			parent = parent.getParent();
		
		if (binding != null && !binding.isTypeVariable() &&
		   
			//Must not change the name within the declaration nor within class instance creation.
			!(parent instanceof TypeDeclaration) &&
			!(parent instanceof ClassInstanceCreation))
			
			//If this is a superclass type, then replace the type by its prefixed equivalent.
			for (ITypeBinding superclass : superclassBindings)
				if (binding.getErasure().isEqualTo(superclass.getErasure())) {
					AST ast = node.getAST();
					// Type arguments of the old reference are not carried over into the
					// replacement.
					ASTUtil.replace(node,
							ast.newSimpleType(
									ast.newName(options.getNames().qualifySuperclassInterface(superclass))));
					// Stops at the first superclass that matches.
					break;
				}

		return super.visit(node);
	}
}
