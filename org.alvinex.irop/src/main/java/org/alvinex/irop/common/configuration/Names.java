/*
 * Holds each name the generated code uses for one subject type. Most method, variable, prefix and
 * exception names start as fixed literals. The core, state, role and null-role type names are
 * built from the subject's simple name. Every naming field except the type-parameter list has a
 * getter, and most have a setter, so the bean-style descriptors can read and replace names one at
 * a time. The ...Suffix getters append the subject's type parameters, so generated type references
 * carry the subject's generics, and the qualify helpers add a package prefix except for the
 * default package.
 */
package org.alvinex.irop.common.configuration;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeParameter;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ITypeBinding;

public class Names {
	private String subject;
	private String subjectPackage;
	/**
	 * Source text of the subject's type parameters, e.g. "<T, U>", or the empty string when the
	 * subject is not generic; only the ...Suffix getters read it.
	 */
	private String subjectTypeParameters;

	private String core;
	private String state;
	private String role;
	private String nullRole;
	private String delegate;
	/**
	 * Name of the accessor method for the core, not of the core type itself: getCore() returns the
	 * type name in core, and getGetCore() returns this one.
	 */
	private String getCore;
	private String setCore;
	private String initState;
	private String addRole;
	private String createRole;
	private String getRole;
	private String hasRole;
	private String removeRole;
	private String isIdentical;
	private String roles;
	private String coreVar;
	private String stateVar;

	private String prefixSuper;
	/**
	 * Prefix of the interface name that replaces a superclass; qualifySuperclassInterface prepends
	 * it.
	 */
	private String prefixSuperclass;
	private String prefixGetter;
	private String prefixSetter;
	
	/**
	 * Dotted package name where the three exception classes named below are placed.
	 */
	private String exceptionPackage;
	private String roleAlreadyPresentException;
  private String creationException;
	private String roleNotPresentException;
	private String rolesType;

	/**
	 * Fixed defaults are set first, then the names taken from the subject; setters called
	 * afterwards override either kind. JavaModelException comes from reading the subject's type
	 * parameters.
	 */
	public Names(IType subjectType) throws JavaModelException {
		// Must start empty because the loop below appends to it.
		subjectTypeParameters = "";
		delegate = "Delegate";
		getCore = "getCore";
		setCore = "setCore";
		initState = "initState";
		addRole = "addRole";
		createRole = "createRole";
		getRole = "getRole";
		hasRole = "hasRole";
		removeRole = "removeRole";
		isIdentical = "isIdentical";
		roles = "roles";
		coreVar = "core";
		stateVar = "state";
		prefixSuper = "_super_";
		prefixSuperclass = "I_ROP_";
		prefixGetter = "_get";
		prefixSetter = "_set";
		exceptionPackage = "org.alvinex.irop.exceptions";
		roleAlreadyPresentException = "RoleAlreadyPresentException";
    creationException = "CreationException";
		roleNotPresentException = "RoleNotPresentException";
		rolesType = "R";
		
		// Derived names are computed once here, so a later setSubject-free change such as setCore
		// alters only that field and never the others built from the subject name.
		subject = subjectType.getElementName();
		subjectPackage = subjectType.getPackageFragment().getElementName();
		// For a subject named Account this gives AccountCore, then AccountState, AccountRole and
		// AccountNullRole below.
		core = subjectType.getElementName() + "Core";
		state = subjectType.getElementName() + "State";
		role = subjectType.getElementName() + "Role";
		nullRole = subjectType.getElementName() + "NullRole";
		
		// For parameters T and U each name is appended with ", ", giving "<T, U, "; the last two
		// characters are then cut and ">" added, giving "<T, U>". Only parameter names are used,
		// bounds are dropped.
		if (subjectType.getTypeParameters() != null && subjectType.getTypeParameters().length > 0) {
			subjectTypeParameters += "<";
			for (ITypeParameter itp : subjectType.getTypeParameters()) {
				subjectTypeParameters += itp.getElementName() + ", ";
			}
			subjectTypeParameters = subjectTypeParameters.substring(0, subjectTypeParameters.length() - 2) + ">";
		}
	}
	
