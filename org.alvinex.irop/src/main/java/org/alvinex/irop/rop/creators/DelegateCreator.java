/*
 * Builds the AST of a delegate class for a subject class as a protected final type extending the
 * configured core type, carrying over the subject's type parameters as type arguments. Each
 * overridden hook writes into the shared ast and primaryType. The class gets a state field with
 * package-level accessors, and constructors that create the state and register the enclosing role
 * with it. It also gets forwarding methods that route calls back to the enclosing role, plus
 * super-mimic methods reaching the inherited implementation. Role-management methods simply
 * delegate to the state variable.
 */
package org.alvinex.irop.rop.creators;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.IExtendedModifier;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Modifier.ModifierKeyword;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeParameter;
import org.eclipse.jdt.internal.corext.dom.Bindings;
import org.alvinex.irop.common.configuration.Options;
import org.alvinex.irop.common.util.info.FieldInfo;
import org.alvinex.irop.common.util.info.MethodInfo;
import org.alvinex.irop.common.util.manipulation.ASTUtil;
import org.alvinex.irop.common.util.manipulation.AccessorBuilderUtil;

/**
 * Creates the delegate type of the ROP for a given class
 * 
 */
public class DelegateCreator extends ROPCreator {

	/**
	 * Constructor, passing everything on to ROPCreator
	 * 
	 * @param subject
	 *            The subject
	 * @param subjectBinding
	 *            The binding of the subject
	 * @param subjectICU
	 *            The interface of the subject's CU
	 * @param subjectCU
	 *            The subjects's CU
	 * @param subjectTD
	 *            The subject's TD
	 * @param options
	 *            The transformation settings
	 * @param fields
	 *            The subject's fields
	 * @param methods
	 *            The subject's methods
	 * @param superclasses
	 *            The superclasses of the subject
	 * @throws CoreException
	 */
	public DelegateCreator(final IType subject,
			final ITypeBinding subjectBinding,
			final ICompilationUnit subjectICU,
			final CompilationUnit subjectCU, final TypeDeclaration subjectTD,
			final Options options, final Collection<FieldInfo> fields,
			final Collection<MethodInfo> methods,
			final Collection<IType> superclasses) throws CoreException {
		// All arguments are handed unchanged to ROPCreator, which keeps them in the inherited
		// fields (methods, options, subjectTD and so on) that the hooks below read.
		super(subject, subjectBinding, subjectICU, subjectCU, subjectTD,
				options, fields, methods, superclasses);
	}

