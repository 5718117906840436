/*
 * Rewrites field accesses inside the affected type so that reads call a getter and writes call a
 * setter, for the fields in the given collection. ModifyVisitor's inAffectedType flag gates every
 * visit method, so code outside that type is walked unchanged. Each visit method asks
 * ASTUtil.needsTransforming whether the node refers to a listed field, builds a replacement whose
 * accessor names use the prefixes from options, and swaps it in with ASTUtil.replace.
 * Sub-expressions that belong inside a replacement, such as receivers and right-hand sides, are
 * first rewritten in place through applyTo and then copied out. The method then returns false, so
 * the replaced subtree is not walked again.
 */
package org.alvinex.irop.common.visitors.modify;

import java.util.Collection;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StructuralPropertyDescriptor;
import org.eclipse.jdt.internal.corext.dom.Bindings;
import org.alvinex.irop.common.configuration.Options;
import org.alvinex.irop.common.util.info.FieldInfo;
import org.alvinex.irop.common.util.manipulation.ASTUtil;
import org.alvinex.irop.common.util.manipulation.AccessorBuilderUtil;

/**
 * Self encapsulates field accesses in an AST.
 *
 */
public class SelfEncapsulateFieldAccessVisitor extends ModifyVisitor {
	//List of fields that should be applicable for this class.
	protected Collection<FieldInfo> fields; //List of fields to process
	/**
	 * Supplies the getter and setter prefixes through getNames() for every accessor name built
	 * here.
	 */
	protected Options options;

	/**
	 * Constructor
	 * @param affectedType type to check
	 * @param fields list of fields
	 * @param options options
	 */
	public SelfEncapsulateFieldAccessVisitor(ITypeBinding affectedType,
			Collection<FieldInfo> fields, Options options) {
		super(affectedType);
		this.fields = fields;
		this.options = options;
	}

	/**
	 * The parent and location must be read before visiting, because visiting may swap the node for
	 * a new one in that slot. The result is read back from the slot and copied, since JDT rejects
	 * adding a node that already has a parent. The node must have a parent.
	 */
	private Expression applyTo(Expression node) {
		ASTNode parent = node.getParent();
		StructuralPropertyDescriptor property = node.getLocationInParent();
		node.accept(this);
		return (Expression) ASTNode.copySubtree(node.getAST(), (Expression) parent.getStructuralProperty(property));
	}

	/**
	 * Builds an invocation with no receiver; callers attach one when needed. The field is looked
	 * up by the name's resolved binding, and callers pass names that needsTransforming already
	 * accepted.
	 */
	private MethodInvocation createGetterInvocation(SimpleName name) {
		FieldInfo field = FieldInfo.findInfo(fields, Bindings.resolveExpressionBinding(name, false));
		MethodInvocation getterInvocation = name.getAST().newMethodInvocation();
		getterInvocation.setName(
				name.getAST().newSimpleName(
						AccessorBuilderUtil.buildGetSetterName(field.getName(), false, options.getNames().getPrefixGetter())));
		return getterInvocation;
	}

