/*
 * Rewrites the qualifier of each qualified this expression, for example Outer.this, to a fresh
 * copy of the given name, leaving unqualified this unchanged.
 */
package org.alvinex.irop.rop.visitors.modify;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.ThisExpression;

public class TransformThisExpressionVisitor extends ASTVisitor {
	private Name name;
	
	public TransformThisExpressionVisitor(final Name classname) {
		name = classname;
	}
	
	@Override
	public boolean visit(final ThisExpression node) {
		if (node.getQualifier() != null) {
			// A new copy is made for each match because one name node cannot belong to several
			// parents.
			node.setQualifier((Name) ASTNode.copySubtree(node.getAST(), name));
		}
		return true;
	}
}
