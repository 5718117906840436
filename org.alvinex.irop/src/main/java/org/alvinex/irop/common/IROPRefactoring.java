package org.alvinex.irop.common;

import static org.alvinex.irop.common.preconditions.Precondition.Code.*;

import java.beans.IntrospectionException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map.Entry;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.internal.corext.dom.Bindings;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.alvinex.irop.common.configuration.NameDescriptor;
import org.alvinex.irop.common.configuration.OptionDescriptor;
import org.alvinex.irop.common.configuration.Options;
import org.alvinex.irop.common.creators.ASTBasedCreator;
import org.alvinex.irop.common.creators.ExceptionCreator;
import org.alvinex.irop.common.preconditions.Precondition;
import org.alvinex.irop.common.preconditions.Precondition.Code;
import org.alvinex.irop.common.preconditions.Preconditions;
import org.alvinex.irop.common.search.ClientFinder;
import org.alvinex.irop.common.util.info.FieldInfo;
import org.alvinex.irop.common.util.info.MethodInfo;
import org.alvinex.irop.common.util.info.TypeContainer;
import org.alvinex.irop.common.util.manipulation.ASTUtil;
import org.alvinex.irop.common.visitors.check.DetectOpenRecursionVisitor;
import org.alvinex.irop.common.visitors.check.DetectPrivateMemberAccessThroughVariableVisitor;
import org.alvinex.irop.common.visitors.check.InitializerVisitor;
import org.alvinex.irop.common.visitors.check.PostfixFieldAccessVisitor;
import org.alvinex.irop.common.visitors.collect.CollectFieldsVisitor;
import org.alvinex.irop.common.visitors.collect.CollectMethodsVisitor;
import org.alvinex.irop.common.visitors.collect.FixAccessorVisibilityVisitor;
import org.alvinex.irop.common.visitors.modify.ModifyVisitor;

/**
 * Abstract base class for all Introduce Role Object refactorings.
 * 
 * @see Refactoring
 */
public abstract class IROPRefactoring extends Refactoring {

	/* input; all but the subject are set anew by each run of checkFinalConditions() */
	/** The subject of the refactoring */
	protected IType subject;

	/** The type hierarchy of the subject */
	protected ITypeHierarchy hierarchy;

	/** The ITypeBinding corresponding to the {@link #subject} */
	protected ITypeBinding subjectBinding;

	/** The TypeDeclaration corresponding to the {@link #subject} */
	protected TypeDeclaration subjectTD;

	/** The original CompilationUnit of the {@link #subject} */
	protected CompilationUnit originalSubjectCU;

	/** The original TypeDeclaration corresponding to the {@link #originalSubjectCU} */
	protected TypeDeclaration originalSubjectTD;

	/** Container for all types envolved in the refactoring process. */
	protected TypeContainer affectedTypes;

	/*
	 * processing begins here. The following fields do not have values until checkFinalConditions() is called
	 */

	/** all instance fields that should be moved into a role object */
	protected Collection<FieldInfo> fields;

	/** all instance methods that access the role object in any way */
	protected Collection<MethodInfo> methods;

	/** inherited, abstract methods of the role object to implement in the role object implementation class */
	protected Collection<IMethodBinding> abstractInheritedMethods;

	/* to be filled by subclasses */

	/** collection of descriptors for type names to be provided by the user */
	protected Collection<NameDescriptor> nameDescriptors = new LinkedList<NameDescriptor>();

	/** collection of descriptors for options to be provided by the user */
	protected Collection<OptionDescriptor<?>> optionDescriptors = new LinkedList<OptionDescriptor<?>>();

	/** the user options object */
	protected Options options;

	/** the preconditions object for this refactoring */
	protected Preconditions preconditions;

	/* output */

	/** the final changes */
	protected CompositeChange changes;

