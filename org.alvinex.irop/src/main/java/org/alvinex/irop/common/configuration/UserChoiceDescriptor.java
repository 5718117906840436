/*
 * Links a user-editable setting to the getter and setter that bean introspection finds on the
 * owner class, and keeps a display name, a description and a fallback value. Reads and writes call
 * those methods reflectively on the owner object, and failures are logged rather than thrown.
 */
package org.alvinex.irop.common.configuration;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.alvinex.irop.plugin.IROPPlugin;

public abstract class UserChoiceDescriptor<T> {
	private PropertyDescriptor property;
	private String displayName;
	private String description;
	private T defaultValue;
	
	protected UserChoiceDescriptor(String propertyName, String displayName,
			String description, T defaultValue) throws IntrospectionException {
		// getPropertyOwnerClass runs here, before subclass fields are assigned, so it must not
		// depend on them; missing accessors make this throw IntrospectionException.
		this.property = new PropertyDescriptor(propertyName, getPropertyOwnerClass());
		this.displayName = displayName;
		this.description = description;
		this.defaultValue = defaultValue;
	}
	
	@SuppressWarnings("unchecked")
	public T getValue() {
		Method getter = property.getReadMethod();
		try {
			return (T) getter.invoke(getPropertyOwner());
		} catch (Exception e) {
			IROPPlugin.getDefault().getLog().log(new Status(
				IStatus.ERROR, 
				"org.alvinex.irop", 
				"Unable to retrieve value of property: " + property.getName(),
				e
			));
			// After logging, any failure of the reflective read yields the default value.
			return defaultValue;
		}
	}
	
	public void setValue(Object value) {
		Method setter = property.getWriteMethod();
		try {
			// On failure the owner keeps its previous value and the caller is not told.
			setter.invoke(getPropertyOwner(), value);
		} catch (Exception e) {
			IROPPlugin.getDefault().getLog().log(new Status(
				IStatus.ERROR, 
				"org.alvinex.irop", 
				"Unable to set value \"" + value + "\" for property: " + property.getName(),
				e
			));
		}
	}

	public String getDisplayName() {
		return displayName;
	}
	
	public String getDescription() {
		return description;
	}
	
	protected abstract Object getPropertyOwner();
	protected abstract Class<?> getPropertyOwnerClass();
}