	/**
	 * Turns an assignment into one setter call. For example, `o.x = v` becomes `o.setX(v)`, and `x
	 * -= a + b` becomes `setX(getX() - (a + b))`.
	 */
	private MethodInvocation createSetterInvocation(Assignment node, FieldInfo field) {
		AST ast= node.getAST();
		MethodInvocation setterInvocation= ast.newMethodInvocation();
		setterInvocation.setName(
				ast.newSimpleName(
						AccessorBuilderUtil.buildGetSetterName(field.getName(), true, options.getNames().getPrefixSetter())));

		Expression receiver= null;
		Expression left= node.getLeftHandSide();
		if (left instanceof QualifiedName) {
			// The qualifier goes through handleName, so listed fields in it also become getter
			// calls, and the result has no parent.
			receiver= handleName(((QualifiedName) left).getQualifier());
			setterInvocation.setExpression(receiver);

		} else if (left instanceof FieldAccess) {
			// For `expr.x = ...`, the receiver expression is rewritten in place and copied out.
			receiver= applyTo(((FieldAccess) left).getExpression());
			setterInvocation.setExpression(receiver);
		}
		if (node.getOperator() == Assignment.Operator.ASSIGN) {
			setterInvocation.arguments().add(applyTo(node.getRightHandSide()));

		} else {
			InfixExpression inex= ast.newInfixExpression();
			inex.setOperator(convertToInfixOperator(node.getOperator()));

			MethodInvocation getterInvocation= ast.newMethodInvocation();
			getterInvocation.setName(ast.newSimpleName(AccessorBuilderUtil.buildGetSetterName(field.getName(), false, options.getNames().getPrefixGetter())));

			if (receiver != null) {
				// The receiver is already a child of the setter call, so the getter needs its own
				// copy.
				getterInvocation.setExpression((Expression)ASTNode.copySubtree(ast, receiver));
			}
			inex.setLeftOperand(getterInvocation);
			ASTNode rightValue= applyTo(node.getRightHandSide());

			// Keeps precedence intact. Without parentheses, `x *= a + b` would become `getX() * a
			// + b`.
			if (needsParentheses(node.getRightHandSide())) {
				ParenthesizedExpression p= ast.newParenthesizedExpression();
				p.setExpression((Expression)rightValue);
				rightValue= p;
			}

			inex.setRightOperand((Expression) ASTNode.copySubtree(ast, rightValue));
			setterInvocation.arguments().add(inex);
		}

		return setterInvocation;
	}

	/**
	 * Turns ++ or -- on a field into a setter call that adds or subtracts 1. For example, `o.x++`
	 * becomes `o.setX(o.getX() + 1)`, and `--x` becomes `setX(getX() - 1)`.
	 */
	private MethodInvocation createSetterInvocation(Expression expression, String operator, FieldInfo field) {
		AST ast = expression.getAST();
		MethodInvocation setterInvocation = ast.newMethodInvocation();
		setterInvocation.setName(
				ast.newSimpleName(
						AccessorBuilderUtil.buildGetSetterName(field.getName(), true, options.getNames().getPrefixSetter())));
		InfixExpression argument = ast.newInfixExpression();
		if("++".equals(operator)) {
			argument.setOperator(InfixExpression.Operator.PLUS);
		} else if("--".equals(operator)) {
			argument.setOperator(InfixExpression.Operator.MINUS);
		}

		if(expression instanceof SimpleName) {
			argument.setLeftOperand(createGetterInvocation((SimpleName)expression));
		} else if(expression instanceof QualifiedName) {
			// The receiver becomes a child of the getter, so the setter gets a copy of it.
			Expression receiver = handleName(((QualifiedName)expression).getQualifier());
			MethodInvocation getterInvocation = createGetterInvocation(((QualifiedName)expression).getName());
			getterInvocation.setExpression(receiver);
			argument.setLeftOperand(getterInvocation);
			setterInvocation.setExpression((Expression)ASTNode.copySubtree(ast, receiver));
		} else if(expression instanceof FieldAccess) {
			MethodInvocation getterInvocation = createGetterInvocation(((FieldAccess)expression).getName());
			getterInvocation.setExpression(applyTo(((FieldAccess)expression).getExpression()));
			argument.setLeftOperand(getterInvocation);
			// applyTo runs again here instead of copying, so the getter and the setter each get
			// their own receiver node.
			setterInvocation.setExpression(applyTo(((FieldAccess)expression).getExpression()));
		}
		argument.setRightOperand(ast.newNumberLiteral("1"));
		setterInvocation.arguments().add(argument);
		return setterInvocation;
	}

	/**
	 * Always returns a node without a parent. An unchanged qualified name comes back as the
	 * original node, so it is copied.
	 */
	private Expression handleName(Name name) {
		if (name instanceof QualifiedName) {
			// An unchanged name comes back as the original node, which still has its parent.
			Expression result = handleQualifiedNameRecursively((QualifiedName) name);
			return result == name ? (Expression) ASTNode.copySubtree(name.getAST(), name) : result;
		} else if (name instanceof SimpleName) {
			return handleSimpleName((SimpleName) name);
		}
		return null;
	}

