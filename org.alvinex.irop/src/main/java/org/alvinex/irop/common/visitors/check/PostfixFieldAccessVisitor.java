package org.alvinex.irop.common.visitors.check;

import java.util.Collection;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.alvinex.irop.common.preconditions.Precondition;
import org.alvinex.irop.common.preconditions.Preconditions;
import org.alvinex.irop.common.util.info.FieldInfo;
import org.alvinex.irop.common.util.manipulation.ASTUtil;

/**
 * One of the detecting visitors. This detects the common violation of a
 * precondition. Checks violations of
 * {@link Precondition.Code#PC_POSTFIX_FIELD_ACCESS}.
 * 
 */
public class PostfixFieldAccessVisitor extends CheckVisitor {

	/**
	 * The fields that are interesting for us (all analyzed fields).
	 */
	private Collection<FieldInfo> fields;

	public PostfixFieldAccessVisitor(Preconditions preconditions,
			Collection<FieldInfo> fields) {
		super(preconditions);
		this.fields = fields;
	}

	@Override
	public boolean visit(PostfixExpression node) {
		Expression operand = node.getOperand();
		if (ASTUtil.needsTransforming(operand, fields)) {
			// A postfix used as a whole statement discards its value, so only uses whose old value
			// is consumed by an enclosing expression are reported.
			if (!(node.getParent() instanceof ExpressionStatement)) {
				preconditions.add(
						Precondition.Code.PC_POSTFIX_FIELD_ACCESS,
						node.toString() + "\" in \"" + node.getParent().toString()
								+ "\".");
				// Children are not visited, so nested postfix expressions inside a reported one
				// add no further entries.
				return false; // already found a violation, don't search deeper
			}
		}
		return super.visit(node);
	}

}
