/*
 * Turns the subject class into a wrapper around a core object. Instance fields it declares are
 * removed, and every constructor it declares that does not start with this(...) assigns a new core
 * instance to the core variable. processAffectedType then adds a default constructor when none was
 * seen, delegating getters and setters for the collected fields, the core field and role methods
 * that forward to the core variable. The hasConstructor flag links visit(MethodDeclaration) to
 * processAffectedType, so the subject's constructors must be visited before processAffectedType
 * runs. endVisit(CompilationUnit) adds the ROP imports through ASTUtil.
 */
package org.alvinex.irop.lro.visitors.modify;

import java.util.Collection;

import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.alvinex.irop.common.configuration.Options;
import org.alvinex.irop.common.util.info.FieldInfo;
import org.alvinex.irop.common.util.manipulation.ASTUtil;
import org.alvinex.irop.common.util.manipulation.AccessorBuilderUtil;
import org.alvinex.irop.common.visitors.modify.SelfEncapsulateFieldAccessVisitor;

public class SubjectVisitor extends SelfEncapsulateFieldAccessVisitor {

	/**
	 * Set when any constructor declared by the subject is visited and never reset afterwards, so
	 * one instance serves one subject type. If it is still false, processAffectedType adds a
	 * public no-argument constructor.
	 */
	private boolean hasConstructor = false;
	
	public SubjectVisitor(ITypeBinding affectedType, Collection<FieldInfo> fields, Options options) {
		super(affectedType, fields, options);
	}

	@Override
	public boolean visit(FieldDeclaration node) {
		// Checks only the first fragment's binding, which is enough because all fragments of one
		// declaration share a declaring class; the whole declaration is then deleted.
		if (inAffectedType && ((VariableDeclarationFragment)node.fragments().get(0)).resolveBinding().getDeclaringClass().isEqualTo(affectedType)) {
			// Static fields stay in the subject, while instance state is reached through the
			// delegating accessors added in processAffectedType.
			if (!Flags.isStatic(node.getModifiers())) {
				node.delete();
				// Returning false also stops the visit into the deleted declaration's
				// initializers.
				return false;
			}
		}
		return super.visit(node);
	}

	@Override
	public boolean visit(MethodDeclaration node) {
		// Comparing the declaring class with affectedType leaves constructors of nested or other
		// types unchanged.
		if (inAffectedType && node.resolveBinding().getDeclaringClass().isEqualTo(affectedType) && node.isConstructor()) {
			hasConstructor = true;
			// An empty body yields null, which leads to the insertion at index 0.
			Statement firstStatement = (Statement) (node.getBody().statements().size() > 0 ? node.getBody().statements().get(0) : null);
			// A constructor starting with this(...) gets no core assignment, because the
			// constructor it calls makes one; a second assignment would replace the first core.
			if (!(firstStatement instanceof ConstructorInvocation)) {
				// Java requires super(...) to stay first, so the assignment is inserted at index
				// 1. The super arguments are passed to the core as well: super(a, b) is followed
				// by coreVar = new Core(a, b), with both names taken from the options.
				if (firstStatement instanceof SuperConstructorInvocation) {
					
					// create core instance with parameters from super constructor invocation
					node.getBody().statements().add(1, 
							createCoreInstantiation(node.getAST(), 
									(Expression[]) ((SuperConstructorInvocation)firstStatement).arguments().toArray(new Expression[0])));
				} else {	
					// Without an explicit super call, the assignment becomes the first statement
					// and uses the core constructor with no arguments.
					node.getBody().statements().add(0, 
							createCoreInstantiation(node.getAST()));
				}
			}
		}
		return super.visit(node);
	}
	
	/**
	 * Builds the statement coreVar = new Core(args). When the subject is generic, Core is
	 * parameterized with the subject's type variables, so for a subject Box<K, V> it reads coreVar
	 * = new Core<K, V>(args).
	 */
	private Statement createCoreInstantiation(AST ast, Expression... parameters) {
		Assignment initialization = ast.newAssignment();
		initialization.setLeftHandSide(ast.newSimpleName(options.getNames().getCoreVar()));
		
		ClassInstanceCreation call = ast.newClassInstanceCreation();
		Type coreType = ast.newSimpleType(ast.newName(options.getNames().getCore()));
		if (affectedType.isGenericType()) {
			coreType = ast.newParameterizedType(coreType);
			for (ITypeBinding parameter : affectedType.getTypeParameters()) {
				((ParameterizedType)coreType).typeArguments().add(ASTUtil.buildResolvedQualifiedType(affectedType, parameter, ast));
			}
		}
		call.setType(coreType);
		// Deep-copies the arguments because the originals stay in the super call, and a JDT node
		// cannot be attached to two parents.
		for (Expression param : parameters) call.arguments().add(ASTNode.copySubtree(ast, param));
		initialization.setRightHandSide(call);
		return ast.newExpressionStatement(initialization);
	}

	@Override
	public void endVisit(CompilationUnit node) {
		// Adds the imports once per compilation unit, after its types have been visited.
		ASTUtil.addROPImports(node, options);
		super.endVisit(node);
	}