	/**
	 * Initializes a new refactoring.
	 * 
	 * @param subject the subject of the refactoring
	 * @throws IntrospectionException when introspection on the refactoring's options object fails
	 * @throws JavaModelException if reading the compilation unit of the subject fails
	 */
	public IROPRefactoring(IType subject) throws IntrospectionException, JavaModelException {
		this.subject = subject;

		/* init the options and descriptors */
		options = new Options(subject);
		// These run from the superclass constructor, before any field initializers of the subclass
		// have run. Overrides may therefore rely only on state set here (subject, options) and on
		// the descriptor lists, which are already initialized; the ASTs are parsed by each run of
		// checkFinalConditions().
		initOptionDescriptors();
		initNameDescriptors();
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This method checks the conditions, and this is where the magic happens. The detailed steps are as follows:
	 * <ol>
	 * <li>set up the initial elements (<code>Collection</code>s, <code>Status</code>, <code>CompositeChange</code>)</li>
	 * <li>{@link #collect()}: collect all type bindings, field bindings, method bindings...</li>
	 * <li>{@link #check()}: check preconditions</li>
	 * <li>{@link #modify()}: make all necessary modifications to the AST, given the <code>ModifyVisitors</code> set for
	 * this refactoring</li>
	 * <li>{@link #create(RefactoringStatus)}: create all additional code</li>
	 * </ol>
	 * </p>
	 * 
	 * @see Refactoring#checkFinalConditions(IProgressMonitor)
	 */
	public RefactoringStatus checkFinalConditions(IProgressMonitor pm) throws CoreException, OperationCanceledException {
		/* set up the initial elements */
		// Each run parses the sources as they stand in the workspace, since a previous run (Back,
		// then Next again in the wizard) rewrote the trees it parsed.
		affectedTypes = new TypeContainer(subject);

		// fill in the aliases
		subjectTD = ASTUtil.findTypeDeclaration(affectedTypes.getCompilationUnit(subject), subject);
		// subjectTD comes from the compilation unit held by affectedTypes, which the visitors
		// later rewrite. originalSubjectCU/originalSubjectTD are parsed separately so an untouched
		// view of the subject stays available after modification.
		subjectBinding = subjectTD.resolveBinding();

		originalSubjectCU = ASTUtil.parseCompilationUnit(subject.getCompilationUnit());
		originalSubjectTD = ASTUtil.findTypeDeclaration(originalSubjectCU, subject);

		this.fields = new LinkedList<FieldInfo>();
		this.methods = new LinkedList<MethodInfo>();
		this.abstractInheritedMethods = new LinkedList<IMethodBinding>();

		// The label of the composite change shown to the user, e.g. "Introduce Role Object:
		// a.b.C".
		this.changes = new CompositeChange(new StringBuilder("Introduce Role Object: ")
				.append(subject.getFullyQualifiedName()).toString());
		RefactoringStatus status = new RefactoringStatus();

		try {
			// Four units of work, matching the four worked(1) calls for collect, check, modify and
			// create.
			pm.beginTask("Computing changes...", 4);

			// collection of bindings and relevant elements
			pm.subTask("Analyzing...");
			collect();
			pm.worked(1);

			// immediate bail-out of technical errors happened during collection
			for (Entry<Code, Collection<Precondition>> precon : preconditions) {
				if (Arrays.asList(Precondition.TECHNICAL_ERRORS).contains(precon.getKey())) {
					status.addFatalError("Refactoring cannot be applied due to technical errors.");
				}
			}
			// Stop before check() when collection recorded a technical error, so the checks never
			// run over partial collections.
			if (status.hasFatalError()) {
				return status;
			}

			// check preconditions
			pm.subTask("Checking preconditions...");
			check();
			pm.worked(1);

			// immediate bail-out of technical errors happened during the checks
			for (Entry<Code, Collection<Precondition>> precon : preconditions) {
				if (Arrays.asList(Precondition.TECHNICAL_ERRORS).contains(precon.getKey())) {
					status.addFatalError("Refactoring cannot be applied due to technical errors.");
				}
			}
			// Same bail-out after check(), so modify() and create() only run on a subject without
			// technical errors.
			if (status.hasFatalError()) {
				return status;
			}

			// modify AST and create compilation units
			pm.subTask("Computing modifications...");
			modify();
			pm.worked(1);

			// create additional code and new compilation units
			pm.subTask("Creating additional code...");
			create(status);
			pm.worked(1);

		} catch (CoreException e) {
			// A CoreException raised while preconditions are already unmet is reported as a
			// consequence of them. The failing preconditions are merged and the exception only
			// becomes a warning. Otherwise the exception's own status is passed on.
			if (preconditions.getUnmetPreconditions() > 0) { // caused by preconditions
				preconditions.mergeStatusFailSelected(status, getRelevantPreconditions());
				status.addWarning(new StringBuilder("Processing has been canceled due to: ")
						.append(e.getClass().getSimpleName()).append(" \"").append(e.getMessage()).append("\"")
						.append( // append cause, if there is any
								(e.getCause() != null ? new StringBuilder(" caused by ").append(
										e.getCause().getClass().getSimpleName()).append(" \"").append(
										e.getCause().getMessage()).append("\".").toString()
										: (".")))
						.toString());
			} else {
				status.merge(RefactoringStatus.create(e.getStatus()));
			}
		} finally {
			pm.done();
		}

		// The final status is always built from the precondition set, on success and on a caught
		// exception alike. Only the codes named by getRelevantPreconditions() decide the outcome
		// here. This call also needs checkInitialConditions() to have run first, because that is
		// where preconditions is created.
		return preconditions.mergeStatusFailSelected(status, getRelevantPreconditions());
	}

	/**
	 * Lets the subclass tell us which preconditions are relevant for the status computation.
	 */
	public abstract Code[] getRelevantPreconditions();

	/**
	 * Collects all relevant RPLs ({@link FieldInfo} and {@link MethodInfo}), types and further bindings.
	 * <p>
	 * In particular:
	 * <ol>
	 * <li>all role objects: direct subclasses of the <code>subject</code></li>
	 * <li>all subclasses of the roles</li>
	 * <li>all superclasses and their subclasses</li>
	 * <li>all instance fields of the subject and its superclasses</li>
	 * <li>all methods of the subject and its superclasses that use role fields</li>
	 * <li>all abstract inherited methods to implement them in the role object implementation class</li>
	 * <li>accesses to the fields, instantiations of the subject and its roles and references to the superclasses</li>
	 * </ol>
	 * 
	 * @throws CoreException if accessing a JDT method fails
	 */
	private void collect() throws CoreException {
		// Built once and reused. getSubtypes() yields only the direct subclasses, which become the
		// roles. getAllSubtypes() below then reaches the deeper descendants of each role.
		this.hierarchy = subject.newTypeHierarchy(new NullProgressMonitor());

		// type analysis
		for (IType role : hierarchy.getSubtypes(subject)) {
			if (ASTUtil.checkType(role, preconditions)) {
				// divide into anonymous / unanonymous roles
				if (role.isAnonymous()) {
					affectedTypes.addAnonymousRole(role);
				} else {
					affectedTypes.addRole(role);
				}

				// subclasses and their subclasses
				for (IType subclassOfRole : hierarchy.getAllSubtypes(role)) {
					if (ASTUtil.checkType(subclassOfRole, preconditions)) {
						// divide into anonymous / unanonymous subclasses of the roles
						if (subclassOfRole.isAnonymous()) {
							affectedTypes.addAnonymousSubclassOfRole(subclassOfRole);
						} else {
							affectedTypes.addSubclassOfRole(subclassOfRole);
						}
					}
				}
			}
		}

		// superclasses and their subclasses
		for (IType superclass : hierarchy.getAllSuperclasses(subject)) {
			// Bail out at Object. We do not want to modify Object and siblings of it.
			if ("java.lang.Object".equals(superclass.getFullyQualifiedName())) {
				// getAllSuperclasses() lists superclasses from the nearest upward, so Object comes
				// last and nothing after it is skipped.
				break;
			}

			if (ASTUtil.checkType(superclass, preconditions)) {
				affectedTypes.addSuperclass(superclass);
				// A separate hierarchy is built for each superclass because the subject's
				// hierarchy holds only the subject's own supertypes and subtypes, not the other
				// subclasses of its superclasses.
				for (IType sibling : superclass.newTypeHierarchy(new NullProgressMonitor()).getAllSubtypes(superclass)) {
					if (ASTUtil.checkType(sibling, preconditions)) {
						// Roles and their subclasses are also subtypes of the superclass. Skipping
						// the subject and any type already recorded keeps each type in exactly one
						// category.
						if (!subject.equals(sibling) && !affectedTypes.contains(sibling)) {
							affectedTypes.addSibling(sibling);
						}
					}
				}
			}
		}

		// field analysis: all instance fields of the subject and its superclasses

		// all instance fields of the role object
		CollectFieldsVisitor cfVisitor = new CollectFieldsVisitor(subjectBinding, subjectBinding, fields);
		subjectTD.accept(cfVisitor);

		// all instance fields of the superclasses
		cfVisitor.setFlagSuperclass(true);
		for (IType superclass : affectedTypes.getSuperclasses()) {
			cfVisitor.setAffectedType(ASTUtil.resolveTypeBinding(superclass.getCompilationUnit(), superclass));
			ASTUtil.findTypeDeclaration(affectedTypes.getCompilationUnit(superclass), superclass).accept(cfVisitor);
		}

		// fix the visibility of the accessors of the collected fields
		FixAccessorVisibilityVisitor favVisitor = new FixAccessorVisibilityVisitor(fields);
		subjectTD.accept(favVisitor);
		for (IType superclass : affectedTypes.getSuperclasses())
			ASTUtil.findTypeDeclaration(affectedTypes.getCompilationUnit(superclass), superclass).accept(favVisitor);

		// collect all methods that use role fields from the role object and its superclasses
		CollectMethodsVisitor cmVisitor = new CollectMethodsVisitor(subjectBinding, methods);
		subjectTD.accept(cmVisitor);

		// As with fields, the subject pass comes first and superclass methods are flagged
		// afterwards.
		cmVisitor.setFlagSuperclass(true);
		for (IType superclass : affectedTypes.getSuperclasses()) {
			cmVisitor.setAffectedType(ASTUtil.resolveTypeBinding(superclass.getCompilationUnit(), superclass));
			ASTUtil.findTypeDeclaration(affectedTypes.getCompilationUnit(superclass), superclass).accept(cmVisitor);
		}

		// collect abstract inherited methods from superclasses and implemented interfaces
		for (ITypeBinding superclass = subjectBinding.getSuperclass(); superclass != null; superclass = superclass
				.getSuperclass()) {
			collectAbstractInheritedMethods(superclass);
		}

		/*
		 * finding field accesses, instantiations of role objects and references to the superclasses
		 */

		ClientFinder clientFinder = new ClientFinder(subject, affectedTypes, preconditions);

		for (FieldInfo fieldInfo : fields)
			clientFinder.findAccesses((IField) fieldInfo.getBinding().getJavaElement());

		clientFinder.findInstantiations(subject);
		for (IType role : affectedTypes.getRoles())
			clientFinder.findInstantiations(role);
		for (IType subRole : affectedTypes.getSubclassesOfRoles())
			clientFinder.findInstantiations(subRole);

		for (IType superclassType : affectedTypes.getSuperclasses())
			clientFinder.findTypeRefs(superclassType);
	}

	/**
	 * Collects all abstract inherited methods from the superclasses and implemented interfaces.
	 * 
	 * @param type the type whose methods to test
	 * @throws JavaModelException if tyring to get the modifiers of the type or the method bindings fails
	 */
	private void collectAbstractInheritedMethods(ITypeBinding type) throws JavaModelException {
		for (IMethodBinding method : type.getDeclaredMethods()) {
			if (!method.isConstructor()) {
				if (Flags.isAbstract(method.getModifiers())) {
					// The lookup starts at the subject's superclass, not at the declaring type. An
					// abstract declaration is therefore matched against whatever the subject
					// actually inherits under that name and parameter types. An abstract binding
					// found there is added only once.
					IMethodBinding bindingInHierarchy = Bindings.findMethodInHierarchy(subjectBinding.getSuperclass(),
							method.getName(), method.getParameterTypes());

					// only add if (there is no binding in the hierarchy) or (the binding found is abstract and not yet collected)
					if (bindingInHierarchy == null
							|| (Flags.isAbstract(bindingInHierarchy.getModifiers()) && !abstractInheritedMethods
									.contains(bindingInHierarchy)))
						abstractInheritedMethods.add(bindingInHierarchy);
				}
			}
		}

		// Superinterfaces are visited recursively, so abstract methods of indirectly implemented
		// interfaces are collected too.
		for (ITypeBinding supertype : type.getInterfaces()) {
			collectAbstractInheritedMethods(supertype);
		}
	}

	/**
	 * Checks all preconditions.
	 * 
	 * @throws JavaModelException if navigating the java models fails
	 */
	private void check() throws JavaModelException {
		// subject is abstract
		if (Flags.isAbstract(subject.getFlags()))
			preconditions.add(PC_SUBJECT_IS_ABSTRACT);

		// subject is final
		if (Flags.isFinal(subject.getFlags()))
			preconditions.add(PC_SUBJECT_IS_FINAL);

		// subject extends Throwable
		for (IType superclass : affectedTypes.getSuperclasses()) {
			if ("java.lang.Throwable".equals(superclass.getFullyQualifiedName())) {
				preconditions.add(PC_SUBJECT_EXTENDS_THROWABLE);
				break;
			}
		}

		// inner types of the subject, and private ones among them
		Collection<IType> innerTypes = new LinkedList<IType>();
		// Every direct inner type is recorded. The recursion additionally gathers private types at
		// any nesting depth, including the direct one itself.
		for (IType innerType : subject.getTypes()) {
			preconditions.add(PC_SUBJECT_CONTAINS_INNER_TYPE, innerType.getElementName());
			innerTypes.addAll(analyzeInnerTypesRec(innerType));
		}

		for (IType innerType : innerTypes) {
			preconditions.add(PC_SUBJECT_PRIVATE_INNER_TYPE, innerType.getElementName());
		}

		// at least one non-private constructor
		boolean hasPrivateConstructor = false;
		boolean hasNonPrivateConstructor = false;

		// The loop stops at the first non-private constructor. The flag is raised only when the
		// subject declares constructors and all of them are private. A class with no declared
		// constructor raises nothing.
		for (IMethod method : subject.getMethods()) {
			if (method.isConstructor()) {
				if (!Flags.isPrivate(method.getFlags())) {
					hasNonPrivateConstructor = true;
					break;
				} else {
					hasPrivateConstructor = true;
				}
			}
		}
		if (hasPrivateConstructor && !hasNonPrivateConstructor) {
			preconditions.add(PC_SUBJECT_ONLY_PRIVATE_CONSTRUCTORS);
		}

		// role must not use "x++" for its role fields anywhere
		PostfixFieldAccessVisitor fpaVisitor = new PostfixFieldAccessVisitor(preconditions, fields);
		fpaVisitor.setAffectedType(subjectBinding);

		// The whole compilation unit is visited. setAffectedType tells the visitor which type
		// within it is currently being examined.
		affectedTypes.getCompilationUnit(subject).accept(fpaVisitor);

		// private member accesses through variables in the subject's compilation unit
		DetectPrivateMemberAccessThroughVariableVisitor dpfatvVisitor = 
			new DetectPrivateMemberAccessThroughVariableVisitor(preconditions, subjectBinding, fields, methods);

		affectedTypes.getCompilationUnit(subject).accept(dpfatvVisitor);

		// check the initializers of the collected fields
		InitializerVisitor initVisitor = new InitializerVisitor(preconditions);
		// Fields without an initializer are skipped, and the same visitor is reused by pointing it
		// at each field in turn.
		for (FieldInfo field : fields) {
			if (field.getInitializer() != null) {
				initVisitor.setAffectedField(field);
				field.getInitializer().accept(initVisitor);
			}
		}

		// static fields of the subject are only allowed if they are public and final
		for (IField subjectField : subject.getFields()) {
			// A static field passes only when it is both public and final. Every other static
			// field is recorded under its name.
			if (Flags.isStatic(subjectField.getFlags()))
				if (!(Flags.isPublic(subjectField.getFlags()) && Flags.isFinal(subjectField.getFlags())))
					preconditions.add(PC_SUBJECT_STATIC_FIELD, subjectField.getElementName());
		}

		// static methods of the subject
		for (IMethod method : subject.getMethods())
			if (Flags.isStatic(method.getFlags()))
				preconditions.add(PC_SUBJECT_STATIC_METHOD, method.getElementName());

		// postfix field accesses in the superclasses
		for (IType superclass : affectedTypes.getSuperclasses()) {
			fpaVisitor.setAffectedType(ASTUtil.resolveTypeBinding(superclass.getCompilationUnit(), superclass));
			affectedTypes.getCompilationUnit(superclass).accept(fpaVisitor);
		}

		// open recursion in the superclasses
		DetectOpenRecursionVisitor dorVisitor = new DetectOpenRecursionVisitor(preconditions, null);
		for (IType superclass : affectedTypes.getSuperclasses()) {
			dorVisitor.setAffectedType(ASTUtil.resolveTypeBinding(superclass.getCompilationUnit(), superclass));
			affectedTypes.getCompilationUnit(superclass).accept(dorVisitor);
		}

		// The postfix check is repeated over siblings, roles, subclasses of roles and clients,
		// because role fields may be accessed from any of them.
		for (IType sibling : affectedTypes.getSiblings()) {
			fpaVisitor.setAffectedType(ASTUtil.resolveTypeBinding(sibling.getCompilationUnit(), sibling));
			affectedTypes.getCompilationUnit(sibling).accept(fpaVisitor);
		}

		for (IType role : affectedTypes.getRoles()) {
			fpaVisitor.setAffectedType(ASTUtil.resolveTypeBinding(role.getCompilationUnit(), role));
			affectedTypes.getCompilationUnit(role).accept(fpaVisitor);
		}

		for (IType subRole : affectedTypes.getSubclassesOfRoles()) {
			fpaVisitor.setAffectedType(ASTUtil.resolveTypeBinding(subRole.getCompilationUnit(), subRole));
			affectedTypes.getCompilationUnit(subRole).accept(fpaVisitor);
		}

		for (IType client : affectedTypes.getClients()) {
			fpaVisitor.setAffectedType(ASTUtil.resolveTypeBinding(client.getCompilationUnit(), client));
			affectedTypes.getCompilationUnit(client).accept(fpaVisitor);
		}
	}

	/**
	 * Analyzes inner types.
	 * 
	 * @param type the type to test
	 * @return a collection of inner types that are private
	 * @throws JavaModelException if navigating the java models fails
	 */
	private Collection<IType> analyzeInnerTypesRec(IType type) throws JavaModelException {
		Collection<IType> result = new LinkedList<IType>();
		// A type is added when it is private, and its nested types are searched regardless. For
		// example, a private type inside a public one inside the subject is still returned.
		if (Flags.isPrivate(type.getFlags())) {
			result.add(type);
		}

		for (IType innerType : type.getTypes())
			result.addAll(analyzeInnerTypesRec(innerType));

		return result;
	}

	/**
	 * Makes all modifications except for creations of new code.
	 * 
	 * @throws CoreException if resolving a <code>ITypeBinding</code> for any type failed
	 */
	private void modify() throws CoreException {
		// subject
		for (ModifyVisitor visitor : getSubjectVisitors()) {
			// Each visitor is told which type it works on before the subject's unit is visited.
			// The subject is processed before all other categories.
			visitor.setAffectedType(ASTUtil.resolveTypeBinding(subject.getCompilationUnit(), subject));
			affectedTypes.getCompilationUnit(subject).accept(visitor);
		}

		// superclasses
		for (IType superclass : affectedTypes.getSuperclasses()) {
			for (ModifyVisitor visitor : getSuperclassVisitors()) {
				visitor.setAffectedType(ASTUtil.resolveTypeBinding(superclass.getCompilationUnit(), superclass));
				affectedTypes.getCompilationUnit(superclass).accept(visitor);
			}
		}

		// siblings
		for (IType sibling : affectedTypes.getSiblings()) {
			for (ModifyVisitor visitor : getSiblingVisitors()) {
				visitor.setAffectedType(ASTUtil.resolveTypeBinding(sibling.getCompilationUnit(), sibling));
				affectedTypes.getCompilationUnit(sibling).accept(visitor);
			}
		}

		// roles
		for (IType role : affectedTypes.getRoles()) {
			for (ModifyVisitor visitor : getRoleVisitors()) {
				visitor.setAffectedType(ASTUtil.resolveTypeBinding(role.getCompilationUnit(), role));
				affectedTypes.getCompilationUnit(role).accept(visitor);
			}
		}

		// anonymous roles
		for (IType aRole : affectedTypes.getAnonymousRoles()) {
			for (ModifyVisitor visitor : getAnonymousRoleVisitors()) {
				visitor.setAffectedType(ASTUtil.resolveTypeBinding(aRole.getCompilationUnit(), aRole));
				affectedTypes.getCompilationUnit(aRole).accept(visitor);
			}
		}

		// subClassOfRoles
		for (IType subRole : affectedTypes.getSubclassesOfRoles()) {
			for (ModifyVisitor visitor : getSubclassOfRoleVisitors()) {
				visitor.setAffectedType(ASTUtil.resolveTypeBinding(subRole.getCompilationUnit(), subRole));
				affectedTypes.getCompilationUnit(subRole).accept(visitor);
			}
		}

		// anonymous subClassOfRoles
		for (IType aSubRole : affectedTypes.getAnonymousSubclassesOfRoles()) {
			for (ModifyVisitor visitor : getAnonymousSubclassOfRoleVisitors()) {
				visitor.setAffectedType(ASTUtil.resolveTypeBinding(aSubRole.getCompilationUnit(), aSubRole));
				affectedTypes.getCompilationUnit(aSubRole).accept(visitor);
			}
		}

		// clients
		for (IType client : affectedTypes.getClients()) {
			for (ModifyVisitor visitor : getClientVisitors()) {
				visitor.setAffectedType(ASTUtil.resolveTypeBinding(client.getCompilationUnit(), client));
				affectedTypes.getCompilationUnit(client).accept(visitor);
			}
		}

		// commit all modifications
		for (Entry<ICompilationUnit, CompilationUnit> entry : affectedTypes.getAllCompilationUnits()) {
			changes.add(ASTUtil.createTextFileChange(entry.getKey(), entry.getValue()));
		}
	}

	/**
	 * @return the modify visitors to be executed on the subject.
	 * @see #modify()
	 */
	protected abstract Collection<ModifyVisitor> getSubjectVisitors();

	/**
	 * @return the modify visitors to be executed on the superclasses.
	 * @see #modify()
	 */
	protected abstract Collection<ModifyVisitor> getSuperclassVisitors();

	/**
	 * @return the modify visitors to be executed on the siblings.
	 * @see #modify()
	 */
	protected abstract Collection<ModifyVisitor> getSiblingVisitors();

	/**
	 * @return the modify visitors to be executed on the roles.
	 * @see #modify()
	 */
	protected abstract Collection<ModifyVisitor> getRoleVisitors();

	/**
	 * @return the modify visitors to be executed on the anonymous roles.
	 * @see #modify()
	 */
	protected abstract Collection<ModifyVisitor> getAnonymousRoleVisitors();

	/**
	 * @return the modify visitors to be executed on the subclasses of the roles.
	 * @see #modify()
	 */
	protected abstract Collection<ModifyVisitor> getSubclassOfRoleVisitors();

	/**
	 * @return the modify visitors to be executed on the anonymous subclasses of the roles.
	 * @see #modify()
	 */
	protected abstract Collection<ModifyVisitor> getAnonymousSubclassOfRoleVisitors();

	/**
	 * @return the modify visitors to be executed on the clients.
	 * @see #modify()
	 */
	protected abstract Collection<ModifyVisitor> getClientVisitors();

	/**
	 * Creates all additional code.
	 * 
	 * @throws CoreException if creating new code fails
	 */
	private void create(RefactoringStatus status) throws CoreException {
		// all ASTBased creators
		for (ASTBasedCreator creator : getCreators()) {
			// Changes from the AST-based creators are added in the order getCreators() returns
			// them.
			changes.add(creator.create());
		}

		// exception creator
		changes.add(new ExceptionCreator(subject, options, preconditions, status).create());
	}

	/**
	 * Returns all creators to invoke in the {@link #create(RefactoringStatus)} method.
	 * 
	 * @return all creators to invoke in the {@link #create(RefactoringStatus)} method
	 * @throws CoreException if code creation failed
	 */
	protected abstract Collection<ASTBasedCreator> getCreators() throws CoreException;

	/**
	 * Checks any inital errors that make the refactoring not processable (for example, unavailable resources).
	 * 
	 * @throws CoreException if preconditions fails
	 * @see Refactoring#checkInitialConditions(IProgressMonitor)
	 */
	public RefactoringStatus checkInitialConditions(IProgressMonitor pm) throws CoreException,
			OperationCanceledException {

		/* set up initial elements */
		this.preconditions = new Preconditions();
		RefactoringStatus status = new RefactoringStatus();
		try {
			// Two units of work are reserved, and only one is reported before done().
			pm.beginTask("Checking preconditions...", 2);

			// Each failed check adds its own code, so several codes can be reported together for
			// one subject.
			if (subject == null)
				preconditions.add(TE_SUBJECT_NOT_SELECTED);
			else {
				if (!subject.exists())
					preconditions.add(TE_SUBJECT_DOES_NOT_EXIST);

				if (subject.isBinary() || subject.isReadOnly())
					preconditions.add(TE_RESOURCE_CANNOT_BE_MODIFIED);

				if (!subject.isClass())
					preconditions.add(TE_SUBJECT_IS_NOT_A_CLASS);

				if (subject.isAnonymous())
					preconditions.add(TE_SUBJECT_IS_ANONYMOUS);

				if (subject.isMember())
					preconditions.add(TE_SUBJECT_IS_MEMBER_TYPE);

				// An unknown structure means the unit did not parse cleanly. The subject's name is
				// recorded with the code.
				if (!subject.isStructureKnown())
					preconditions.add(TE_COMPILATION_PROBLEMS, subject.getElementName());
			}
			pm.worked(1);
		} catch (JavaModelException e) {
			status.addFatalError(new StringBuilder("Unable to initialize Refactoring. Reason: ").append(e.getMessage())
					.toString());
		} finally {
			pm.done();
		}

		// Here every recorded precondition counts, unlike the selected set used in
		// checkFinalConditions().
		return preconditions.mergeStatusFailAll(status);
	}

	/**
	 * Returns the changes computed in {@link #checkFinalConditions(IProgressMonitor)}.
	 * 
	 * @see Refactoring#createChange(IProgressMonitor)
	 */
	public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
		// This stays null until checkFinalConditions() has completed its steps.
		return this.changes;
	}

	/* to be implemented by subclasses */

	/**
	 * Let the subclass initialize the {@link org.alvinex.irop.common.configuration.NameDescriptor NameDescriptor}
	 * 
	 * @throws IntrospectionException if any of the descriptors is illegal
	 */
	protected abstract void initNameDescriptors() throws IntrospectionException;

	/**
	 * Let the subclass initialize the {@link org.alvinex.irop.common.configuration.OptionDescriptor OptionDescriptor}
	 * 
	 * @throws IntrospectionException if any of the descriptors is illegal
	 */
	protected abstract void initOptionDescriptors() throws IntrospectionException;

	/**
	 * Returns the collection of name descriptors that were configured earlier in {@link #initNameDescriptors()}.
	 * 
	 * @return the collection of name descriptors
	 */
	public Collection<NameDescriptor> getNameDescriptors() {
		return nameDescriptors;
	}

	/**
	 * Returns the collection of option descriptors that were configured earlier in {@link #initOptionDescriptors()}.
	 * 
	 * @return the collection of option descriptors
	 */
	public Collection<OptionDescriptor<?>> getOptionDescriptors() {
		return optionDescriptors;
	}

	/**
	 * Returns the preconditions that are set up in the {@link #checkInitialConditions(IProgressMonitor)} method.
	 * 
	 * @return the preconditions
	 */
	public Preconditions getPreconditions() {
		// This is null before checkInitialConditions() runs. Each run replaces it with a fresh
		// instance.
		return preconditions;
	}
}
