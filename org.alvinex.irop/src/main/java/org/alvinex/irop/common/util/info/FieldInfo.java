/*
 * Describes one field for code generation: its binding, the original and target AST types, an
 * optional initializer, whether it comes from a superclass, and separate getter and setter
 * visibilities. The constructor derives both visibilities from the field's modifiers, and findInfo
 * looks up an entry in a collection by binding.
 */
package org.alvinex.irop.common.util.info;

import java.util.Collection;

import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Modifier.ModifierKeyword;
import org.eclipse.jdt.core.dom.Type;
import org.alvinex.irop.common.util.manipulation.ASTUtil;

public class FieldInfo {

	private Expression initializer;
	private boolean fromSuperclass;
	private Modifier.ModifierKeyword getterVisibility, setterVisibility;
	private IVariableBinding binding;
	private Type originalType;
	private Type type;

	public static FieldInfo findInfo(Collection<FieldInfo> fields, IBinding binding) {
		if (binding instanceof IVariableBinding) {
			for (FieldInfo field : fields) {
				// Compares with the variable declaration so a binding seen through a parameterized
				// type still matches the stored field; a non-variable binding or no match gives
				// null.
				if (field.getBinding().isEqualTo(((IVariableBinding) binding).getVariableDeclaration())) {
					return field;
				}
			}
		}
		return null;
	}

	public FieldInfo(IVariableBinding binding, Type type, Type originalType, boolean fromSuperclass) {
		this.binding = binding;
		this.type = type;
		this.originalType = originalType;
		this.fromSuperclass = fromSuperclass;

		Modifier.ModifierKeyword visibility;
		// For an inherited field, the accessor visibility combines the field's own visibility with
		// protected through ASTUtil.maxVisibility instead of using the modifiers alone.
		if (fromSuperclass) {
			visibility = ASTUtil.maxVisibility(ASTUtil.getVisibility(binding.getModifiers()),
					Modifier.ModifierKeyword.PROTECTED_KEYWORD);
		} else {
			visibility = ASTUtil.getVisibility(binding.getModifiers());
		}

		// Both accessors start with the same visibility and can be changed independently through
		// their setters.
		this.getterVisibility = visibility;
		this.setterVisibility = visibility;
	}

	public Type getOriginalType() {
		return this.originalType;
	}

	public Type getType() {
		return type;
	}

	public IVariableBinding getBinding() {
		return binding;
	}

	public ModifierKeyword getGetterVisibility() {
		return getterVisibility;
	}

	public String getName() {
		return this.binding.getName();
	}

	public String getQualifiedTypeName() {
		return this.binding.getType().getQualifiedName();
	}

	public ModifierKeyword getSetterVisibility() {
		return setterVisibility;
	}

	public void setGetterVisibility(ModifierKeyword getterVisibility) {
		this.getterVisibility = getterVisibility;
	}

	public void setSetterVisibility(ModifierKeyword setterVisibility) {
		this.setterVisibility = setterVisibility;
	}

	@Override
	public String toString() {
		return binding.getName() + " [getterVis=" + getterVisibility + ", setterVis=" + setterVisibility
				+ ", fromSuperclass=" + fromSuperclass + "]";
	}

	public Expression getInitializer() {
		return initializer;
	}

	public void setInitializer(Expression initializer) {
		this.initializer = initializer;
	}

	public boolean isFromSuperclass() {
		return fromSuperclass;
	}

	/**
	 * Changing this later does not recompute the accessor visibilities chosen in the constructor.
	 */
	public void setFromSuperclass(boolean fromSuperclass) {
		this.fromSuperclass = fromSuperclass;
	}
}