	public String getAddRole() {
		return addRole;
	}
	public String getCore() {
		return core;
	}
	/**
	 * With subject Account<T> this yields AccountCore<T>, while getCore yields just AccountCore.
	 */
	public String getCoreSuffix() {
		return core + subjectTypeParameters;
	}
	public String getCoreVar() {
		return coreVar;
	}
	public String getCreateRole() {
		return createRole;
	}
	public String getDelegate() {
		return delegate;
	}
	public String getDelegateSuffix() {
		return delegate + subjectTypeParameters;
	}
	public String getExceptionPackage() {
		return exceptionPackage;
	}
	public String getGetCore() {
		return getCore;
	}
	public String getGetRole() {
		return getRole;
	}
	public String getHasRole() {
		return hasRole;
	}
	public String getIsIdentical() {
		return isIdentical;
	}
	public String getNullRole() {
		return nullRole;
	}
	public String getNullRoleSuffix() {
		return nullRole + subjectTypeParameters;
	}
	public String getPrefixGetter() {
		return prefixGetter;
	}
	public String getPrefixSetter() {
		return prefixSetter;
	}
	public String getPrefixSuper() {
		return prefixSuper;
	}
	public String getRemoveRole() {
		return removeRole;
	}
	public String getRole() {
		return role;
	}
	public String getRoleAlreadyPresentException() {
		return roleAlreadyPresentException;
	}
	public String getCreationException() {
		return creationException;
	}
	public String getRoleNotPresentException() {
		return roleNotPresentException;
	}
	public String getRoles() {
		return roles;
	}
	public String getRolesType() {
		return rolesType;
	}
	public String getRoleSuffix() {
		return role + subjectTypeParameters;
	}
	public String getSetCore() {
		return setCore;
	}
	public String getState() {
		return state;
	}
	public String getStateSuffix() {
		return state + subjectTypeParameters;
	}
	public String getStateVar() {
		return stateVar;
	}
	public String getSubject() {
		return subject;
	}
	public String getSubjectPackage() {
		return subjectPackage;
	}
	/**
	 * The name qualified by the subject package; with an empty subject package it stays simple,
	 * avoiding a leading ".".
	 */
	public String qualifyBySubjectPackage(String name) {
		return qualify(subjectPackage, name);
	}
	/**
	 * The name qualified by the given package; with an empty (default) package it stays simple.
	 */
	public static String qualify(String packageName, String name) {
		return "".equals(packageName) ? name : packageName + "." + name;
	}
	/**
	 * The interface standing in for the given superclass: the prefixed simple name, cut at the
	 * first "<", qualified by the superclass package (e.g. "p.I_ROP_Base" for p.Base<T>).
	 */
	public String qualifySuperclassInterface(ITypeBinding superclass) {
		return qualify(superclass.getPackage().getName(), prefixSuperclass + superclass.getName().split("<")[0]);
	}
	/**
	 * Subject simple name with its type parameters, e.g. Account<T>.
	 */
	public String getSubjectSuffix() {
		return subject + subjectTypeParameters;
	}
	public String getPrefixSuperclass() {
		return prefixSuperclass;
	}
	public void setAddRole(String addRole) {
		this.addRole = addRole;
	}
	/**
	 * Sets the core type name; the accessor method name is changed through setGetCore and the
	 * setter method name through setSetCore.
	 */
	public void setCore(String core) {
		this.core = core;
	}
	public void setCoreVar(String coreVar) {
		this.coreVar = coreVar;
	}
	public void setCreateRole(String createRole) {
		this.createRole = createRole;
	}
	public void setDelegate(String delegate) {
		this.delegate = delegate;
	}
	public void setExceptionPackage(String exceptionPackage) {
		this.exceptionPackage = exceptionPackage;
	}
	public void setGetCore(String getCore) {
		this.getCore = getCore;
	}
	public void setGetRole(String getRole) {
		this.getRole = getRole;
	}
	public void setHasRole(String hasRole) {
		this.hasRole = hasRole;
	}
	public void setIsIdentical(String isIdentical) {
		this.isIdentical = isIdentical;
	}
	public void setNullRole(String nullRole) {
		this.nullRole = nullRole;
	}
	public void setPrefixGetter(String getterPrefix) {
		this.prefixGetter = getterPrefix;
	}
	public void setPrefixSetter(String setterPrefix) {
		this.prefixSetter = setterPrefix;
	}
	public void setPrefixSuper(String prefixSuper) {
		this.prefixSuper = prefixSuper;
	}
	public void setRemoveRole(String removeRole) {
		this.removeRole = removeRole;
	}
	public void setRole(String role) {
		this.role = role;
	}
	public void setRoleAlreadyPresentException(String roleAlreadyPresentException) {
		this.roleAlreadyPresentException = roleAlreadyPresentException;
	}
  public void setCreationException(String creationException) {
    this.creationException = creationException;
  }
	public void setRoleNotPresentException(String roleNotPresentException) {
		this.roleNotPresentException = roleNotPresentException;
	}
	public void setRoles(String roles) {
		this.roles = roles;
	}
	public void setRolesType(String rolesType) {
		this.rolesType = rolesType;
	}
	public void setSetCore(String setCore) {
		this.setCore = setCore;
	}
	public void setState(String state) {
		this.state = state;
	}
	public void setStateVar(String stateVar) {
		this.stateVar = stateVar;
	}
	public void setPrefixSuperclass(String prefixSuperclass) {
		this.prefixSuperclass = prefixSuperclass;
	}

  public void setInitState(String initState) {
    this.initState = initState;
  }

  public String getInitState() {
    return initState;
  }
}
