/*
 * Rewrites a subject class into an interface. The constructor passes the subject binding both as
 * the affected type and as the subject binding, so processAffectedType acts on the subject's own
 * declaration: it replaces the extends clause with a superinterface, marks the type an interface,
 * and adds accessor and role-management signatures. The visit methods handle members: instance
 * fields declared in the subject are removed, non-private instance methods become bodiless
 * signatures, and private instance methods and constructors are deleted. Static members are left
 * unchanged. The compilation-unit visit adds the ROP imports before any member is visited.
 */
package org.alvinex.irop.rop.visitors.modify;

import java.util.Collection;

import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier.ModifierKeyword;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeParameter;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.alvinex.irop.common.configuration.Options;
import org.alvinex.irop.common.util.info.FieldInfo;
import org.alvinex.irop.common.util.info.MethodInfo;
import org.alvinex.irop.common.util.manipulation.ASTUtil;
import org.alvinex.irop.common.util.manipulation.AccessorBuilderUtil;

/**
 * This visitor changes the implementation of the subject.
 *
 */
public class SubjectVisitor extends ROPVisitor {
	public SubjectVisitor(final Collection<FieldInfo> fields, final Collection<MethodInfo> methods, final Options options,
		final ITypeBinding subjectBinding, final Collection<IType> superclasses) {
		// The subject binding is passed twice, as the affected type and as the subject, because
		// here the type being rewritten is the subject itself.
		super(subjectBinding, fields, methods, options, subjectBinding, superclasses);
	}
	
	@Override
	public boolean visit(final CompilationUnit node) {
		// Imports are added at the compilation-unit level, which is visited before any type or
		// member in it.
		ASTUtil.addROPImports(node, options);
		return super.visit(node);
	}
	
	@Override
	public boolean visit(final FieldDeclaration node) {
		// Only the first fragment is checked, because every fragment of one declaration shares the
		// same declaring class; static fields stay so they can remain as interface constants.
		if (((VariableDeclarationFragment) node.fragments().get(0)).resolveBinding().getDeclaringClass().isEqualTo(
			subjectBinding) && !Flags.isStatic(node.getModifiers())) {
			// Deleting the declaration removes all of its fragments, so int a, b; disappears as a
			// whole.
			node.delete();
		}
		return super.visit(node);
	}
	
	@Override
	public boolean visit(final MethodDeclaration node) {
		// The parent visit runs first, before the node may be replaced or deleted below; its
		// result is returned only for methods this visitor leaves in place.
		final boolean result = super.visit(node);
		if (node.resolveBinding().getDeclaringClass().isEqualTo(subjectBinding) &&
			!Flags.isStatic(node.getModifiers())) {
			// Abstract methods and bodiless declarations have nothing to traverse, so only real
			// bodies are visited.
			if (!Flags.isAbstract(node.getModifiers()) && node.getBody() != null) {
				// The body is visited with this visitor before the declaration is replaced or
				// deleted.
				node.getBody().accept(this);
			}
			// Constructors and private methods cannot appear as interface members, so they take
			// the delete branch instead.
			if (!Flags.isPrivate(node.getModifiers()) && !node.isConstructor()) {
				final AST ast = node.getAST();
				final MethodDeclaration signature = ast.newMethodDeclaration();
				signature.setName(ast.newSimpleName(node.getName().getIdentifier()));
				// Each part is copied with copySubtree because a node that already has a parent
				// cannot be attached to a second one.
				signature.setReturnType2((Type) ASTNode.copySubtree(ast, node.getReturnType2()));
				for (final Object o : node.parameters()) {
					signature.parameters().add(ASTNode.copySubtree(ast, (SingleVariableDeclaration) o));
				}
				for (final Object o : node.typeParameters()) {
					signature.typeParameters().add(ASTNode.copySubtree(ast, (TypeParameter) o));
				}
				for (final Object o : node.thrownExceptions()) {
					signature.thrownExceptions().add(ASTNode.copySubtree(ast, (Name) o));
				}
				
				// A null body makes the copy a signature ending in a semicolon; with no modifiers
				// copied, it becomes implicitly public and abstract once the type is an interface.
				signature.setBody(null);
				ASTUtil.replace(node, signature);
				
				// Returning false stops the traversal from descending into a node that has just
				// left the tree.
				return false;
			} else {
				node.delete();
				return false;
			}
		}
		return result;
	}
	
