/*
 * Generates the role class for a subject: a public abstract subclass, named by the configured role
 * name, that extends the subject type and carries over the subject's type parameters and imports.
 * createTypeDeclaration builds that declaration. processMethod adds one constructor for each
 * eligible subject constructor, and each added constructor only forwards its parameters to the
 * matching super constructor. processField adds nothing, so the role class declares no fields of
 * its own. The overrides work on the ast, primaryType, subjectTD, subjectBinding and root
 * inherited from IROPCreator.
 */
package org.alvinex.irop.lro.creators;

import java.util.Collection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeParameter;
import org.alvinex.irop.common.configuration.Options;
import org.alvinex.irop.common.creators.IROPCreator;
import org.alvinex.irop.common.util.info.FieldInfo;
import org.alvinex.irop.common.util.info.MethodInfo;
import org.alvinex.irop.common.util.manipulation.ASTUtil;

public class RoleCreator extends IROPCreator {

	public RoleCreator(IType subject, ITypeBinding subjectBinding, ICompilationUnit subjectICU, CompilationUnit subjectCU, TypeDeclaration subjectTD, Options options, Collection<FieldInfo> fields, Collection<MethodInfo> methods) throws CoreException {
		super(subject, subjectBinding, subjectICU, subjectCU, subjectTD, options, fields, methods);
	}

	@Override
	protected String getName() {
		return options.getNames().getRole();
	}

	@Override
	protected void processField(FieldInfo info) {
		// NO FIELDS
	}

	@Override
	protected void processMethod(MethodInfo info) throws CoreException {
		// ONLY CONSTRUCTORS
		if (!info.isConstructor() || info.isFromSuperclass() || Flags.isPrivate(info.getBinding().getModifiers())) return;
		
		// Reuses the constructor declaration from info but renames it to the role name, because a
		// constructor must match its class name; its body is replaced below.
		MethodDeclaration constructor = info.getSource(ast);
		constructor.setName(ast.newSimpleName(options.getNames().getRole()));
		Block body = ast.newBlock();
		SuperConstructorInvocation call = ast.newSuperConstructorInvocation();		
		// Passes each parameter on by name, in declaration order. A constructor (String a, int b)
		// gets the body super(a, b), and one without parameters gets super().
		for (Object obj : constructor.parameters()) {
			if (obj instanceof SingleVariableDeclaration) {
				SingleVariableDeclaration param = (SingleVariableDeclaration) obj;
				call.arguments().add(ast.newSimpleName(param.getName().getIdentifier()));					
			}
		}
		body.statements().add(call);
		constructor.setBody(body);
		primaryType.bodyDeclarations().add(constructor);
	}
	

	@Override
	protected TypeDeclaration createTypeDeclaration() throws CoreException {
		TypeDeclaration td = ast.newTypeDeclaration();
		td.setName(ast.newSimpleName(options.getNames().getRole()));
		// Copies the type parameters from the subject declaration so the role can hand them back
		// as arguments in its extends clause. For subject Box<T> the result is public abstract
		// class R<T> extends Box<T>, where R is the configured role name.
		for (Object obj : subjectTD.typeParameters()) {
			td.typeParameters().add(copy((TypeParameter) obj));
		}
		td.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));
		td.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.ABSTRACT_KEYWORD));
		Type superclassType = ASTUtil.buildResolvedQualifiedType(subjectBinding, subjectBinding, ast);
		// The type arguments are the subject's own type variables, which match the role's copied
		// parameters by name.
		if (subjectBinding.isGenericType()) {
			superclassType = ast.newParameterizedType(superclassType);
			for (ITypeBinding parameter : subjectBinding.getTypeParameters()) {
				((ParameterizedType)superclassType).typeArguments().add(ASTUtil.buildResolvedQualifiedType(subjectBinding, parameter, ast));
			}
		}
		td.setSuperclassType(superclassType);
		return td;
	}

	@Override
	protected void addImports() {
		// The role extends and names the subject's types, so it takes over all of the subject's
		// imports.
		copyImports(subjectCU, root);
	}

}
