package org.alvinex.irop.common.util.manipulation;

import java.util.Collection;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier.ModifierKeyword;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.Type;
import org.alvinex.irop.common.util.info.FieldInfo;

/**
 * Utility class for creating getters and setters for
 * {@link org.alvinex.irop.common.util.info.FieldInfo}s.
 * 
 */
public abstract class AccessorBuilderUtil {

	/**
	 * Returns the name of the getter or setter method for the given field.
	 * 
	 * @param fieldName
	 *            the name of the field (e.g. "name")
	 * @param setter
	 *            should <code>true</code> if a <b>setter</b> name is wanted,
	 *            <code>false</code> if a <b>getter</b> name is wanted
	 * @param prefix
	 *            the prefix to be prepended to the name of the setter/getter
	 *            (e.g. "set", "get", "access")
	 * @return <code>prefix</code> followed by the field name with its first
	 *         letter in upper-case
	 */
	public static String buildGetSetterName(String fieldName, boolean setter,
			String prefix) {
		// The setter flag does not affect the result; only prefix decides get/set. An empty
		// fieldName throws from substring, and a null prefix yields "null" as text. Example:
		// "name" with "get" gives "getName", "x" with "set" gives "setX".
		return new StringBuilder(String.valueOf(prefix)).append(
				fieldName.substring(0, 1).toUpperCase()).append(
				fieldName.length() > 1 ? fieldName.substring(1) : "")
				.toString();
	}

	/**
	 * Creates a delegating getter.
	 * 
	 * @param ast
	 *            the AST
	 * @param type
	 *            the return type of the getter
	 * @param fieldName
	 *            the name of the accessed field
	 * @param delegate
	 *            the name of the variable holding the object of which the
	 *            getter should be called
	 * @param prefix
	 *            the prefix to the method name (e.g.: "set", "get", "access")
	 * @param delegateIsNullAction
	 *            will be executed if delegate is <code>null</code>; no check
	 *            is generated if this is <code>null</code>
	 * @param modifiers
	 *            the modifiers
	 * @return the generated method declaration
	 */
	@SuppressWarnings("unchecked")
	public static MethodDeclaration createDelegatingGetter(AST ast, Type type,
			String fieldName, String delegate, String prefix,
			Statement delegateIsNullAction, ModifierKeyword... modifiers) {
		// The generated body is optional null check, then return delegate.getField(); the getter
		// takes no parameters.
		MethodDeclaration getter = createGetterSignature(ast, type, fieldName,
				prefix, modifiers);

		Block body = ast.newBlock();

		// if delegate == null statement:
		if (delegateIsNullAction != null) {
			// The null check must come before the delegation so the supplied action runs before
			// the call would dereference a null delegate. The action node is attached as is, so it
			// must not already belong to another tree.
			IfStatement delegateNullCheck = ast.newIfStatement();
			InfixExpression condition = ast.newInfixExpression();
			condition.setOperator(InfixExpression.Operator.EQUALS);
			condition.setLeftOperand(ast.newSimpleName(delegate));
			condition.setRightOperand(ast.newNullLiteral());
			delegateNullCheck.setExpression(condition);
			delegateNullCheck.setThenStatement(delegateIsNullAction);
			body.statements().add(delegateNullCheck);
		}

		// return delegate.getField()
		ReturnStatement get = ast.newReturnStatement();
		MethodInvocation delegation = ast.newMethodInvocation();
		delegation.setExpression(ast.newSimpleName(delegate));
		// The called name is built with the same prefix as the generated method, so the delegate
		// must expose an accessor with that exact name.
		delegation.setName(ast.newSimpleName(buildGetSetterName(fieldName,
				false, prefix)));
		get.setExpression(delegation);
		body.statements().add(get);

		getter.setBody(body);
		return getter;
	}

	/**
	 * Same as a delegating getter, but calls the superclass accessor of the same name, so the
	 * generated method overrides it and gets an override annotation.
	 */
	public static MethodDeclaration createSuperDelegatingGetter(AST ast,
			Type type, String fieldName, String prefix,
			ModifierKeyword... modifiers) {
		MethodDeclaration getter = createGetterSignature(ast, type, fieldName,
				prefix, modifiers);
		// Inserted at index 0 so the annotation precedes the keyword modifiers added by the
		// signature builder.
		getter.modifiers().add(0, ASTUtil.createOverrideAnnotation(ast));

		Block body = ast.newBlock();

		// return super.getField()
		ReturnStatement get = ast.newReturnStatement();
		SuperMethodInvocation delegation = ast.newSuperMethodInvocation();
		delegation.setName(ast.newSimpleName(buildGetSetterName(fieldName,
				false, prefix)));
		get.setExpression(delegation);
		body.statements().add(get);

		getter.setBody(body);
		return getter;
	}

