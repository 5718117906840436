package org.alvinex.irop.common.visitors.check;

import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.alvinex.irop.common.preconditions.Precondition;
import org.alvinex.irop.common.preconditions.Preconditions;
import org.alvinex.irop.common.util.info.FieldInfo;

/**
 * Detects field initializers that call methods on {@code this} or call
 * private methods.
 * 
 */
public class InitializerVisitor extends CheckVisitor {

	/**
	 * The field being checked by this visitor.
	 */
	private FieldInfo affectedField;

	/**
	 * No affected type is set; affectedField must be set via setAffectedField before visiting, or
	 * reporting throws a NullPointerException.
	 */
	public InitializerVisitor(Preconditions preconditions) {
		super(preconditions, null);
	}

	@Override
	public boolean visit(MethodInvocation node) {
		// Both checks run on their own, so one call can add two preconditions.
		if (node.getExpression() == null
				|| node.getExpression() instanceof ThisExpression) {
			preconditions.add(
					Precondition.Code.PC_FIELD_INITIALIZER_CALLS_ON_THIS,
					affectedField.getName());
		}
		if (node.resolveMethodBinding() != null
				&& Flags.isPrivate(node.resolveMethodBinding().getModifiers())) {
			preconditions
			.add(
					Precondition.Code.PC_FIELD_INITIALIZER_CALLS_PRIVATE_METHOD,
					affectedField.getName());
		}
		return super.visit(node);
	}

	/**
	 * Specifies what field to test.
	 * 
	 * @param affectedField
	 *            the field which initializer will be tested.
	 */
	public void setAffectedField(FieldInfo affectedField) {
		this.affectedField = affectedField;
	}

}
