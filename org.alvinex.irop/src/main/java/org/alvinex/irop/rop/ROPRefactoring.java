/*
 * Configures the shared refactoring base for the Role Object Pattern variant. It supplies the AST
 * visitors that rewrite each kind of affected code, the creators that generate new types, the
 * precondition codes that apply, and the names and options the user can edit. Every visitor and
 * creator is built from the same inherited state: fields, methods, options, subjectBinding and the
 * superclasses held in affectedTypes. Each hook builds new objects on every call rather than
 * caching them.
 */
package org.alvinex.irop.rop;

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
import org.alvinex.irop.rop.creators.CoreCreator;
import org.alvinex.irop.rop.creators.NullRoleCreator;
import org.alvinex.irop.rop.creators.RoleCreator;
import org.alvinex.irop.rop.creators.StateCreator;
import org.alvinex.irop.rop.creators.SuperclassInterfaceCreator;
import org.alvinex.irop.rop.visitors.modify.AnonymousRolesVisitor;
import org.alvinex.irop.rop.visitors.modify.AnonymousSubclassOfRoleVisitor;
import org.alvinex.irop.rop.visitors.modify.ClientVisitor;
import org.alvinex.irop.rop.visitors.modify.RolesVisitor;
import org.alvinex.irop.rop.visitors.modify.SiblingVisitor;
import org.alvinex.irop.rop.visitors.modify.SubclassOfRoleVisitor;
import org.alvinex.irop.rop.visitors.modify.SubjectVisitor;
import org.alvinex.irop.rop.visitors.modify.SuperclassVisitor;

public class ROPRefactoring extends IROPRefactoring {

	/**
	 * Returned by getName as this refactoring's readable name.
	 */
	public static final String NAME = "Role Object Pattern Refactoring";

	/**
	 * Constructor. Selects the subject on which the refactoring will be performed and initializes all data associate
	 * with this subject.  
	 */
	public ROPRefactoring(IType selected) throws IntrospectionException, JavaModelException {
		// Selection checks and setup happen in the base constructor; its IntrospectionException or
		// JavaModelException propagates to the entrypoint's shared run, which shows and logs it.
		super(selected);
	}

	@Override
	protected Collection<ModifyVisitor> getClientVisitors() {
		// Each visitor getter builds a new one-element LinkedList on every call, so a caller can
		// change the returned collection without affecting the next call.
		Collection<ModifyVisitor> visitors = new LinkedList<ModifyVisitor>();
		// The superclass list is read from affectedTypes at call time, so the visitors see
		// whatever the base has collected by the moment they are requested.
		visitors.add(new ClientVisitor(null, fields, methods, options, subjectBinding, affectedTypes.getSuperclasses()));
		return visitors;	
	}

	@Override
	protected Collection<ModifyVisitor> getRoleVisitors() {
		Collection<ModifyVisitor> visitors = new LinkedList<ModifyVisitor>();
		visitors.add(new RolesVisitor(null, fields, methods, options, subjectBinding, affectedTypes.getSuperclasses()));
		return visitors;	
	}

	@Override
	protected Collection<ModifyVisitor> getAnonymousRoleVisitors() {
		Collection<ModifyVisitor> visitors = new LinkedList<ModifyVisitor>();
		visitors.add(new AnonymousRolesVisitor(null, fields, methods, options, subjectBinding, affectedTypes.getSuperclasses()));
		return visitors;	
	}

	@Override
	protected Collection<ModifyVisitor> getSubclassOfRoleVisitors() {
		Collection<ModifyVisitor> visitors = new LinkedList<ModifyVisitor>();
		visitors.add(new SubclassOfRoleVisitor(null, fields, methods, options, subjectBinding, affectedTypes.getSuperclasses()));
		return visitors;	
	}

	@Override
	protected Collection<ModifyVisitor> getAnonymousSubclassOfRoleVisitors() {
		Collection<ModifyVisitor> visitors = new LinkedList<ModifyVisitor>();
		visitors.add(new AnonymousSubclassOfRoleVisitor(null, fields, methods, options, subjectBinding, affectedTypes.getSuperclasses()));
		return visitors;	
	}

	@Override
	protected Collection<ModifyVisitor> getSiblingVisitors() {
		Collection<ModifyVisitor> visitors = new LinkedList<ModifyVisitor>();
		visitors.add(new SiblingVisitor(null, fields, methods, options, subjectBinding, affectedTypes.getSuperclasses()));
		return visitors;	
	}