	/**
	 * Creates a delegating setter.
	 * 
	 * @param ast
	 *            the AST
	 * @param type
	 *            the return type of the setter
	 * @param fieldName
	 *            the name of the field to be set
	 * @param delegate
	 *            the name of the variable holding the object of which the
	 *            setter should be called
	 * @param prefix
	 *            the prefix to the method name (e.g.: "set", "get", "access")
	 * @param delegateIsNullAction
	 *            will be executed if delegate is <code>null</code>; no check
	 *            is generated if this is <code>null</code>
	 * @param modifiers
	 *            the modifiers
	 * @return the generated method declaration
	 */
	@SuppressWarnings("unchecked")
	public static MethodDeclaration createDelegatingSetter(AST ast, Type type,
			String fieldName, String delegate, String prefix,
			Statement delegateIsNullAction, ModifierKeyword... modifiers) {
		// The generated setter returns its argument, so the type given here is both parameter type
		// and return type.
		MethodDeclaration setter = createSetterSignature(ast, type, fieldName,
				prefix, modifiers);

		Block body = ast.newBlock();

		// if delegate == null statement:
		if (delegateIsNullAction != null) {
			IfStatement delegateNullCheck = ast.newIfStatement();
			InfixExpression condition = ast.newInfixExpression();
			condition.setOperator(InfixExpression.Operator.EQUALS);
			condition.setLeftOperand(ast.newSimpleName(delegate));
			condition.setRightOperand(ast.newNullLiteral());
			delegateNullCheck.setExpression(condition);
			delegateNullCheck.setThenStatement(delegateIsNullAction);
			body.statements().add(delegateNullCheck);
		}

		// delegate.setField(field);
		MethodInvocation set = ast.newMethodInvocation();
		set.setExpression(ast.newSimpleName(delegate));
		set.setName(ast
				.newSimpleName(buildGetSetterName(fieldName, true, prefix)));
		// The parameter is named after the field, so this passes the new value straight to the
		// delegate.
		set.arguments().add(ast.newSimpleName(fieldName));
		body.statements().add(ast.newExpressionStatement(set));

		// return field;
		ReturnStatement ret = ast.newReturnStatement();
		ret.setExpression(ast.newSimpleName(fieldName));
		body.statements().add(ret);

		setter.setBody(body);
		return setter;
	}

	/**
	 * Overrides the superclass setter of the same name; the body forwards the value to super and
	 * then returns it.
	 */
	public static MethodDeclaration createSuperDelegatingSetter(AST ast,
			Type type, String fieldName, String prefix,
			ModifierKeyword... modifiers) {
		MethodDeclaration setter = createSetterSignature(ast, type, fieldName,
				prefix, modifiers);
		// Index 0 keeps the annotation ahead of the keyword modifiers already added.
		setter.modifiers().add(0, ASTUtil.createOverrideAnnotation(ast));

		Block body = ast.newBlock();

		// super.setField(field);
		SuperMethodInvocation set = ast.newSuperMethodInvocation();
		set.setName(ast
				.newSimpleName(buildGetSetterName(fieldName, true, prefix)));
		set.arguments().add(ast.newSimpleName(fieldName));
		body.statements().add(ast.newExpressionStatement(set));

		// return field;
		ReturnStatement ret = ast.newReturnStatement();
		ret.setExpression(ast.newSimpleName(fieldName));
		body.statements().add(ret);

		setter.setBody(body);
		return setter;
	}

	/**
	 * Creates a non-delegating getter.
	 * 
	 * @param ast
	 *            the AST
	 * @param type
	 *            the return type of the getter
	 * @param fieldName
	 *            the name of the field (= member of the class) the getter should
	 *            access
	 * @param prefix
	 *            the prefix to the method name (e.g.: "set", "get", "access")
	 * @param modifiers
	 *            the modifiers
	 * @return the generated method declaration
	 */
	public static MethodDeclaration createGetter(AST ast, Type type,
			String fieldName, String prefix, ModifierKeyword... modifiers) {

		MethodDeclaration getter = createGetterSignature(ast, type, fieldName,
				prefix, modifiers);
		Block body = ast.newBlock();

		ReturnStatement get = ast.newReturnStatement();
		// A plain simple name resolves to the field because the getter has no parameters to shadow
		// it.
		get.setExpression(ast.newSimpleName(fieldName));
		body.statements().add(get);
		getter.setBody(body);

		return getter;
	}