	@Override
	protected void processAffectedType(TypeDeclaration node) {
		AST ast = node.getAST();
		
		// A subject with no constructors gets a public constructor whose only statement creates
		// the core with no arguments.
		if (!hasConstructor) {
			MethodDeclaration defaultConstructor = ast.newMethodDeclaration();
			defaultConstructor.setName(ast.newSimpleName(affectedType.getName()));
			defaultConstructor.setBody(ast.newBlock());
			defaultConstructor.setConstructor(true);
			defaultConstructor.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));
			defaultConstructor.getBody().statements().add(createCoreInstantiation(ast));
			node.bodyDeclarations().add(defaultConstructor);
		}

		// delegating getters/setters
		for (FieldInfo field : fields) {
			// Each collected field gets a getter named with the configured getter prefix that
			// reads the value through the core variable. Its visibility is the field's getter
			// visibility passed through ASTUtil.maxVisibility.
			MethodDeclaration getterNew = AccessorBuilderUtil.createDelegatingGetter(ast, field.getType(), field.getName(), options.getNames().getCoreVar(), options.getNames().getPrefixGetter(), null, ASTUtil.maxVisibility(field.getGetterVisibility(), null));
			node.bodyDeclarations().add(getterNew);
	
			// Skips the setter only for a final field inherited from a superclass. An own final
			// field still gets a setter, and so does a non-final inherited field.
			if (!field.isFromSuperclass() || !Flags.isFinal(field.getBinding().getModifiers())) {
				MethodDeclaration setterNew = AccessorBuilderUtil.createDelegatingSetter(ast, field.getType(), field.getName(), options.getNames().getCoreVar(), options.getNames().getPrefixSetter(), null, ASTUtil.maxVisibility(field.getSetterVisibility(), null));
				node.bodyDeclarations().add(setterNew);
			}
		}
		
		// special role methods
		node.bodyDeclarations().addAll(createROPSpecifics(node.getAST()));
		
		super.processAffectedType(node);
	}
	
	/**
	 * Assembles the role API as Java source text and parses it into body declarations, since every
	 * member follows a fixed shape that varies only in configured names. Each method forwards to
	 * the method of the same name on the core variable.
	 */
	private Collection<BodyDeclaration> createROPSpecifics(AST ast) {
		StringBuilder source = new StringBuilder();
		// The core field is private and typed by the configured core suffix. Its getter and setter
		// carry no modifier, so both are package-private.
		source.append("private ");
		source.append(options.getNames().getCoreSuffix());
		source.append(" ");
		source.append(options.getNames().getCoreVar());
		source.append(";");
		source.append(options.getNames().getCoreSuffix());
		source.append(" ");
		source.append(options.getNames().getGetCore());
		source.append("() {return ");
		source.append(options.getNames().getCoreVar());
		source.append(";}");
		source.append("void ");
		source.append(options.getNames().getSetCore());
		source.append("(");
		source.append(options.getNames().getCoreSuffix());
		source.append(" ");
		source.append(options.getNames().getCoreVar());
		source.append(") {this.");
		source.append(options.getNames().getCoreVar());
		source.append(" = ");
		source.append(options.getNames().getCoreVar());
		source.append(";}");
		// Two addRole overloads follow. The first takes a role class and constructor arguments,
		// returns the created role and declares the creation exception; the second takes a ready
		// role instance and declares the already-present exception. The role type variable is
		// bounded by the configured role suffix type.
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
		source.append("> spec, Object... constructorArguments) throws ");
		source.append(options.getNames().getCreationException());
		source.append("{return ");
		source.append(options.getNames().getCoreVar());
		source.append(".");
		source.append(options.getNames().getAddRole());
		source.append("(spec, constructorArguments);}");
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
		source.append(options.getNames().getCoreVar());
		source.append(".");
		source.append(options.getNames().getAddRole());
		source.append("(role);}");
		// With multiple instances per role, getRole returns a java.util.Collection of the role
		// type; otherwise it returns one role. Both forms declare the not-present exception.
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
			source.append(options.getNames().getCoreVar());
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
			source.append(options.getNames().getCoreVar());
			source.append(".");
			source.append(options.getNames().getGetRole());
			source.append("(spec);}");
		}
		// hasRole and removeRole by class are generated in both modes.
		source.append("public <");
		source.append(options.getNames().getRolesType());
		source.append(" extends ");
		source.append(options.getNames().getRoleSuffix());
		source.append("> boolean ");
		source.append(options.getNames().getHasRole());
		source.append("(Class<");
		source.append(options.getNames().getRolesType());
		source.append("> spec) {return ");
		source.append(options.getNames().getCoreVar());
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
		source.append(options.getNames().getCoreVar());
		source.append(".");
		source.append(options.getNames().getRemoveRole());
		source.append("(spec);}");
		// Removing a single role instance is generated only when a role may have several
		// instances.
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
				source.append(options.getNames().getCoreVar());
				source.append(".");
				source.append(options.getNames().getRemoveRole());
				source.append("(role);}");
		}
		// isIdentical takes another object typed by the configured subject suffix and asks the
		// core.
		source.append("public boolean ");
		source.append(options.getNames().getIsIdentical());
		source.append("(");
		source.append(options.getNames().getSubjectSuffix());
		source.append(" other) {return ");
		source.append(options.getNames().getCoreVar());
		source.append(".");
		source.append(options.getNames().getIsIdentical());
		source.append("(other);}");

		return ASTUtil.parseBodyDeclarations(ast, source.toString());
	}
	
}