	/**
	 * Rebuilds a qualified name from the leftmost qualifier outward. For `a.b.c` with only b
	 * listed: `a` is copied, `a.b` becomes `a.getB()`, and because that receiver is no longer a
	 * Name, `c` becomes the field access `a.getB().c`.
	 */
	private Expression handleQualifiedNameRecursively(QualifiedName name) {
		Expression receiver;
		if (name.getQualifier() instanceof SimpleName) {
			if (ASTUtil.needsTransforming(name.getQualifier(), fields)) {
				receiver = createGetterInvocation((SimpleName)name.getQualifier());
			} else {
				receiver = (Expression) ASTNode.copySubtree(name.getAST(), name.getQualifier());
			}
		} else {
			receiver= handleQualifiedNameRecursively((QualifiedName) name.getQualifier());
			// A QualifiedName here is the original node, returned unchanged by the recursive call,
			// so it still has a parent and must be copied.
			if (receiver instanceof QualifiedName) {
				receiver= (Expression) ASTNode.copySubtree(name.getAST(), receiver);
			}
		}

		if (ASTUtil.needsTransforming(name.getName(), fields)) {
			MethodInvocation getter= createGetterInvocation(name.getName());
			getter.setExpression(receiver);
			return getter;

		} else if (receiver instanceof Name) {
			// Returns the original node itself. Callers compare by identity with it to tell that
			// nothing changed.
			return name;

		} else {
			FieldAccess access= name.getAST().newFieldAccess();
			access.setExpression(receiver);
			access.setName(name.getAST().newSimpleName(name.getName().getIdentifier()));
			return access;
		}
	}

	/**
	 * Copies an unchanged name so the result is always parentless, like a getter call.
	 */
	private Expression handleSimpleName(SimpleName name) {
		if (ASTUtil.needsTransforming(name, fields)) {
			return createGetterInvocation(name);
		} else {
			return (Expression) ASTNode.copySubtree(name.getAST(), name);
		}
	}

	@Override
	public boolean visit(Assignment node) {
		// Outside the affected type, the default visit behaviour applies.
		if(!inAffectedType) return super.visit(node);

		Expression left= node.getLeftHandSide();
		// Writes to array elements do not become setter calls. Returning true lets the array
		// expression be visited, so a field inside it can become a getter read.
		if (ASTUtil.needsTransforming(left, fields) && !(left instanceof ArrayAccess)) {
			FieldInfo field = FieldInfo.findInfo(fields, Bindings.resolveExpressionBinding(left, false));
			// Final fields inherited from a superclass keep their plain assignment. The method
			// still returns false, so that assignment's children are not visited.
			if(!field.isFromSuperclass() || !Flags.isFinal(field.getBinding().getModifiers())) {
				MethodInvocation setterInvocation = createSetterInvocation(node, field);
				ASTUtil.replace(node, setterInvocation);
			}
			return false;
		}
		return true;
	}

	@Override
	public boolean visit(FieldAccess node) {
		if(!inAffectedType) return super.visit(node);

		// For example, `this.x` becomes `this.getX()`, with the receiver expression rewritten
		// first.
		if (ASTUtil.needsTransforming(node.getName(), fields)) {
			MethodInvocation getterInvocation = createGetterInvocation(node.getName());
			getterInvocation.setExpression(applyTo(node.getExpression()));
			ASTUtil.replace(node, getterInvocation);
			return false;
		}
		return true;
	}

	@Override
	public boolean visit(PostfixExpression node) {
		if(!inAffectedType) return super.visit(node);

		Expression operand = node.getOperand();
		// For example, `x++` becomes `setX(getX() + 1)`.
		if (ASTUtil.needsTransforming(operand, fields)) {
			FieldInfo field = FieldInfo.findInfo(fields, Bindings.resolveExpressionBinding(operand, false));
			MethodInvocation setter = createSetterInvocation(operand, node.getOperator().toString(), field);
			ASTUtil.replace(node, setter);
			return false;
		}
		return true;
	}