	/**
	 * Creates the signature of a getter.
	 * 
	 * @param ast
	 *            the AST
	 * @param type
	 *            the return type of the getter
	 * @param name
	 *            the name of the <b>field</b> the getter should access
	 * @param prefix
	 *            the prefix to the method name (e.g.: "set", "get", "access")
	 * @param modifiers
	 *            the modifiers
	 * @return the generated method declaration
	 */
	@SuppressWarnings("unchecked")
	public static MethodDeclaration createGetterSignature(AST ast, Type type,
			String name, String prefix, ModifierKeyword... modifiers) {

		MethodDeclaration getter = ast.newMethodDeclaration();
		// The type is copied because a node can belong to only one parent and may come from
		// another AST.
		getter.setReturnType2((Type) ASTNode.copySubtree(ast, type));
		getter.setName(ast.newSimpleName(buildGetSetterName(name, false, prefix)));
		// Null entries in modifiers are skipped, so callers may pass optional modifiers as null.
		for (ModifierKeyword modifier : modifiers)
			if (modifier != null)
				getter.modifiers().add(ast.newModifier(modifier));

		return getter;
	}

	/**
	 * Creates a non-delegating setter.
	 * 
	 * @param ast
	 *            the AST
	 * @param type
	 *            the return type of the setter
	 * @param fieldName
	 *            the name of the field (= member of the class) the setter should
	 *            access
	 * @param prefix
	 *            the prefix to the method name (e.g.: "set", "get", "access")
	 * @param modifiers
	 *            the modifiers
	 * @return the generated method declaration
	 */
	@SuppressWarnings("unchecked")
	public static MethodDeclaration createSetter(AST ast, Type type,
			String fieldName, String prefix, ModifierKeyword... modifiers) {

		MethodDeclaration setter = createSetterSignature(ast, type, fieldName,
				prefix, modifiers);
		Block body = ast.newBlock();

		// this.field = field;
		Assignment set = ast.newAssignment();
		FieldAccess left = ast.newFieldAccess();
		left.setExpression(ast.newThisExpression());
		left.setName(ast.newSimpleName(fieldName));
		set.setLeftHandSide(left);
		set.setRightHandSide(ast.newSimpleName(fieldName));
		body.statements().add(ast.newExpressionStatement(set));

		// return field;
		ReturnStatement ret = ast.newReturnStatement();
		// Returning the value lets callers chain or reuse the assigned value.
		ret.setExpression(ast.newSimpleName(fieldName));
		body.statements().add(ret);

		setter.setBody(body);

		return setter;
	}

	/**
	 * Creates the signature of a setter.
	 * 
	 * @param ast
	 *            the AST
	 * @param type
	 *            the return type of the setter
	 * @param name
	 *            the name of the <b>field</b> the setter should access
	 * @param prefix
	 *            the prefix to the method name (e.g.: "set", "get", "access")
	 * @param modifiers
	 *            the modifiers
	 * @return the generated method declaration
	 */
	@SuppressWarnings("unchecked")
	public static MethodDeclaration createSetterSignature(AST ast, Type type,
			String name, String prefix, ModifierKeyword... modifiers) {

		MethodDeclaration setter = ast.newMethodDeclaration();
		setter.setName(ast.newSimpleName(buildGetSetterName(name, true, prefix)));
		// Copied separately for return and parameter, since one node cannot have two parents.
		setter.setReturnType2((Type) ASTNode.copySubtree(ast, type));
		for (ModifierKeyword modifier : modifiers)
			if (modifier != null)
				setter.modifiers().add(ast.newModifier(modifier));

		SingleVariableDeclaration param = ast.newSingleVariableDeclaration();
		param.setType((Type) ASTNode.copySubtree(ast, type));
		// The parameter carries the field's name; createSetter and the delegating setters rely on
		// this to refer to the new value.
		param.setName(ast.newSimpleName(name));
		setter.parameters().add(param);

		return setter;
	}

	/**
	 * Finds the field of which the given method is the getter or setter.
	 * 
	 * @param method
	 *            the method to be checked
	 * @param fields
	 *            a collection from which getters and setters should be filtered
	 * @return a FieldInfo, if <code>method</code> is a getter or a setter
	 *         and has the correct number of arguments and a field exists with
	 *         the correct getter- or setter-ified name, <code>null</code>
	 *         otherwise
	 */
	public static FieldInfo filterGettersSetters(IMethodBinding method,
			Collection<FieldInfo> fields) {
		// Matches only the fixed "get"/"set" prefixes. The first field that matches wins. Setters
		// must have exactly one parameter of the field's exact type; getters only need zero
		// parameters, with no return type check.
		String methodName = method.getName();
		for (FieldInfo info : fields)
			// getter:
			if (methodName.equals(buildGetSetterName(info.getName(), false,
					"get"))
					&& method.getParameterTypes().length == 0)
				return info;
			// setter:
			else if (methodName.equals(buildGetSetterName(info.getName(), true,
					"set"))
					&& method.getParameterTypes().length == 1
					&& method.getParameterTypes()[0].isEqualTo(info
							.getBinding().getType()))
				return info;

		return null;
	}

}