	@Override
	protected Collection<ModifyVisitor> getSubjectVisitors() {
		Collection<ModifyVisitor> visitors = new LinkedList<ModifyVisitor>();
		// Unlike every other visitor in this class, SubjectVisitor takes no leading null argument;
		// the remaining arguments are the same shared state.
		visitors.add(new SubjectVisitor(fields, methods, options, subjectBinding, affectedTypes.getSuperclasses()));
		return visitors;	
	}

	@Override
	protected Collection<ModifyVisitor> getSuperclassVisitors() {
		Collection<ModifyVisitor> visitors = new LinkedList<ModifyVisitor>();
		visitors.add(new SuperclassVisitor(null, fields, methods, options, subjectBinding, affectedTypes.getSuperclasses()));
		return visitors;	
	}

	@Override
	protected Collection<ASTBasedCreator> getCreators() throws CoreException {
		// A LinkedList keeps the creators in the order they are added here.
		Collection<ASTBasedCreator> creators = new LinkedList<ASTBasedCreator>();
		// CoreCreator, StateCreator, RoleCreator and NullRoleCreator receive identical arguments:
		// the subject, its binding and current compilation unit, originalSubjectCU and
		// originalSubjectTD, and the shared options, fields, methods and superclasses.
		creators.add(new CoreCreator(
				subject, subjectBinding, subject.getCompilationUnit(),
				originalSubjectCU, originalSubjectTD, options, fields, methods, affectedTypes.getSuperclasses()));
		creators.add(new StateCreator(
				subject, subjectBinding, subject.getCompilationUnit(),
				originalSubjectCU, originalSubjectTD, options, fields, methods, affectedTypes.getSuperclasses()));
		creators.add(new RoleCreator(
				subject, subjectBinding, subject.getCompilationUnit(),
				originalSubjectCU, originalSubjectTD, options, fields, methods, affectedTypes.getSuperclasses()));
		creators.add(new NullRoleCreator(
				subject, subjectBinding, subject.getCompilationUnit(),
				originalSubjectCU, originalSubjectTD, options, fields, methods, affectedTypes.getSuperclasses()));
		// One SuperclassInterfaceCreator is appended per superclass, after the four fixed creators
		// and in the order getSuperclasses yields them; for example, two superclasses give six
		// creators and none give four. Each one gets that superclass's own compilation unit from
		// affectedTypes instead of the subject's.
		for (IType superclass : affectedTypes.getSuperclasses()) {
			creators.add(new SuperclassInterfaceCreator(
					subject, options, fields, methods, superclass, affectedTypes.getCompilationUnit(superclass)));
		}
		return creators;
	}