	@Override
	public boolean visit(PrefixExpression node) {
		if(!inAffectedType) return super.visit(node);

		Expression operand = node.getOperand();
		if (ASTUtil.needsTransforming(operand, fields)) {
			PrefixExpression.Operator operator= node.getOperator();
			// Other prefix operators, such as `-x` or `!flag`, only read the field. Returning true
			// lets visit(SimpleName) turn the operand into a getter call.
			if (operator == PrefixExpression.Operator.INCREMENT || operator == PrefixExpression.Operator.DECREMENT) {
				FieldInfo field = FieldInfo.findInfo(fields, Bindings.resolveExpressionBinding(operand, false));
				MethodInvocation setter = createSetterInvocation(operand, operator.toString(), field);
				ASTUtil.replace(node, setter);
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean visit(QualifiedName node) {
		if(!inAffectedType) return super.visit(node);

		// ASTNode.equals compares identity, so a replacement happens only when the recursive
		// handler built a new node.
		Expression result= handleQualifiedNameRecursively(node);
		if (!node.equals(result)) {
			ASTUtil.replace(node, result);
		}
		return false;
	}

	@Override
	public boolean visit(SimpleName node) {
		if(!inAffectedType) return super.visit(node);

		// Names that are written are handled earlier by the Assignment, Postfix and Prefix visits,
		// which return false. A name that reaches this point is treated as a read.
		if (ASTUtil.needsTransforming(node, fields)) {
			MethodInvocation getter = createGetterInvocation(node);
			ASTUtil.replace(node, getter);
		}
		return false;
	}

	/**
	 * Maps each compound assignment operator to its binary operator, for example `<<=` to `<<`.
	 * Plain ASSIGN has no mapping, and the caller handles that case separately.
	 */
	private InfixExpression.Operator convertToInfixOperator(Assignment.Operator operator) {
		if (operator.equals(Assignment.Operator.PLUS_ASSIGN))
			return InfixExpression.Operator.PLUS;
		if (operator.equals(Assignment.Operator.MINUS_ASSIGN))
			return InfixExpression.Operator.MINUS;
		if (operator.equals(Assignment.Operator.TIMES_ASSIGN))
			return InfixExpression.Operator.TIMES;
		if (operator.equals(Assignment.Operator.DIVIDE_ASSIGN))
			return InfixExpression.Operator.DIVIDE;
		if (operator.equals(Assignment.Operator.BIT_AND_ASSIGN))
			return InfixExpression.Operator.AND;
		if (operator.equals(Assignment.Operator.BIT_OR_ASSIGN))
			return InfixExpression.Operator.OR;
		if (operator.equals(Assignment.Operator.BIT_XOR_ASSIGN))
			return InfixExpression.Operator.XOR;
		if (operator.equals(Assignment.Operator.REMAINDER_ASSIGN))
			return InfixExpression.Operator.REMAINDER;
		if (operator.equals(Assignment.Operator.LEFT_SHIFT_ASSIGN))
			return InfixExpression.Operator.LEFT_SHIFT;
		if (operator.equals(Assignment.Operator.RIGHT_SHIFT_SIGNED_ASSIGN))
			return InfixExpression.Operator.RIGHT_SHIFT_SIGNED;
		if (operator.equals(Assignment.Operator.RIGHT_SHIFT_UNSIGNED_ASSIGN))
			return InfixExpression.Operator.RIGHT_SHIFT_UNSIGNED;
		// Eclipse's Assert.isTrue(false, ...) throws AssertionFailedException, so the following
		// return is never reached.
		Assert.isTrue(false, "Cannot convert assignment operator");
		return null;
	}

	/**
	 * Lists the expression kinds that become wrong or ambiguous when placed bare as the right
	 * operand of an infix expression. Names, literals, invocations and parenthesized expressions
	 * are not listed, so they are used as they are.
	 */
	private boolean needsParentheses(Expression expression) {
		int type= expression.getNodeType();
		return type == ASTNode.CONDITIONAL_EXPRESSION ||
			   type == ASTNode.INFIX_EXPRESSION ||
			   type == ASTNode.INSTANCEOF_EXPRESSION ||
			   type == ASTNode.POSTFIX_EXPRESSION ||
			   type == ASTNode.CAST_EXPRESSION ||
			   type == ASTNode.PREFIX_EXPRESSION;
	}
}
