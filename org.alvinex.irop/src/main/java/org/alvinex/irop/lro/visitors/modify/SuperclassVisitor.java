/*
 * Prepares a superclass of the subject. For collected fields that this superclass declares, it
 * adds a plain getter and, unless the field is final, a setter. It also keeps the affected type's
 * constructors out of the visit.
 */
package org.alvinex.irop.lro.visitors.modify;

import java.util.Collection;

import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.alvinex.irop.common.configuration.Options;
import org.alvinex.irop.common.util.info.FieldInfo;
import org.alvinex.irop.common.util.manipulation.ASTUtil;
import org.alvinex.irop.common.util.manipulation.AccessorBuilderUtil;
import org.alvinex.irop.common.visitors.modify.SelfEncapsulateFieldAccessVisitor;

public class SuperclassVisitor extends SelfEncapsulateFieldAccessVisitor {

	public SuperclassVisitor(ITypeBinding affectedType, Collection<FieldInfo> fields, Options options) {
		super(affectedType, fields, options);
	}

	@Override
	protected void processAffectedType(TypeDeclaration node) {
		for (FieldInfo field : fields) {
			
			// if declared in superclass, add getter and (unless final) setter
			if (field.isFromSuperclass() && field.getBinding().getDeclaringClass().isEqualTo(node.resolveBinding())) {
				node.bodyDeclarations().add(AccessorBuilderUtil.createGetter(node.getAST(), field.getOriginalType(), field.getName(), options.getNames().getPrefixGetter(), ASTUtil.maxVisibility(field.getGetterVisibility(), null)));
				// A final field gets no setter, since assigning it outside a constructor or
				// initializer would not compile.
				if (!Flags.isFinal(field.getBinding().getModifiers())) node.bodyDeclarations().add(AccessorBuilderUtil.createSetter(node.getAST(), field.getOriginalType(), field.getName(), options.getNames().getPrefixSetter(), ASTUtil.maxVisibility(field.getSetterVisibility(), null)));
			}
		}
	}

	@Override
	public boolean visit(MethodDeclaration node) {
		if (inAffectedType) {
			// Returning false skips the constructor's children, so the inherited field-access
			// handling never reaches constructor bodies of the affected type.
			if (node.isConstructor()) return false;
			return super.visit(node);
		} else {
			return super.visit(node);
		}
	}
	
}
