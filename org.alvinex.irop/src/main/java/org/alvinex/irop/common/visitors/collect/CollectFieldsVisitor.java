package org.alvinex.irop.common.visitors.collect;

import java.util.Collection;

import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.alvinex.irop.common.util.info.FieldInfo;
import org.alvinex.irop.common.util.manipulation.ASTUtil;

/**
 *
 * Collects all fields in the given class, excluding static fields
 * and name of the new class is given.
 *
 */
public class CollectFieldsVisitor extends CollectVisitor {
	/**
	 * Passed to each FieldInfo built afterwards, so it must be set before the visitor walks a
	 * superclass declaration.
	 */
	private boolean flagSuperclass = false; // Are the collected fields marked as coming from a superclass?
	private Collection<FieldInfo> fields; //List of fields to return to the collector

	private ITypeBinding subjectBinding; //Type for which the accessors must be written

	/**
	 * Constructor
	 * @param affectedType type to check
	 * @param subjectBinding type to which resulting type should belong
	 * @param fields list to return to the collector
	 */
	public CollectFieldsVisitor(ITypeBinding affectedType,
			ITypeBinding subjectBinding, Collection<FieldInfo> fields) {
		super(affectedType);
		this.subjectBinding = subjectBinding;
		this.fields = fields;
	}

	@Override
	public boolean visit(FieldDeclaration node) {
		// Returning false for static fields and after collecting keeps the walk from descending
		// into initializers.
		if (Flags.isStatic(node.getModifiers()))
			return false;
		else {
			//Add field to the list
			for(Object o : node.fragments()) {
				if(o instanceof VariableDeclarationFragment) {
					VariableDeclarationFragment fragment = (VariableDeclarationFragment) o;
					// Only fields declared in affectedType are kept, so fields of nested or
					// anonymous types in the same tree are skipped.
					if(fragment.resolveBinding().getDeclaringClass().isEqualTo(affectedType)) {
						// The type is rebuilt as a resolved, qualified type relative to
						// subjectBinding; the original type node is kept as well.
						FieldInfo field = new FieldInfo(fragment.resolveBinding(),
								ASTUtil.buildResolvedQualifiedType(subjectBinding, node.getType().resolveBinding(), node.getAST()),
								node.getType(),
								flagSuperclass);
						field.setInitializer(fragment.getInitializer());
						fields.add(field);
					}
				}
			}
			return false;
		}
	}

	public void setFlagSuperclass(boolean flagSuperclass) {
		this.flagSuperclass = flagSuperclass;
	}
}
