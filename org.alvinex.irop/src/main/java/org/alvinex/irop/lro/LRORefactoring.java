/*
 * Configures the Lightweight Role Objects variant of the Introduce Role Object refactoring on top
 * of IROPRefactoring. It hands the superclass one list of modify visitors for each kind of code it
 * rewrites: subject, roles, superclass, anonymous roles, role subclasses, siblings and clients. It
 * also supplies two AST-based creators, for the core and role types, plus the precondition codes
 * to check. Finally, it registers the editable generated names and the yes/no options shown to the
 * user. Each visitor and creator is built from the inherited state (subjectBinding, fields,
 * methods, options and the original subject's compilation unit and type declaration), so they all
 * share one configuration.
 */
package org.alvinex.irop.lro;

import java.beans.IntrospectionException;
import java.util.Collection;
import java.util.LinkedList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.alvinex.irop.common.IROPRefactoring;
import org.alvinex.irop.common.configuration.NameDescriptor;
import org.alvinex.irop.common.configuration.Names;
import org.alvinex.irop.common.configuration.YesNoOptionDescriptor;
import org.alvinex.irop.common.creators.ASTBasedCreator;
import org.alvinex.irop.common.preconditions.Precondition.Code;
import org.alvinex.irop.common.visitors.modify.ModifyVisitor;
import org.alvinex.irop.common.visitors.modify.SelfEncapsulateFieldAccessVisitor;
import org.alvinex.irop.lro.creators.CoreCreator;
import org.alvinex.irop.lro.creators.RoleCreator;
import org.alvinex.irop.lro.visitors.modify.AnonymousRolesVisitor;
import org.alvinex.irop.lro.visitors.modify.RolesVisitor;
import org.alvinex.irop.lro.visitors.modify.SubjectVisitor;
import org.alvinex.irop.lro.visitors.modify.SuperclassVisitor;

public class LRORefactoring extends IROPRefactoring {
	public static final String NAME = "LRO Refactoring";

	/**
	 * Passes the selected type to the superclass, which raises the declared IntrospectionException
	 * or JavaModelException on failure; nothing further is set up here.
	 */
	public LRORefactoring(IType subject) throws IntrospectionException, JavaModelException {
		super(subject);
	}

	@Override
	protected Collection<ModifyVisitor> getSubjectVisitors() {
		Collection<ModifyVisitor> visitors = new LinkedList<ModifyVisitor>();
		// Unlike the other visitors, the subject visitor takes subjectBinding in place of a null
		// first argument.
		visitors.add(new SubjectVisitor(subjectBinding, fields, options));
		return visitors;
	}

	@Override
	protected Collection<ModifyVisitor> getRoleVisitors() {
		Collection<ModifyVisitor> visitors = new LinkedList<ModifyVisitor>();
		// The roles visitor gets null as its first argument like the others, but also takes
		// subjectBinding as a trailing argument.
		visitors.add(new RolesVisitor(null, fields, options, subjectBinding));
		return visitors;
	}

	@Override
	protected Collection<ModifyVisitor> getSuperclassVisitors() {
		Collection<ModifyVisitor> visitors = new LinkedList<ModifyVisitor>();
		visitors.add(new SuperclassVisitor(null, fields, options));
		return visitors;
	}

	@Override
	protected Collection<ModifyVisitor> getAnonymousRoleVisitors() {
		Collection<ModifyVisitor> visitors = new LinkedList<ModifyVisitor>();
		visitors.add(new AnonymousRolesVisitor(null, fields, options));
		return visitors;
	}

	@Override
	protected Collection<ModifyVisitor> getSubclassOfRoleVisitors() {
		// Role subclasses, anonymous role subclasses, siblings and clients are all handled the
		// same way, through the shared self-encapsulating field-access visitor.
		return getSelfEncapsulateFieldAccessVisitor();
	}

	@Override
	protected Collection<ModifyVisitor> getAnonymousSubclassOfRoleVisitors() {
		return getSelfEncapsulateFieldAccessVisitor();
	}

	@Override
	protected Collection<ModifyVisitor> getSiblingVisitors() {
		return getSelfEncapsulateFieldAccessVisitor();
	}

	@Override
	protected Collection<ModifyVisitor> getClientVisitors() {
		return getSelfEncapsulateFieldAccessVisitor();
	}

	/**
	 * Builds a fresh list holding a new SelfEncapsulateFieldAccessVisitor on every call, so the
	 * four categories that use it never share a list or a visitor instance.
	 */
	private Collection<ModifyVisitor> getSelfEncapsulateFieldAccessVisitor() {
		Collection<ModifyVisitor> visitors = new LinkedList<ModifyVisitor>();
		visitors.add(new SelfEncapsulateFieldAccessVisitor(null, fields, options));
		return visitors;
	}

	@Override
	protected Collection<ASTBasedCreator> getCreators() throws CoreException {
		Collection<ASTBasedCreator> creators = new LinkedList<ASTBasedCreator>();
		// The core creator is added first and is the only one given abstractInheritedMethods; the
		// LinkedList keeps this core-then-role order for whoever iterates it.
		creators.add(new CoreCreator(subject, subjectBinding, subject.getCompilationUnit(), originalSubjectCU,
				originalSubjectTD, options, fields, methods, abstractInheritedMethods));
		creators.add(new RoleCreator(subject, subjectBinding, subject.getCompilationUnit(), originalSubjectCU,
				originalSubjectTD, options, fields, methods));
		return creators;
	}

