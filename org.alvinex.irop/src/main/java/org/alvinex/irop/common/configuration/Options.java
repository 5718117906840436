/*
 * Holds the settings for one subject type: the Names built from it and a flag for multiple
 * instances per role, exposed as bean properties for option descriptors.
 */
package org.alvinex.irop.common.configuration;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;

public class Options {
	// property names are important
	private Names names;
	/**
	 * Off unless set; its getter uses the "is" prefix, which bean introspection accepts for
	 * boolean properties.
	 */
	private boolean multipleInstancesPerRole = false; 
	

	public Options(IType subjectType) throws JavaModelException {
		setNames(new Names(subjectType));
	}


	public void setNames(Names names) {
		this.names = names;
	}

	public Names getNames() {
		return names;
	}

	public void setMultipleInstancesPerRole(boolean multipleInstancesPerRole) {
		this.multipleInstancesPerRole = multipleInstancesPerRole;
	}

	public boolean isMultipleInstancesPerRole() {
		return multipleInstancesPerRole;
	}
}
