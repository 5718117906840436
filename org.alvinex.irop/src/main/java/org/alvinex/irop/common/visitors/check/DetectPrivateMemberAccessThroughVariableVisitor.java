package org.alvinex.irop.common.visitors.check;

import java.util.Collection;

import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.alvinex.irop.common.preconditions.Precondition;
import org.alvinex.irop.common.preconditions.Preconditions;
import org.alvinex.irop.common.util.info.FieldInfo;
import org.alvinex.irop.common.util.info.MethodInfo;
import org.alvinex.irop.common.util.manipulation.ASTUtil;

/**
 * One of the detecting visitors. This detects the common violation of a
 * precondition:
 * <ol>
 * <li>It looks for accesses to members (fields and methods) where two
 * requirements have to be fulfilled:</li>
 * <ol style="list-style-type: lower-alpha;">
 * <li>The access is subject-bound,</li>
 * <li>The accessed member is private.</li>
 * </ol>
 * </ol>
 * 
 */
public class DetectPrivateMemberAccessThroughVariableVisitor extends
		CheckVisitor {

	/**
	 * All fields which are declared inside of the affected type.
	 */
	private Collection<FieldInfo> fields;
	/**
	 * All methods which are declared inside of the affected type.
	 */
	private Collection<MethodInfo> methods;

	public DetectPrivateMemberAccessThroughVariableVisitor(
			Preconditions preconditions, ITypeBinding affectedType,
			Collection<FieldInfo> fields, Collection<MethodInfo> methods) {
		super(preconditions, affectedType);
		this.fields = fields;
		this.methods = methods;
	}

	@Override
	public boolean visit(QualifiedName node) {
		// Only names whose enclosing type declaration is the affected type are examined; accesses
		// from other types are ignored.
		final AbstractTypeDeclaration nodeScope = ASTUtil.getParent(node,
				AbstractTypeDeclaration.class);
		// we are only interested in fields of the subject...
		if (nodeScope != null && affectedType.isEqualTo(nodeScope.resolveBinding())) {

			// let's see...
			final IBinding binding = node.resolveBinding();
			if (binding != null && binding.getKind() == IBinding.VARIABLE
					&& node.getQualifier() != null) {
				// Only fields from the given collection are reported, so the qualified name must
				// refer to one of the affected type's own fields.
				final FieldInfo info = FieldInfo.findInfo(fields, binding);
				IBinding qualifierBinding = node.getQualifier()
						.resolveBinding();
				if (info != null && Flags.isPrivate(info.getBinding().getModifiers())
						&& qualifierBinding != null
						&& qualifierBinding.getKind() == IBinding.VARIABLE) {
					final ITypeBinding type = ((IVariableBinding) qualifierBinding)
							.getType();
					// The declaration type is compared so that parameterized uses of the affected
					// type still match. Example: other.secret inside the affected type, where
					// other has that type.
					if (type != null && affectedType.isEqualTo(type.getTypeDeclaration())) {
						preconditions.add(
								Precondition.Code.PC_SUBJECT_PRIVATE_MEMBER_ACCESS,
								node.toString());
					}
				}
			}
		}
		return super.visit(node);
	}

	@Override
	public boolean visit(MethodInvocation node) {
		AbstractTypeDeclaration nodeScope = ASTUtil.getParent(node,
				AbstractTypeDeclaration.class);
		// we are only interested in methods of the subject...
		if (nodeScope != null && affectedType.isEqualTo(nodeScope.resolveBinding())) {

			// let's see...
			Expression expression = node.getExpression();
			// Unqualified calls and calls on this are not accesses through a variable and are not
			// reported.
			if (expression != null) {
				if (!(expression instanceof ThisExpression)) {
					final IMethodBinding methodBinding = node
							.resolveMethodBinding();
					final MethodInfo info = MethodInfo.findInfo(methods,
							methodBinding);
					if (info != null
							&& Flags
									.isPrivate(info.getBinding().getModifiers())) {
						// if `expression` is of type `affectedType`, then prec
						// is violated
						ITypeBinding exprClass = expression.resolveTypeBinding();
						// As in the field check, the declaration type is compared so that
						// parameterized uses of the affected type still match.
						if (exprClass != null && affectedType.isEqualTo(exprClass.getTypeDeclaration())) {
							preconditions
									.add(
											Precondition.Code.PC_SUBJECT_PRIVATE_MEMBER_ACCESS,
											node.toString());
						}
					}
				}
			}
		}
		return super.visit(node);
	}

}