	@Override
	public Code[] getRelevantPreconditions() {
		// Returns a new array of 17 codes, 10 TE_ and 7 PC_, on each call, so a caller changing it
		// cannot alter later results.
		return new Code[] { 
				Code.TE_RESOURCE_ALREADY_EXISTS,
				Code.TE_SUBJECT_IS_MEMBER_TYPE,
				Code.TE_SUBJECT_IS_ANONYMOUS,
				Code.TE_SUBJECT_IS_NOT_A_CLASS,
				Code.TE_SUBJECT_CANNOT_BE_MODIFIED,
				Code.TE_SUBJECT_DOES_NOT_EXIST,
				Code.TE_SUBJECT_NOT_SELECTED,
				Code.TE_COMPILATION_PROBLEMS,
				Code.TE_RESOURCE_CANNOT_BE_MODIFIED,
				Code.TE_RESOURCE_DOES_NOT_EXIST,
				Code.PC_POSTFIX_FIELD_ACCESS,
				Code.PC_SUBJECT_EXTENDS_THROWABLE,
				Code.PC_SUBJECT_IS_FINAL,
				Code.PC_OPEN_RECURSION_IN_SUPERCLASS_CONSTRUCTOR,
				Code.PC_SUBJECT_PRIVATE_INNER_TYPE,
				Code.PC_FIELD_INITIALIZER_CALLS_ON_THIS, 
				Code.PC_SUBJECT_ONLY_PRIVATE_CONSTRUCTORS 
				};
	}

	public String getName() {
		return NAME;
	}

	@Override
	protected void initNameDescriptors() throws IntrospectionException {
		// Each descriptor ties a key such as "core" in the shared Names object to a display label
		// and a help text; the keys are string literals, so a typo here would silently refer to a
		// different entry.
		Names names = options.getNames();
		nameDescriptors.add(new NameDescriptor(names, "core", "SubjectCore",
				"Class containing state information and managing roles"));
		nameDescriptors.add(new NameDescriptor(names, "role", "SubjectRole",
				"Abstract common supertype of all roles"));
		nameDescriptors.add(new NameDescriptor(names, "exceptionPackage", "Exception Package",
				"Package to contain exception classes (can be an existing package)"));
		nameDescriptors.add(new NameDescriptor(names, "roleAlreadyPresentException", "Role already present Exception",
				"Is thrown when a role to be added or created is already present for the subject in question"));
		nameDescriptors.add(new NameDescriptor(names, "creationException", "Creation Exception",
				"Is thrown when a subject or role cannot be created as requested"));
		nameDescriptors.add(new NameDescriptor(names, "roleNotPresentException", "Role not present Exception",
				"Is thrown when a role expected to be present is not found"));
		// These entries name the role-management operations: add, create, get, has and remove a
		// role, plus the identity check between roles.
		nameDescriptors.add(new NameDescriptor(names, "addRole", "Add Role", "Adds a new role to an existing subject"));
		nameDescriptors.add(new NameDescriptor(names, "createRole", "Create Role",
				"Creates an instance of a role (for internal use only)"));
		nameDescriptors.add(new NameDescriptor(names, "getRole", "Get Role",
				"Returns the role matching the role specification supplied"));
		nameDescriptors.add(new NameDescriptor(names, "hasRole", "Has Role",
				"Checks whether a certain role is present for the subject in question"));
		nameDescriptors.add(new NameDescriptor(names, "removeRole", "Remove Role", "Removes a role from a subject"));
		nameDescriptors.add(new NameDescriptor(names, "isIdentical", "Is Identical",
				"Checks if two roles belong to the same subject (logical identity)"));

		// These entries name the core reference field and its accessors, the roles aggregation,
		// the getter and setter prefixes, and the generic type variable used in role operations.
		nameDescriptors.add(new NameDescriptor(names, "coreVar", "Reference to Core",
				"Variable referencing SubjectCore"));
		nameDescriptors.add(new NameDescriptor(names, "roles", "Roles Aggregation",
				"Aggregation referencing all roles present for a subject"));
		nameDescriptors.add(new NameDescriptor(names, "getCore", "Get Core",
				"Getter for Reference to Core (for internal use only)"));
		nameDescriptors.add(new NameDescriptor(names, "setCore", "Set Core",
				"Setter for Reference to Core (for internal use only)"));
		nameDescriptors.add(new NameDescriptor(names, "prefixGetter", "Getter Prefix",
				"Prefix to use for Getters to be created"));
		nameDescriptors.add(new NameDescriptor(names, "prefixSetter", "Setter Prefix",
				"Prefix to use for Setters to be created"));
		nameDescriptors.add(new NameDescriptor(names, "rolesType", "Generic Roles Type",
				"Generic type variable name for roles in role management operations"));
	}

	@Override
	protected void initOptionDescriptors() throws IntrospectionException {
		// The only option this variant registers; according to its own description, it defaults to
		// "no", so by default a core carries one instance per role.
		optionDescriptors.add(new YesNoOptionDescriptor(options, "multipleInstancesPerRole",
				"Allow multiple instances of roles",
				"Determines whether the generated code will tolerate multiple instances of a role attached to a single core. Default is \"no\"."));
	}
}
