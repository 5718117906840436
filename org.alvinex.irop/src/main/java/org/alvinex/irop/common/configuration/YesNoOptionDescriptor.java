/*
 * A Boolean option descriptor for Options properties; false is used when no default is given.
 */
package org.alvinex.irop.common.configuration;

import java.beans.IntrospectionException;

public class YesNoOptionDescriptor extends OptionDescriptor<Boolean> {

	public YesNoOptionDescriptor(Options options, String propertyName,
			String displayName, String description, Boolean defaultValue) 
		throws IntrospectionException {
		super(options, propertyName, displayName, description, defaultValue);
	}
	
	public YesNoOptionDescriptor(Options options, String propertyName,
			String displayName, String description) 
	throws IntrospectionException {
		// false becomes the value getValue returns if reading the property fails.
		this(options, propertyName, displayName, description, false);
	}
}