	@Override
	public Code[] getRelevantPreconditions() {
		// Builds a new array on each call, listing 21 codes: ten TE_ codes followed by eleven PC_
		// codes.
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
					Code.PC_SUBJECT_STATIC_FIELD,
					Code.PC_SUBJECT_CONTAINS_INNER_TYPE,
					Code.PC_SUBJECT_STATIC_METHOD,
					Code.PC_SUBJECT_EXTENDS_THROWABLE,
					Code.PC_SUBJECT_IS_FINAL,
					Code.PC_SUBJECT_IS_ABSTRACT,
					Code.PC_SUBJECT_ONLY_PRIVATE_CONSTRUCTORS,
					Code.PC_SUBJECT_PRIVATE_MEMBER_ACCESS,
					Code.PC_OPEN_RECURSION_IN_SUPERCLASS_CONSTRUCTOR,
					Code.PC_FIELD_INITIALIZER_CALLS_PRIVATE_METHOD
		};
	}

	/**
	 * Returns the NAME constant, so every instance reports the same name.
	 */
	public String getName() {
		return NAME;
	}

	@Override
	protected void initNameDescriptors() throws IntrospectionException {
		// Every descriptor is built on the same Names object taken from options, with a key such
		// as "core", a label and a description; entries are appended to the inherited
		// nameDescriptors list without clearing it, in the order shown.
		Names names = options.getNames();
		nameDescriptors.add(new NameDescriptor(names, "core", "SubjectCore", "Core as described by Role Object Pattern"));
		nameDescriptors.add(new NameDescriptor(names, "state", "SubjectState", "Class containing subject state and managing roles"));
		nameDescriptors.add(new NameDescriptor(names, "role", "SubjectRole", "Role as described by Role Object Pattern"));
		nameDescriptors.add(new NameDescriptor(names, "delegate", "Delegate", "Inner class of SubjectRole for reverse forwarding purposes"));
		nameDescriptors.add(new NameDescriptor(names, "nullRole", "NullRole", "Surrogate to replace instantiation of Subject"));
		// Keys exceptionPackage through roleNotPresentException cover the package and the three
		// exception classes named in their descriptions.
		nameDescriptors.add(new NameDescriptor(names, "exceptionPackage", "Exception Package", "Package to contain exception classes (can be an existing package)"));
		nameDescriptors.add(new NameDescriptor(names, "roleAlreadyPresentException", "Role already present Exception", "Is thrown when a role to be added or created is already present for the subject in question"));
		nameDescriptors.add(new NameDescriptor(names, "creationException", "Creation Exception", "Is thrown when a subject or role cannot be created as requested"));
		nameDescriptors.add(new NameDescriptor(names, "roleNotPresentException", "Role not present Exception", "Is thrown when a role expected to be present is not found"));	
		// From here on the keys name members rather than types: first the role-management methods,
		// then the core, roles and state references, their accessors and initState.
		nameDescriptors.add(new NameDescriptor(names, "addRole", "Add Role", "Adds a new role to an existing subject"));
		nameDescriptors.add(new NameDescriptor(names, "createRole", "Create Role", "Creates an instance of a role (for internal use only)"));
		nameDescriptors.add(new NameDescriptor(names, "getRole", "Get Role", "Returns the role matching the role specification supplied"));
		nameDescriptors.add(new NameDescriptor(names, "hasRole", "Has Role", "Checks whether a certain role is present for the subject in question"));
		nameDescriptors.add(new NameDescriptor(names, "removeRole", "Remove Role", "Removes a role from a subject"));
		nameDescriptors.add(new NameDescriptor(names, "isIdentical", "Is Identical", "Checks if two roles belong to the same subject (logical identity)"));
		nameDescriptors.add(new NameDescriptor(names, "coreVar", "Reference to Core", "Variable referencing SubjectCore"));	
		nameDescriptors.add(new NameDescriptor(names, "roles", "Roles Aggregation", "Aggregation referencing all roles present for a subject"));	
		nameDescriptors.add(new NameDescriptor(names, "stateVar", "Reference to State", "Variable referencing SubjectState"));
		nameDescriptors.add(new NameDescriptor(names, "getCore", "Get Core", "Getter for Reference to Core (for internal use only)"));
		nameDescriptors.add(new NameDescriptor(names, "setCore", "Set Core", "Setter for Reference to Core (for internal use only)"));	
		nameDescriptors.add(new NameDescriptor(names, "initState", "Init State", "Initialization method(s) to work around issues caused by open recursion in constructors of Subject - for internal use only"));
		// The last five entries are four prefixes and a type-variable name rather than full
		// identifiers; by its description, prefixSuperclass matters only when Subject is turned
		// into an interface.
		nameDescriptors.add(new NameDescriptor(names, "prefixSuper", "Super Prefix (reverse forwarding)", "Prefix for reverse forwarding methods in Delegate (_super_-mimic)"));	
		nameDescriptors.add(new NameDescriptor(names, "prefixGetter", "Getter Prefix", "Prefix to use for Getters to be created"));
		nameDescriptors.add(new NameDescriptor(names, "prefixSetter", "Setter Prefix", "Prefix to use for Getters to be created"));
		nameDescriptors.add(new NameDescriptor(names, "prefixSuperclass", "Prefix (superclass interface)", "Prefix for interfaces corresponding to superclasses of Subject (only required if Subject is transformed to an interface)"));
		nameDescriptors.add(new NameDescriptor(names, "rolesType", "Generic Roles Type", "Generic type variable name for roles in role management operations"));	
	}

	@Override
	protected void initOptionDescriptors() throws IntrospectionException {
		// Unlike the name list, the option list is replaced with a new LinkedList, so any entries
		// added before this call are discarded and only this one yes/no option remains.
		optionDescriptors = new LinkedList<>();
		// The key multipleInstancesPerRole names the option within options; the two strings after
		// it are its label and its description text.
		optionDescriptors.add(new YesNoOptionDescriptor(options, 
				"multipleInstancesPerRole", 
				"Allow multiple instances of roles", 
				"Determines whether the generated code will tolerate multiple instances of a role attached to a single core. Default is \"no\"."));
	}
	
}