	@Override
	protected void processAffectedType(final TypeDeclaration node) {
		final AST ast = node.getAST();
		
		// change class declaration and use interface instead
		final Type superclassType = node.getSuperclassType();
		final ITypeBinding superclassBinding = subjectBinding.getSuperclass();
		// A superinterface is added only when the subject has an explicit extends clause naming a
		// class other than java.lang.Object; otherwise only the superclass is cleared.
		if (superclassBinding != null && superclassType != null &&
			!"java.lang.Object".equals(superclassBinding.getQualifiedName())) {
			Type superInterfaceType = ast.newSimpleType(ast.newName(options.getNames().qualifySuperclassInterface(superclassBinding)));
			// Type arguments are carried over, so extends Base<String> yields the superclass
			// interface parameterized with String.
			if (superclassType.isParameterizedType()) {
				superInterfaceType = ast.newParameterizedType(superInterfaceType);
				for (final Object o : ((ParameterizedType) superclassType).typeArguments()) {
					// Resolvable arguments are rebuilt as types qualified from the subject's
					// context, while unresolved ones are copied exactly as written.
					final ITypeBinding binding = ((Type) o).resolveBinding();
					if (binding != null) {
						((ParameterizedType) superInterfaceType).typeArguments().add(
							ASTUtil.buildResolvedQualifiedType(subjectBinding, binding, ast));
					} else {
						((ParameterizedType) superInterfaceType).typeArguments()
							.add(ASTNode.copySubtree(ast, (Type) o));
					}
				}
			}
			node.superInterfaceTypes().add(superInterfaceType);
		}
		// The superclass type was read above, before this step clears it; reversing the order
		// would lose the extends clause before it is converted.
		node.setInterface(true);
		node.setSuperclassType(null);
		
		// add accessors for fields from this class
		for (final FieldInfo field : fields) {
			// Only fields of the subject itself get signatures here; SuperclassVisitor gives
			// fields declared in superclasses concrete accessors in their own classes.
			if (!field.isFromSuperclass()) {
				// Only public accessors are declared, because every interface member is public. The
				// visibility is combined with package visibility, as for the Role's accessors, since a
				// client in the subject's package may call them.
				if (ASTUtil.maxVisibility(field.getGetterVisibility(), null) == ModifierKeyword.PUBLIC_KEYWORD) {
					// The getter signature is named from the getter prefix and the field's binding
					// name, and it has no body.
					node.bodyDeclarations().add(
						AccessorBuilderUtil.createGetterSignature(node.getAST(), field.getType(),
							field.getBinding().getName(), options.getNames().getPrefixGetter(),
							ModifierKeyword.PUBLIC_KEYWORD));
				}
				// A setter signature needs the same public result as the getter, checked
				// separately so a field can get only one of the two.
				if (ASTUtil.maxVisibility(field.getSetterVisibility(), null) == ModifierKeyword.PUBLIC_KEYWORD &&
					(!field.isFromSuperclass() || !Flags.isFinal(field.getBinding().getModifiers()))) {
					node.bodyDeclarations().add(
						AccessorBuilderUtil.createSetterSignature(node.getAST(), field.getType(),
							field.getBinding().getName(), options.getNames().getPrefixSetter(),
							ModifierKeyword.PUBLIC_KEYWORD));
				}
			}
		}
		
		// The role-management signatures are appended after the accessors, so they end the
		// interface body.
		addROPSignatures(node.getAST(), node);
	}
	
