package org.alvinex.irop.common.visitors.collect;

import java.util.Collection;

import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.alvinex.irop.common.util.info.FieldInfo;
import org.alvinex.irop.common.util.manipulation.ASTUtil;
import org.alvinex.irop.common.util.manipulation.AccessorBuilderUtil;

/**
 *
 * Fixes visibility of accessors. Records the highest visibility of
 * existing non-private getters/setters declared for the fields.
 *
 */
public class FixAccessorVisibilityVisitor extends CollectVisitor {

	private Collection<FieldInfo> fields; //list of fields

	/**
	 * Constructor
	 * @param fields fields list
	 */
	public FixAccessorVisibilityVisitor(Collection<FieldInfo> fields) {
		// No affected type is needed here; matching is done against each field's declaring class
		// instead.
		super(null);
		this.fields = fields;
	}

	@Override
	public boolean visit(MethodDeclaration node) {
		//Skip static methods
		if (Flags.isStatic(node.getModifiers()))
			return true;
		//Check if this method is a getter/setter for some field
		FieldInfo field = AccessorBuilderUtil.filterGettersSetters(node.resolveBinding(), fields);
		if (field != null) {
			AbstractTypeDeclaration parent = ASTUtil.getParent(node, AbstractTypeDeclaration.class);
			// The accessor only counts when it sits in the class that declares the field.
			if (parent != null && field.getBinding().getDeclaringClass().isEqualTo(parent.resolveBinding())) {
				//Getter:
				if (node.getName().getIdentifier().startsWith("get") && !Flags.isPrivate(node.getModifiers()))
					field.setGetterVisibility(ASTUtil.maxVisibility(field.getGetterVisibility(), ASTUtil.getVisibility(node)));
				//Setter:
				else if (node.getName().getIdentifier().startsWith("set") && !Flags.isPrivate(node.getModifiers()))
					field.setSetterVisibility(ASTUtil.maxVisibility(field.getSetterVisibility(), ASTUtil.getVisibility(node)));
			}
		}
		return true;
	}
}