	/**
	 * Adds a default constructor when the subject declares none of its own, then the state field
	 * and its getter and setter.
	 */
	@Override
	protected void addSpecifics() throws JavaModelException {
		// Only constructors declared in the subject itself count; inherited constructors are
		// ignored, so a subject whose constructors all come from a superclass still gets the
		// generated no-argument constructor.
		boolean hasConstructor = false;
		for (final MethodInfo info : methods) {
			if (info.isConstructor() && !info.isFromSuperclass()) {
				hasConstructor = true;
				break;
			}
		}
		if (!hasConstructor) {
			// The generated constructor is public and named after the delegate type, so it is a
			// constructor of the type built in createTypeDeclaration. Its body first instantiates
			// the state and then calls addRole on it. That order matters, because the call needs
			// the state variable to be set.
			final MethodDeclaration constructor = ast.newMethodDeclaration();
			constructor.setConstructor(true);
			constructor.modifiers().add(
					ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));
			constructor
					.setName(ast.newSimpleName(options.getNames().getDelegate()));
			final Block body = ast.newBlock();
			body
					.statements()
					.add(
							createDelegateeInstantiation(ast, options.getNames().getStateVar(),
									options.getNames().getState()));
			final MethodInvocation addRoleToState = ast
					.newMethodInvocation();
			addRoleToState.setExpression(
					ast.newSimpleName(options.getNames().getStateVar()));
			addRoleToState.setName(ast
					.newSimpleName(options.getNames().getAddRole()));
			// The qualifier makes this a qualified this expression (Role.this), which the Java
			// language allows only when the delegate is nested inside the type named by getRole.
			final ThisExpression surroundingRole = ast.newThisExpression();
			surroundingRole.setQualifier(ast.newSimpleName(options.getNames().getRole()));
			addRoleToState.arguments().add(surroundingRole);
			body.statements().add(ast.newExpressionStatement(addRoleToState));
			constructor.setBody(body);
			primaryType.bodyDeclarations().add(constructor);
		}
		// define the access to the state
		final StringBuilder source = new StringBuilder();
		// field
		source.append("private ");
		// The string holds three declarations that are parsed together. With placeholders it
		// reads: private <StateSuffix> <stateVar>; <StateSuffix> <getCore>() {return <stateVar>;}
		// void <setCore>(<StateSuffix> <stateVar>){this.<stateVar> = <stateVar>;}. The getter and
		// setter carry no modifier, so they have package access.
		source.append(options.getNames().getStateSuffix());
		source.append(" ");
		source.append(options.getNames().getStateVar());
		source.append(";");
		// getter
		source.append(options.getNames().getStateSuffix());
		source.append(" ");
		source.append(options.getNames().getGetCore());
		source.append("() {return ");
		source.append(options.getNames().getStateVar());
		source.append(";}");
		// setter
		source.append("void ");
		source.append(options.getNames().getSetCore());
		source.append("(");
		source.append(options.getNames().getStateSuffix());
		source.append(" ");
		source.append(options.getNames().getStateVar());
		// The qualifier this. is required because the setter parameter has the same name as the
		// field and would otherwise assign to itself.
		source.append("){this.");
		source.append(options.getNames().getStateVar());
		source.append(" = ");
		source.append(options.getNames().getStateVar());
		source.append(";}");
		// The declarations are parsed with the AST of primaryType, because nodes of a different
		// AST could not be added to its body.
		primaryType.bodyDeclarations().addAll(
				ASTUtil.parseBodyDeclarations(primaryType.getAST(),
						source.toString()));
	}

	/**
	 * Creates the delegate type as protected final, with its superclass set to the core type.
	 */
	@Override
	protected TypeDeclaration createTypeDeclaration() throws CoreException {
		final TypeDeclaration td = ast.newTypeDeclaration();
		td.setName(ast.newSimpleName(options.getNames().getDelegate()));
		td.modifiers().add(
				ast.newModifier(ModifierKeyword.PROTECTED_KEYWORD));
		td.modifiers().add(
				ast.newModifier(ModifierKeyword.FINAL_KEYWORD));
		Type superclass = ast
				.newSimpleType(
						ast.newSimpleName(options.getNames().getCore()));
		// When the subject is generic, each type parameter name is copied as a bare type argument
		// and its bounds are dropped. For example, a subject Foo<T extends Number, U> yields the
		// superclass <Core><T, U>. copySubtree is needed because a name node may belong to only
		// one parent.
		if (subjectTD.typeParameters() != null
				&& subjectTD.typeParameters().size() > 0) {
			superclass = ast
					.newParameterizedType(superclass);
			for (final Object o : subjectTD.typeParameters()) {
				((ParameterizedType) superclass)
						.typeArguments()
						.add(
								ast
										.newSimpleType((SimpleName) ASTNode
												.copySubtree(ast,
														((TypeParameter) o)
																.getName())));
			}
		}
		td.setSuperclassType(superclass);
		return td;
	}

	/**
	 * The generated type is named by the delegate name from the options, the same name used for
	 * its constructors.
	 */
	@Override
	protected String getName() {
		return options.getNames().getDelegate();
	}

	/**
	 * The field type is mapped through interfacifyTypeBinding before both accessors are built.
	 * Each accessor delegates to the state variable and uses a null-return statement built from
	 * the field's type. Its visibility comes from maxVisibility of the configured visibility and
	 * null.
	 */
	@Override
	protected void processField(final FieldInfo info) throws CoreException {
		final Type type = interfacifyTypeBinding(info.getBinding().getType());
		// getter
		primaryType.bodyDeclarations().add(
				AccessorBuilderUtil.createDelegatingGetter(ast, type,
						info.getName(),options.getNames().getStateVar(),
						options.getNames().getPrefixGetter(),
						createReturnNullStatement(info.getType()),
						ASTUtil.maxVisibility(info.getGetterVisibility(),
								null)));
		// setter
		if (!info.isFromSuperclass()
				|| !Flags.isFinal(info.getBinding().getModifiers())) {
			// This branch runs unless the field is both inherited from a superclass and final. A
			// final field declared in the subject itself still gets a setter.
			primaryType.bodyDeclarations().add(
					AccessorBuilderUtil.createDelegatingSetter(ast, type,
							info.getName(),options.getNames().getStateVar(),
							options.getNames()
									.getPrefixSetter(),
							createReturnNullStatement(info.getType()),
							ASTUtil.maxVisibility(info.getSetterVisibility(),
									null)));
		}
	}

	/**
	 * Creates a delegating constructor for a given name. The constructor body
	 * additionally instantiates the state and adds the surrounding role to it.
	 * 
	 * @param info
	 *            The info of the method to mimic
	 * @param name
	 *            The name that should be used for the delegating constructor
	 * @return A specialization of the super- method
	 * 
	 */
	@Override
	protected MethodDeclaration createDelegatingConstructor(final MethodInfo info,
			final String name) {
		// The super implementation builds the constructor; this override then adjusts it and
		// appends two statements after whatever body it already has.
		final MethodDeclaration constructor = super
				.createDelegatingConstructor(info, name);
		// replace a private modifier by a protected one
		if (Flags.isPrivate(info.getBinding().getModifiers())) {
			// Only the first private modifier found is swapped for protected, and the loop stops
			// there. Entries that are annotations are skipped by the isModifier check before the
			// cast to Modifier.
			for (int i = 0; i < constructor.modifiers().size(); i++) {
				if (((IExtendedModifier) constructor.modifiers().get(
						i)).isModifier()
						&& ((Modifier) constructor.modifiers()
								.get(i)).isPrivate()) {
					constructor.modifiers().set(
							i,
							ast.newModifier(ModifierKeyword.PROTECTED_KEYWORD));
					break;
				}
			}
		}
		// The state is instantiated from the constructor's own parameters, passed in declaration
		// order. This must come before the addRole call appended below, which uses the state
		// variable as its receiver.
		constructor
				.getBody()
				.statements()
				.add(
						createDelegateeInstantiation(ast, options.getNames().getStateVar(),
								options.getNames().getState(),
								(SingleVariableDeclaration[]) constructor
										.parameters().toArray(
												new SingleVariableDeclaration[0])));
		// Registers the enclosing role instance with the newly created state, in the same way as
		// the generated default constructor.
		final MethodInvocation addRoleToState = ast
				.newMethodInvocation();
		addRoleToState.setExpression(
				ast.newSimpleName(options.getNames().getStateVar()));
		addRoleToState.setName(ast
				.newSimpleName(options.getNames().getAddRole()));
		final ThisExpression surroundingRole = ast.newThisExpression();
		surroundingRole.setQualifier(ast.newSimpleName(options.getNames().getRole()));
		addRoleToState.arguments().add(surroundingRole);
		constructor.getBody().statements().add(
				ast.newExpressionStatement(addRoleToState));
		return constructor;
	}

	/**
	 * Constructors inherited from a superclass produce nothing here. A constructor declared in the
	 * subject yields both a delegating constructor and an initialisation method. Other methods may
	 * yield a forwarding method and a super-mimic.
	 */
	@Override
	public void processMethod(final MethodInfo info) {
		if (info.isConstructor()) {
			if (!info.isFromSuperclass()) {
				// the delegating constructor
				primaryType.bodyDeclarations().add(
						createDelegatingConstructor(info, options.getNames()
								.getDelegate()));
				// a method initializing the state with the constructor's
				// parameters
				final MethodDeclaration initState = info.getSource(ast);
				// The constructor's parameter types are interfacified, and the declaration is then
				// turned into a protected void method named by getInitState. Clearing modifiers
				// also drops annotations, because the modifiers list of a JDT declaration holds
				// both.
				interfacifyParameterTypes(info.getBinding(), initState);
				initState.setConstructor(false);
				initState.setReturnType2(ast.newPrimitiveType(PrimitiveType.VOID));
				initState.setName(ast.newSimpleName(options.getNames().getInitState()));
				initState.modifiers().clear();
				initState.modifiers().add(
						ast.newModifier(ModifierKeyword.PROTECTED_KEYWORD));
				// A fresh block replaces the original constructor body entirely, so the method
				// only instantiates the state from its parameters.
				final Block body = ast.newBlock();
				// instantiate the state
				body.statements().add(
						createDelegateeInstantiation(ast, options.getNames().getStateVar(),
								options.getNames().getState(),
								(SingleVariableDeclaration[]) initState
								.parameters().toArray(
										new SingleVariableDeclaration[0])));
				initState.setBody(body);
				primaryType.bodyDeclarations().add(initState);
				// TODO copy the annotations that are marked
				// (may require work on the preferences...)
				return;
			}
		} else {
			// forwarding method
			final IMethodBinding bindingInHierarchy = Bindings
					.findMethodInHierarchy(subjectBinding,
							info.getBinding().getName(), info.getBinding()
									.getParameterTypes());
			// Private and final methods get no forwarding method. The binding check keeps only a
			// method whose binding is the one found first when searching the subject's hierarchy
			// by name and parameter types. A superclass method that the subject overrides fails
			// this check, so it is not forwarded twice.
			if (!Flags.isPrivate(info.getBinding().getModifiers())
					&& !Flags.isFinal(info.getBinding().getModifiers())
					&& info.getBinding().isEqualTo(bindingInHierarchy)) {
				// TODO handle errors
				final MethodDeclaration method = buildResolvedQualifiedMethod(info);
				// TODO merge abstract modifiers (final is
				// already removed?)
				ASTUtil.makePublic(method);
				// reverseForward adds method itself to the type. The super-mimic therefore needs a
				// copy, since a node added to one parent cannot be added again.
				reverseForward(method);
				// and mimic super
				createSuperMimic(copy(method), info.getName());
			}
		}
	}

	/**
	 * Turns the method into one that sets this object as core of the
	 * surrounding role if none is set yet and then forwards the call to the
	 * surrounding role.
	 * 
	 * @param method
	 *            The method to be used
	 */
	private void reverseForward(MethodDeclaration method) {
		// Builds a body of the form { if (Role.this.<coreVar> == null) Role.this.<coreVar> = this;
		// return Role.this.<name>(args); }. The delegate thus registers itself as core the first
		// time any forwarded method runs.
		final Block replacement = ast.newBlock();
		// if(Role.this.core==null)
		final IfStatement coreOk = ast.newIfStatement();
		final InfixExpression condition = ast.newInfixExpression();
		condition.setOperator(InfixExpression.Operator.EQUALS);
		final FieldAccess coreReference = ast.newFieldAccess();
		coreReference.setName(ast.newSimpleName(options.getNames().getCoreVar()));
		final ThisExpression surroundingRole = ast.newThisExpression();
		surroundingRole.setQualifier(ast.newName(options.getNames().getRole()));
		coreReference.setExpression(surroundingRole);
		condition.setLeftOperand(coreReference);
		condition.setRightOperand(ast.newNullLiteral());
		coreOk.setExpression(condition);
		// ... Role.this.core=this;
		final Assignment init = ast.newAssignment();
		// The field access is copied because the original node is already the left operand of the
		// condition.
		init.setLeftHandSide((FieldAccess) ASTNode.copySubtree(ast,
				coreReference));
		init.setRightHandSide(ast.newThisExpression());
		coreOk.setThenStatement(ast.newExpressionStatement(init));
		replacement.statements().add(coreOk);
		// forward to Role.this.xyz(...)
		final MethodInvocation call = ast.newMethodInvocation();
		final ThisExpression surrounding = ast.newThisExpression();
		surrounding.setQualifier(ast.newSimpleName(options.getNames().getRole()));
		call.setExpression(surrounding);
		call.setName(ast.newSimpleName(method.getName().getIdentifier()));
		// Arguments are the parameter names copied in declaration order. For example, int foo(int
		// a, String b) forwards as Role.this.foo(a, b).
		for (final Object o : method.parameters()) {
			if (o instanceof SingleVariableDeclaration) {
				final SingleVariableDeclaration param = (SingleVariableDeclaration) o;
				call.arguments().add(
						CompilationUnit.copySubtree(ast, param
								.getName()));
			}
		}
		// distinguish if a return is required or not
		final Statement reverseForward;
		// Only a primitive void return type produces a bare expression statement. Every other
		// return type, including object types, gets a return of the forwarded call.
		if (method.getReturnType2().isPrimitiveType()
				&& ((PrimitiveType) method.getReturnType2())
						.getPrimitiveTypeCode() == PrimitiveType.VOID) {
			reverseForward = ast.newExpressionStatement(call);
		} else {
			final ReturnStatement ret = ast.newReturnStatement();
			ret.setExpression(call);
			reverseForward = ret;
		}
		replacement.statements().add(reverseForward);
		method.setBody(replacement);
		primaryType.bodyDeclarations().add(method);
	}

	/**
	 * Creates the super-mimic method that provides the possibility to mask the
	 * forwarding
	 * 
	 * @param method
	 *            The method to use for the mimic
	 * @param name
	 *            The name of the original function
	 */
	private void createSuperMimic(MethodDeclaration method, String name) {
		// The mimic's name is the configured super prefix followed by the original name, so it
		// does not clash with the forwarding method of that name.
		method.setName(ast.newSimpleName(options.getNames().getPrefixSuper()
				+ name));
		// remove annotations
		for (final Iterator i = method.modifiers().iterator(); i.hasNext();) {
			final Object o = i.next();
			if (o instanceof Annotation) {
				method.modifiers().remove(o);
			}
		}
		// The body becomes { return super.<name>(args); }. It uses the original name, so the call
		// reaches the implementation inherited from the core superclass rather than the forwarding
		// method.
		final Block replacement = ast.newBlock();
		// transform to {return super.xyz(...);}
		final SuperMethodInvocation call = ast.newSuperMethodInvocation();
		call.setName(ast.newSimpleName(name));
		for (final Object o : method.parameters()) {
			if (o instanceof SingleVariableDeclaration) {
				final SingleVariableDeclaration param = (SingleVariableDeclaration) o;
				call.arguments().add(
						CompilationUnit.copySubtree(ast, param
								.getName()));
			}
		}
		// distinguish if a return is required or not
		final Statement content;
		// Same void test as in reverseForward: void methods call without return, all others return
		// the result.
		if (method.getReturnType2().isPrimitiveType()
				&& ((PrimitiveType) method.getReturnType2())
						.getPrimitiveTypeCode() == PrimitiveType.VOID) {
			content = ast.newExpressionStatement(call);
		} else {
			final ReturnStatement ret = ast.newReturnStatement();
			ret.setExpression(call);
			content = ret;
		}
		replacement.statements().add(content);
		method.setBody(replacement);
		primaryType.bodyDeclarations().add(method);
	}

	/**
	 * Assembles the role-management methods as one source string and parses them into the type.
	 * Each delegates to the method of the same name on the state variable.
	 */
	@Override
	protected void addROPMethods() {
		final StringBuilder source = new StringBuilder();
		// Generic addRole that creates a role from its class and constructor arguments. It returns
		// the role typed by the type variable bounded by the role suffix, and declares both the
		// creation and already-present exceptions.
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
		source.append(" {return ");
		source.append(options.getNames().getStateVar());
		source.append(".");
		source.append(options.getNames().getAddRole());
		source.append("(spec, arguments);}");
		// Second addRole overload that takes an existing role instance, declares only the
		// already-present exception, and returns nothing.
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
		source.append("{");
		source.append(options.getNames().getStateVar());
		source.append(".");
		source.append(options.getNames().getAddRole());
		source.append("(role);}");
		// With multiple instances per role, getRole returns a java.util.Collection of the role
		// type; otherwise it returns a single instance. Both variants declare the not-present
		// exception.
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
			source.append("{return ");
			source.append(options.getNames().getStateVar());
			source.append(".");
			source.append(options.getNames().getGetRole());
			source.append("(spec);}");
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
			source.append("{return ");
			source.append(options.getNames().getStateVar());
			source.append(".");
			source.append(options.getNames().getGetRole());
			source.append("(spec);}");
		}
		// hasRole and the class-based removeRole declare no exceptions.
		source.append("public <");
		source.append(options.getNames().getRolesType());
		source.append(" extends ");
		source.append(options.getNames().getRoleSuffix());
		source.append("> boolean ");
		source.append(options.getNames().getHasRole());
		source.append("(Class<");
		source.append(options.getNames().getRolesType());
		source.append("> spec) {return ");
		source.append(options.getNames().getStateVar());
		source.append(".");
		source.append(options.getNames().getHasRole());
		source.append("(spec);}");
		source.append("public <");
		source.append(options.getNames().getRolesType());
		source.append(" extends ");
		source.append(options.getNames().getRoleSuffix());
		source.append("> void ");
		source.append(options.getNames().getRemoveRole());
		source.append("(Class<");
		source.append(options.getNames().getRolesType());
		source.append("> spec) {");
		source.append(options.getNames().getStateVar());
		source.append(".");
		source.append(options.getNames().getRemoveRole());
		source.append("(spec);}");
		// A removeRole overload taking a role instance is added only when multiple instances per
		// role are enabled.
		if (options.isMultipleInstancesPerRole()) {
			source.append("public <");
			source.append(options.getNames().getRolesType());
			source.append(" extends ");
			source.append(options.getNames().getRoleSuffix());
			source.append("> void ");
			source.append(options.getNames().getRemoveRole());
			source.append("(");
			source.append(options.getNames().getRolesType());
			source.append(" role) {");
			source.append(options.getNames().getStateVar());
			source.append(".");
			source.append(options.getNames().getRemoveRole());
			source.append("(role);}");
		}
		// isIdentical takes a parameter typed by the subject suffix and delegates the comparison
		// to the state.
		source.append("public boolean ");
		source.append(options.getNames().getIsIdentical());
		source.append("(");
		source.append(options.getNames().getSubjectSuffix());
		source.append(" other) {return ");
		source.append(options.getNames().getStateVar());
		source.append(".");
		source.append(options.getNames().getIsIdentical());
		source.append("(other);}");
		// Parsing uses the same ast as primaryType, so the resulting nodes can be added directly.
		primaryType.bodyDeclarations().addAll(
				ASTUtil.parseBodyDeclarations(ast, source.toString()));
	}

}