	/**
	 * Builds the ROP method signatures as one source string and parses it into declarations; each
	 * generic signature has the form public <R extends S>, where R is the roles type name and S
	 * the role suffix from the options.
	 */
	private void addROPSignatures(final AST ast, final TypeDeclaration node) {
		final StringBuilder source = new StringBuilder();
		// These are the two addRole forms: one creates a role from its class and constructor
		// arguments, and the other attaches an existing role instance.
		source.append("public <");
		source.append(options.getNames().getRolesType());
		source.append(" extends ");
		source.append(options.getNames().getRoleSuffix());
		source.append("> ");
		source.append(options.getNames().getRolesType());
		source.append(" ");
		source.append(options.getNames().getAddRole());
		source.append("(Class<");
		source.append(options.getNames().getRolesType());
		source.append("> spec, Object... arguments) throws ");
		source.append(options.getNames().getCreationException());
		source.append(", ");
		source.append(options.getNames().getRoleAlreadyPresentException());
		source.append(";");
		
		source.append("public <");
		source.append(options.getNames().getRolesType());
		source.append(" extends ");
		source.append(options.getNames().getRoleSuffix());
		source.append("> void ");
		source.append(options.getNames().getAddRole());
		source.append("(");
		source.append(options.getNames().getRolesType());
		source.append(" role) throws ");
		source.append(options.getNames().getRoleAlreadyPresentException());
		source.append(";");
		
		// With multiple instances per role, getRole returns a collection of R; otherwise it
		// returns a single R.
		if (options.isMultipleInstancesPerRole()) {
			source.append("public <");
			source.append(options.getNames().getRolesType());
			source.append(" extends ");
			source.append(options.getNames().getRoleSuffix());
			source.append("> java.util.Collection<");
			source.append(options.getNames().getRolesType());
			source.append("> ");
			source.append(options.getNames().getGetRole());
			source.append("(Class<");
			source.append(options.getNames().getRolesType());
			source.append("> spec) throws ");
			source.append(options.getNames().getRoleNotPresentException());
			source.append(";");
		} else {
			source.append("public <");
			source.append(options.getNames().getRolesType());
			source.append(" extends ");
			source.append(options.getNames().getRoleSuffix());
			source.append("> ");
			source.append(options.getNames().getRolesType());
			source.append(" ");
			source.append(options.getNames().getGetRole());
			source.append("(Class<");
			source.append(options.getNames().getRolesType());
			source.append("> spec) throws ");
			source.append(options.getNames().getRoleNotPresentException());
			source.append(";");
		}
		
		source.append("public <");
		source.append(options.getNames().getRolesType());
		source.append(" extends ");
		source.append(options.getNames().getRoleSuffix());
		source.append("> boolean ");
		source.append(options.getNames().getHasRole());
		source.append("(Class<");
		source.append(options.getNames().getRolesType());
		source.append("> spec);");
		
		source.append("public <");
		source.append(options.getNames().getRolesType());
		source.append(" extends ");
		source.append(options.getNames().getRoleSuffix());
		source.append("> void ");
		source.append(options.getNames().getRemoveRole());
		source.append("(Class<");
		source.append(options.getNames().getRolesType());
		source.append("> spec);");
		
		// Removing by instance exists only in multiple-instance mode, so the interface gets six
		// signatures in single-instance mode and seven in multiple-instance mode.
		if (options.isMultipleInstancesPerRole()) {
			source.append("public <");
			source.append(options.getNames().getRolesType());
			source.append(" extends ");
			source.append(options.getNames().getRoleSuffix());
			source.append("> void ");
			source.append(options.getNames().getRemoveRole());
			source.append("(");
			source.append(options.getNames().getRolesType());
			source.append(" role);");
		}
		
		source.append("public boolean ");
		source.append(options.getNames().getIsIdentical());
		source.append("(");
		source.append(options.getNames().getSubjectSuffix());
		source.append(" other);");
		
		// Every declaration in the string ends with a semicolon, so the parsed members have no
		// bodies and fit an interface.
		node.bodyDeclarations().addAll(ASTUtil.parseBodyDeclarations(ast, source.toString()));
	}
}
