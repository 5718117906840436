/*
 * Binds one option to a bean property of a given Options object; subclasses fix the value type and
 * supply the default returned when reading fails.
 */
package org.alvinex.irop.common.configuration;

import java.beans.IntrospectionException;

public abstract class OptionDescriptor<T> extends UserChoiceDescriptor<T>{
	private Options options;

	protected OptionDescriptor(Options options, String propertyName,
			String displayName, String description, T defaultValue) throws IntrospectionException {
		super(propertyName, displayName, description, defaultValue);
		this.options = options;
	}

	protected Object getPropertyOwner() {
		return options;
	}

	protected Class<Options> getPropertyOwnerClass() {
		return Options.class;
	}
}
