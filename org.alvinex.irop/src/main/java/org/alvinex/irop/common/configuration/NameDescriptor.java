/*
 * Binds one naming choice, a String property of a given Names object read and written by
 * reflection, with the empty string as its default value.
 */
package org.alvinex.irop.common.configuration;

import java.beans.IntrospectionException;

public class NameDescriptor extends UserChoiceDescriptor<String> {
	private Names names;

	public NameDescriptor(Names names, String propertyName,
			String displayName, String description) throws IntrospectionException {
		super(propertyName, displayName, description, "");
		this.names = names;
	}

	protected Object getPropertyOwner() {
		return names;
	}

	protected Class<?> getPropertyOwnerClass() {
		return Names.class;
	}
}
