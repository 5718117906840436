package org.alvinex.irop.common.visitors.modify;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ArrayType;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.QualifiedType;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.WildcardType;
import org.alvinex.irop.common.util.manipulation.ASTUtil;

/**
 *
 * Rewrites the types used in a field initializer to resolved, qualified types
 * relative to the subject type.
 *
 */
public class FieldInitializerVisitor extends ModifyVisitor {

	private ITypeBinding subjectBinding; //Type for which the accessors must be written

	private ASTNode affected;

	/**
	 * Constructor
	 * @param subjectBinding type representing the created class
	 */
	public FieldInitializerVisitor(ITypeBinding subjectBinding) {
		this.subjectBinding = subjectBinding;
	}

	@Override
	public boolean visit(ArrayType node) {
		return processType(node);
	}

	@Override
	public boolean visit(ParameterizedType node) {
		return processType(node);
	}

	@Override
	public boolean visit(PrimitiveType node) {
		return processType(node);
	}

	@Override
	public boolean visit(QualifiedType node) {
		return processType(node);
	}

	@Override
	public boolean visit(SimpleType node) {
        return processType(node);
	}

	@Override
	public boolean visit(WildcardType node) {
		return processType(node);
	}

    /**
     * Returns false so children of a replaced type are not visited again; the replacement is
     * already fully qualified.
     */
    private boolean processType(Type node) {
        Type q = qualifyType(node);

        // The identity check avoids replacing a node with itself when the binding could not be
        // resolved.
        if (q != node) {
            ASTUtil.replace(node, q);
        }

        return false;
    }

	private Type qualifyType(Type type) {
		ITypeBinding binding = type.resolveBinding();

		if (binding != null) {
			return ASTUtil.buildResolvedQualifiedType(subjectBinding, binding, type.getAST());
		}

		return type;
	}

	/**
	 * Process the initializer for a field
	 * @param <Node> The type of node to replace
	 * @param node the node to replace
 	 * @return the new node
	 */
	public <Node extends ASTNode> Node process(Node node) {
		// A type root cannot be replaced in place because it has no parent here, so it is
		// qualified directly and the new node is returned.
		if (node instanceof Type)
			affected = qualifyType((Type) node);
		else
			affected = node;

		if (affected != null)
			affected.accept(this);
		// The caller must use the returned node, which may differ from the argument.
		return (Node) affected;
	}
}
