/*
 * Builds the JDT DOM declaration of a public final class that takes the configured core name,
 * using the AST, primary type, options and subject data inherited from IROPCreator. The class gets
 * the subject's type parameters and superclass. When any interface in the subject's supertype
 * hierarchy is java.io.Serializable, it also gets that interface and a serialVersionUID. Each
 * field declared by the subject becomes a private field with a getter and setter. Constructors of
 * the direct superclass become forwarding constructors, and abstract inherited methods get stub
 * bodies. Role storage and role management methods are written as Java source text, parsed, and
 * appended to the class.
 */
package org.alvinex.irop.lro.creators;

import java.util.Arrays;
import java.util.Collection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier.ModifierKeyword;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeParameter;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.alvinex.irop.common.configuration.Options;
import org.alvinex.irop.common.creators.IROPCreator;
import org.alvinex.irop.common.util.info.FieldInfo;
import org.alvinex.irop.common.util.info.MethodInfo;
import org.alvinex.irop.common.util.manipulation.ASTUtil;
import org.alvinex.irop.common.util.manipulation.AccessorBuilderUtil;
import org.alvinex.irop.common.visitors.modify.FieldInitializerVisitor;

/**
 * Creates new Core classes.
 *
 */
public class CoreCreator extends IROPCreator {


	/**
	 * Used for removal/alteration of the initializers of the fields.
	 */
	private FieldInitializerVisitor fiVisitor;

	/**
	 * Collection of all abstract methods inherited by the subject.
	 */
	private Collection<IMethodBinding> abstractInheritedMethods;

	/**
	 * Constructor.
	 */
	public CoreCreator(IType subject, ITypeBinding subjectBinding, ICompilationUnit subjectICU, CompilationUnit subjectCU, TypeDeclaration subjectTD, Options options, Collection<FieldInfo> fields, Collection<MethodInfo> methods, Collection<IMethodBinding> abstractInheritedMethods) throws CoreException {
		// Everything except the abstract method list goes to the base creator, which provides ast,
		// primaryType, options, subjectBinding and subjectTD to the methods below.
		super(subject, subjectBinding, subjectICU, subjectCU, subjectTD, options, fields, methods);

		// The visitor is bound to the subject's binding; processField runs each field initializer
		// through it before the initializer is copied into the core.
		fiVisitor = new FieldInitializerVisitor(subjectBinding);

		// Only the reference is stored, so addSpecifics iterates whatever the collection holds
		// when it runs; an empty collection produces no stubs.
		this.abstractInheritedMethods = abstractInheritedMethods;
	}

	/**
	 * Generates stubs for all abstract inherited methods.
	 * @throws JavaModelException If an error occurs with the subject's compilation unit.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void addSpecifics() throws JavaModelException {
		// These locals are reassigned on each pass of the loop below, one set per abstract method.
		MethodDeclaration stub;
		Block b;
		int i;
		ModifierKeyword visibility;

		// Each inherited abstract method produces exactly one stub appended to the core class.
		for (IMethodBinding binding : abstractInheritedMethods) {
			stub = ast.newMethodDeclaration();
			// The @Override annotation is added to the modifier list first, so it comes before any
			// visibility keyword.
			stub.modifiers().add(ASTUtil.createOverrideAnnotation(ast));

			// When getVisibility yields null, no visibility keyword is added and the stub keeps
			// default access.
			visibility = ASTUtil.getVisibility(binding.getModifiers());
			if (visibility != null) {
				stub.modifiers().add(ast.newModifier(visibility));
			}

			stub.setName(ast.newSimpleName(binding.getName()));
			// The return type is built against the subject's binding, with the method's own type
			// parameters passed alongside; the parameter types below are resolved the same way.
			stub.setReturnType2(ASTUtil.buildResolvedQualifiedType(subjectBinding, binding.getReturnType(), Arrays.asList(binding.getTypeParameters()), ast));

			// Parameters get generated names from this counter, because a binding carries no
			// parameter names; a method taking (String, int) gets arg0 and arg1.
			i = 0;
			SingleVariableDeclaration c;

			for (ITypeBinding at  : binding.getParameterTypes()) {
				c = ast.newSingleVariableDeclaration();
				// The post-increment uses the current value before bumping it, so numbering starts
				// at arg0.
				c.setName(ast.newSimpleName("arg" + i++));
				c.setType(ASTUtil.buildResolvedQualifiedType(subjectBinding, at, Arrays.asList(binding.getTypeParameters()), ast));

				stub.parameters().add(c);
			}

			// Only the name of each type parameter is set on the new TypeParameter node.
			for (ITypeBinding ty : binding.getTypeParameters()) {
				TypeParameter typeP = ast.newTypeParameter();
				typeP.setName(ast.newSimpleName(ty.getName()));
				stub.typeParameters().add(typeP);
			}

			b = ast.newBlock();
			// Every return type except primitive void gets a return statement built by
			// createReturnNullStatement from that type; a void stub keeps an empty body.
			if (!((stub.getReturnType2() instanceof PrimitiveType) && ((PrimitiveType)stub.getReturnType2()).getPrimitiveTypeCode().equals(PrimitiveType.VOID))) {
				b.statements().add(createReturnNullStatement(stub.getReturnType2()));
			}

			stub.setBody(b);

			// The finished stub is appended to the core's body after any members added earlier.
			primaryType.bodyDeclarations().add(stub);
		}
	}

	/**
	 * @see IROPCreator#createTypeDeclaration()
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected TypeDeclaration createTypeDeclaration() throws CoreException {
		TypeDeclaration td = ast.newTypeDeclaration();

		// The name comes from the same option that getName returns, so the two always agree.
		td.setName(ast.newSimpleName(options.getNames().getCore()));

		// Copying each type parameter makes a generic subject yield a core with the same type
		// parameter list, which the core's superclass and fields can refer to.
		for (Object o : subjectTD.typeParameters()) {
			td.typeParameters().add(copy((TypeParameter) o));
		}

		// The core is always declared public and final, whatever the subject's own modifiers are.
		td.modifiers().add(ast.newModifier(ModifierKeyword.PUBLIC_KEYWORD));
		td.modifiers().add(ast.newModifier(ModifierKeyword.FINAL_KEYWORD));

		// Serializable
		ITypeHierarchy hierarchy = subject.newSupertypeHierarchy(new NullProgressMonitor());
		// getAllInterfaces on a supertype hierarchy covers interfaces reached through superclasses
		// and superinterfaces, not only those named directly on the subject.
		IType[] interfaces = hierarchy.getAllInterfaces();

		boolean implSerializable = false;
		for (IType superinterface : interfaces) {
			// The match is by fully qualified name, and the loop stops at the first hit, so
			// Serializable is added once at most.
			if ("java.io.Serializable".equals(superinterface.getFullyQualifiedName())) {
				implSerializable = true;
				break;
			}
		}

		if (implSerializable) {
			// The fully qualified name is used so the generated class needs no import for
			// Serializable.
			td.superInterfaceTypes().add(ast.newSimpleType(ast.newName("java.io.Serializable")));

			// Add serialVersionUID
			VariableDeclarationFragment frag = ast.newVariableDeclarationFragment();
			frag.setName(ast.newSimpleName("serialVersionUID"));
			// A fixed 1L is used as the UID value; nothing here derives it from the class shape.
			frag.setInitializer(ast.newNumberLiteral("1L"));

			FieldDeclaration d = ast.newFieldDeclaration(frag);
			d.setType(ast.newPrimitiveType(PrimitiveType.LONG));
			d.modifiers().add(ast.newModifier(ModifierKeyword.PRIVATE_KEYWORD));
			d.modifiers().add(ast.newModifier(ModifierKeyword.STATIC_KEYWORD));
			d.modifiers().add(ast.newModifier(ModifierKeyword.FINAL_KEYWORD));

			td.bodyDeclarations().add(d);
		}

		// superclass
		Type superclass = subjectTD.getSuperclassType();

		// Source nodes are passed through copy before being attached, because a JDT DOM node can
		// have only one parent and the original stays in the subject's tree.
		td.setSuperclassType(copy(superclass));

		return td;
	}

	/**
	 * @see IROPCreator#getName()
	 */
	@Override
	protected String getName() {
		// This returns the same configured core name that createTypeDeclaration uses for the
		// class.
		return options.getNames().getCore();
	}

	/**
	 * @see IROPCreator#processField(FieldInfo)
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void processField(FieldInfo info) throws CoreException {
		String name = info.getName();

		// All fields go into the core; if the field was inherited, it is already defined in the subject's superclass,
		// thus the Core's derived supertype handles the inherited field.
		if (!info.isFromSuperclass()) {

			// Each field gets its own declaration with a single fragment, so a source declaration
			// such as int a, b; ends up as two separate private fields.
			VariableDeclarationFragment vdf = ast.newVariableDeclarationFragment();
			vdf.setName(ast.newSimpleName(name));

			// A field without an initializer gets none. Otherwise the initializer is rewritten by
			// fiVisitor, and the result is copied before being attached.
			if (info.getInitializer() != null) {
				vdf.setInitializer(copy(fiVisitor.process(info.getInitializer())));
			}

			FieldDeclaration fl = ast.newFieldDeclaration(vdf);
			fl.setType(copy(info.getType()));
			// The field is always private here; access from outside goes through the getter and
			// setter added below.
			fl.modifiers().add(ast.newModifier(ModifierKeyword.PRIVATE_KEYWORD));

			// Only the transient, synchronized and volatile flags of the field's binding are
			// carried over as keywords.
			if (Flags.isTransient(info.getBinding().getModifiers())) {
				fl.modifiers().add(ast.newModifier(ModifierKeyword.TRANSIENT_KEYWORD));
			}
			if (Flags.isSynchronized(info.getBinding().getModifiers())) {
				fl.modifiers().add(ast.newModifier(ModifierKeyword.SYNCHRONIZED_KEYWORD));
			}
			if (Flags.isVolatile(info.getBinding().getModifiers())) {
				fl.modifiers().add(ast.newModifier(ModifierKeyword.VOLATILE_KEYWORD));
			}

			// The field is appended first, so its getter and setter follow it in the generated
			// class body.
			primaryType.bodyDeclarations().add(fl);

			/* Generate setters and getters, insert into the core */

			MethodDeclaration getter = AccessorBuilderUtil.createGetter(ast, info.getType(), name, options.getNames().getPrefixGetter(), ASTUtil.maxVisibility(info.getGetterVisibility(), null));
			// Accessor names use the configured getter and setter prefixes. Their visibility is
			// ASTUtil.maxVisibility of the visibility recorded in FieldInfo and null.
			primaryType.bodyDeclarations().add(getter);

			MethodDeclaration setter = AccessorBuilderUtil.createSetter(ast, info.getType(), name, options.getNames().getPrefixSetter(), ASTUtil.maxVisibility(info.getSetterVisibility(), null));
			primaryType.bodyDeclarations().add(setter);
		}
	}

	/**
	 * @see IROPCreator#processMethod(MethodInfo)
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void processMethod(MethodInfo info) throws CoreException {
		// Only constructors are handled; ordinary methods add nothing to the core in this method.
		if (info.isConstructor()) { // Constructors

			// Private superclass constructors are skipped, since the core could not call them
			// through super.
			if (info.isFromSuperclass() && !Flags.isPrivate(info.getBinding().getModifiers())) {
				// Comparing with the superclass's generic type declaration means a parameterized
				// superclass such as Base<String> still matches constructors declared in Base.
				// Constructors from classes further up are skipped.
				if (info.getBinding().getDeclaringClass().isEqualTo(subjectBinding.getSuperclass().getTypeDeclaration())) {
					// The copied constructor is renamed to the core name, so it becomes a
					// constructor of the core.
					MethodDeclaration d = info.getSource(ast);
					d.setName(ast.newSimpleName(options.getNames().getCore()));

					Type importedType;

					// resolve the parameter types against the subject
					for (int i = 0; i < d.parameters().size(); i++) {
						// Parameter i of the copy is matched by index with parameter i of the
						// original source, so both lists must have the same length. The original's
						// resolved binding is rebuilt against the subject.
						importedType = ASTUtil.buildResolvedQualifiedType(subjectBinding, ((SingleVariableDeclaration)info.getOriginalSource().parameters().get(i)).getType().resolveBinding(), ast);

						((SingleVariableDeclaration) d.parameters().get(i)).setType(importedType);
					}

					// The copied body is replaced by a single super call forwarding each parameter
					// name in order. For example, Base(int a, String b) becomes Core(int a, String
					// b) { super(a, b); }.
					Block b = ast.newBlock();
					SuperConstructorInvocation s = ast.newSuperConstructorInvocation();

					for (Object o : d.parameters()) {
						if (o instanceof SingleVariableDeclaration) {
							SingleVariableDeclaration svd = (SingleVariableDeclaration)o;
							s.arguments().add(ast.newSimpleName(svd.getName().getIdentifier()));
						}
					}

					b.statements().add(s);
					d.setBody(b);

					// Each matching constructor is appended once per call, so two superclass
					// constructors yield two core constructors.
					primaryType.bodyDeclarations().add(d);
				}
			}
		}
	}

	/** Generates Role methods: getRole, addRole, hasRole, removeRole, isIdentical */
	@Override
	@SuppressWarnings("unchecked")
	protected void addROPMethods() {
		// All role members are accumulated as one source string and parsed in a single step at the
		// end.
		StringBuilder source = new StringBuilder();

		// Role storage Collection
		if (options.isMultipleInstancesPerRole()) {
			// In multiple-instance mode, each role class maps to a collection of role instances;
			// otherwise it maps to a single role.
			source.append("private java.util.Map<Class<? extends ").append(options.getNames().getRoleSuffix()).append(">, java.util.Collection<").append(options.getNames().getRoleSuffix()).append(">> ").append(options.getNames().getRoles()).append("= new java.util.HashMap<Class<? extends ").append(options.getNames().getRoleSuffix()).append(">, java.util.Collection<").append(options.getNames().getRoleSuffix()).append(">>();");
		} else {
			source.append("private java.util.Map<Class<? extends ").append(options.getNames().getRoleSuffix()).append(">, ").append(options.getNames().getRoleSuffix()).append("> ").append(options.getNames().getRoles()).append("= new java.util.HashMap<Class<? extends ").append(options.getNames().getRoleSuffix()).append(">, ").append(options.getNames().getRoleSuffix()).append(">();");
		}

		// Generate addRole(Class)
		if (options.isMultipleInstancesPerRole()) {
			// This addRole(Class) builds the role through the private createRole helper appended
			// next, then delegates to addRole(role). createRole selects the public constructor
			// whose parameter types exactly match the runtime classes of the arguments, so passing
			// 5 looks for a constructor taking Integer, not int. Any failure during creation is
			// wrapped in the creation exception.
			source.append("public <").append(options.getNames().getRolesType()).append(" extends ").append(options.getNames().getRoleSuffix()).append("> ").append(options.getNames().getRolesType()).append(" ")
														.append(options.getNames().getAddRole()).append("(Class<").append(options.getNames().getRolesType()).append("> spec, Object... arguments)")
														.append(" throws ").append(options.getNames().getCreationException()).append(", ").append(options.getNames().getRoleAlreadyPresentException())
														.append(" {").append(options.getNames().getRolesType()).append(" role; try {") // role added below
																.append("role = ").append(options.getNames().getCreateRole()).append("(spec, arguments);")
																.append("} catch (Exception e) {")
																.append("throw new ").append(options.getNames().getCreationException())
																		.append("(\"Unable to create Role corresponding to \\\"\" + spec + \"\\\".\", e);")
												.append("}").append(options.getNames().getAddRole()).append("(role);")
												.append("return role;")
														.append("}");
		} else {
			// In single mode, a spec already present in the map is refused with the
			// already-present exception before anything is created. Otherwise the role is created
			// and registered inside the try block.
			source.append("public <").append(options.getNames().getRolesType()).append(" extends ").append(options.getNames().getRoleSuffix()).append("> ").append(options.getNames().getRolesType()).append(" ")
														.append(options.getNames().getAddRole()).append("(Class<").append(options.getNames().getRolesType()).append("> spec, Object... arguments)")
														.append(" throws ").append(options.getNames().getCreationException()).append(", ").append(options.getNames().getRoleAlreadyPresentException())
														.append(" {")
														.append(options.getNames().getRolesType()).append(" role;")
														.append("if (!").append(options.getNames().getRoles()).append(".containsKey(spec)) {")
																.append("try {")
											.append("role = ").append(options.getNames().getCreateRole()).append("(spec, arguments);")
															.append(options.getNames().getAddRole()).append("(role);")
															.append("} catch (Exception e) {")
																	.append("throw new ").append(options.getNames().getCreationException())
																		.append("(\"Unable to create Role corresponding to \\\"\" + spec + \"\\\".\", e);")
																	.append("}")
																.append("} else {")
																	.append("throw new ").append(options.getNames().getRoleAlreadyPresentException())
																		.append("(\"A Role corresponding to \\\"\" + spec.getName() + \"\\\" is already present.\");")
																	.append("}")
																	.append("return role;")
																	.append("}");
		}

		// Generate createRole(Class) function, with appropriate exceptions
		// private helper function to remove code duplication
		source.append("private <").append(options.getNames().getRolesType()).append(" extends ").append(options.getNames().getRoleSuffix()).append("> ").append(options.getNames().getRolesType()).append(" ").append(options.getNames().getCreateRole())
				.append("(Class<").append(options.getNames().getRolesType()).append("> spec, Object... arguments)")
				.append(" throws SecurityException,")
				.append("NoSuchMethodException,IllegalArgumentException,InstantiationException,IllegalAccessException,")
				.append(" java.lang.reflect.InvocationTargetException {java.util.ArrayList<Class<?>> argumentTypes = new java.util.ArrayList<Class<?>>();")
					.append("for (Object o : arguments) {argumentTypes.add(o.getClass());}")
					.append("java.lang.reflect.Constructor<").append(options.getNames().getRolesType()).append("> constructor = spec.getConstructor(argumentTypes.toArray(new Class<?>[] {}));")
					.append("return constructor.newInstance(arguments);}");

		// Generate addRole(X) methods from the interface
		if (options.isMultipleInstancesPerRole()) {
			// In multiple mode, an existing collection for the role's runtime class is reused, or
			// a new LinkedList is created. An instance already in that collection is ignored.
			// Otherwise the role is removed from its previous core, pointed at this core, added,
			// and the collection is stored again under its class.
			source.append("public <").append(options.getNames().getRolesType()).append(" extends ").append(options.getNames().getRoleSuffix()).append("> void ").append(options.getNames().getAddRole()).append("(").append(options.getNames().getRolesType()).append(" role) throws ").append(options.getNames().getRoleAlreadyPresentException())
					.append("{")
					.append("if (role instanceof ").append(options.getNames().getRole()).append(") {")
					.append("if (role != null) {")
					.append("java.util.Collection<").append(options.getNames().getRoleSuffix()).append("> roleSet = null;")
					.append("if (!").append(options.getNames().getRoles()).append(".containsKey(role.getClass()) || ").append(options.getNames().getRoles()).append(".get(role.getClass()) == null){")
					.append("roleSet = new java.util.LinkedList<").append(options.getNames().getRoleSuffix()).append(">();")
					.append("}else{")
					.append("roleSet = ").append(options.getNames().getRoles()).append(".get(role.getClass());")
					.append("} ")
					.append("if (!roleSet.contains(role)) {")
					.append(options.getNames().getCore()).append(" core = role.").append(options.getNames().getGetCore()).append("();")
					.append("if (core != null){")
					.append("core.").append(options.getNames().getRemoveRole()).append("(role);")
					.append("}")
					.append("role.").append(options.getNames().getSetCore()).append("(this);")
					.append("roleSet.add(role);")
					.append(options.getNames().getRoles()).append(".put((Class<? extends ").append(options.getNames().getRoleSuffix()).append(">)role.getClass(), roleSet);")
					.append("}")
					.append("}")
					.append("}")
					.append("}");
		} else {
			// In single mode, a second role of the same runtime class is refused with an
			// exception. A role still attached to a different core is first removed there by its
			// class, then it is pointed at this core and stored.
			source.append("public <").append(options.getNames().getRolesType()).append(" extends ").append(options.getNames().getRoleSuffix()).append("> void ").append(options.getNames().getAddRole()).append("(").append(options.getNames().getRolesType()).append(" role) throws ").append(options.getNames().getRoleAlreadyPresentException())
					.append("{")
					.append("if (role instanceof ").append(options.getNames().getRole()).append(") {")
					.append("if (role != null) {")
					.append("if (").append(options.getNames().getRoles()).append(".containsKey(")
											.append("role.getClass())) {")
						.append("throw new ").append(options.getNames().getRoleAlreadyPresentException())
							.append("(\"A Role corresponding to \\\"\" + role.getClass().getName() + \"\\\" is already present.\");")
					.append("} else {")
					.append(options.getNames().getCoreSuffix()).append(" core = role.").append(options.getNames().getGetCore()).append("();")
					.append("if (core != null && core != this) {")
					.append("core.").append(options.getNames().getRemoveRole()).append("(role.getClass());")
					.append("}")
					.append("role.").append(options.getNames().getSetCore()).append("(this);")
					.append(options.getNames().getRoles()).append(".put((Class<? extends ").append(options.getNames().getRoleSuffix()).append(">)role.getClass(), role);")
					.append("}")
					.append("}")
					.append("}")
					.append("}");
		}

		// Generate getRole(X) method from the interface
		if (options.isMultipleInstancesPerRole()) {
			// In multiple mode, a class with no map entry raises the not-present exception. A
			// found collection is returned as an unmodifiable view, so callers cannot change the
			// stored set through it.
			source.append("public <").append(options.getNames().getRolesType()).append(" extends ").append(options.getNames().getRoleSuffix()).append("> java.util.Collection<").append(options.getNames().getRolesType()).append("> ").append(options.getNames().getGetRole()).append("(Class<").append(options.getNames().getRolesType()).append("> spec) throws ").append(options.getNames().getRoleNotPresentException())
				.append("{")
					.append("java.util.Collection<").append(options.getNames().getRolesType()).append("> roleSet;")
					.append("try{roleSet = (java.util.Collection<").append(options.getNames().getRolesType()).append(">)").append(options.getNames().getRoles()).append(".get(spec);}")
					.append("catch(ClassCastException e){")
					.append("throw new ").append(options.getNames().getRoleNotPresentException()).append("(\"No roles corresponding to \\\"\" +  spec.getName() + \"\\\" present.\", e);")
				.append("}")
				.append("if (roleSet == null) {")
				.append("throw new ").append(options.getNames().getRoleNotPresentException()).append("(\"No roles corresponding to \\\"\" +  spec.getName() + \"\\\" present.\");")
				.append("}")
					.append("return java.util.Collections.unmodifiableCollection(roleSet);")
					.append("}");
		} else {
			// In single mode, the stored role is cast to the requested type, and a null lookup
			// raises the not-present exception.
			source.append("@SuppressWarnings(\"unchecked\") public <").append(options.getNames().getRolesType()).append(" extends ").append(options.getNames().getRoleSuffix()).append("> ").append(options.getNames().getRolesType()).append(" ").append(options.getNames().getGetRole()).append("(Class<").append(options.getNames().getRolesType()).append("> spec) throws ").append(options.getNames().getRoleNotPresentException())
				.append("{")
					.append(options.getNames().getRolesType()).append(" role;")
					.append("try {role = (").append(options.getNames().getRolesType()).append(") ").append(options.getNames().getRoles()).append(".get(spec);}")
					.append(" catch (ClassCastException e) {")
					.append("throw new ").append(options.getNames().getRoleNotPresentException()).append("(\"No role corresponding to \\\"\" +  spec.getName() + \"\\\" present.\", e);")
				.append("}")
				.append("if (role == null) {")
				.append("throw new ").append(options.getNames().getRoleNotPresentException()).append("(\"No role corresponding to \\\"\" +  spec.getName() + \"\\\" present.\");")
				.append("}")
					.append("return role;")
					.append("}");
		}

		// Method hasRole(X) from the interface
		if (options.isMultipleInstancesPerRole()) {
			// In multiple mode, a key with an empty collection counts as absent; single mode only
			// checks that the key exists.
			source.append("public <").append(options.getNames().getRolesType()).append(" extends ").append(options.getNames().getRoleSuffix()).append("> boolean ").append(options.getNames().getHasRole()).append("(Class<").append(options.getNames().getRolesType()).append("> spec) {")
					.append("return ").append(options.getNames().getRoles()).append(".containsKey(spec) && ").append(options.getNames().getRoles()).append(".get(spec).size() > 0;")
					.append("}");
		} else {
			source.append("public <").append(options.getNames().getRolesType()).append(" extends ").append(options.getNames().getRoleSuffix()).append("> boolean ").append(options.getNames().getHasRole()).append("(Class<").append(options.getNames().getRolesType()).append("> spec) {")
					.append("return ").append(options.getNames().getRoles()).append(".containsKey(spec);")
					.append("}");
		}

		// Generate removeRole(X) methods from the interface
		if (options.isMultipleInstancesPerRole()) {
			// Removing by class drops the whole entry and clears the core reference of every role
			// that was stored under it.
			source.append("public <").append(options.getNames().getRolesType()).append(" extends ").append(options.getNames().getRoleSuffix()).append("> void ").append(options.getNames().getRemoveRole()).append("(Class<").append(options.getNames().getRolesType()).append("> spec) {")
				.append("java.util.Collection<").append(options.getNames().getRoleSuffix()).append("> removed = ").append(options.getNames().getRoles()).append(".remove(spec);")
				.append("if(removed != null){")
				.append("for(").append(options.getNames().getRoleSuffix()).append(" r : removed){")
				.append("r.").append(options.getNames().getSetCore()).append("(null);}}}");
		} else {
			// In single mode, at most one role is removed, and a class with no entry leaves the
			// map unchanged.
			source.append("public <").append(options.getNames().getRolesType()).append(" extends ").append(options.getNames().getRoleSuffix()).append("> void ").append(options.getNames().getRemoveRole()).append("(Class<").append(options.getNames().getRolesType()).append("> spec) {")
				.append(options.getNames().getRoleSuffix()).append(" removed = ").append(options.getNames().getRoles()).append(".remove(spec);")
				.append("if (removed != null) {")
				.append("removed.").append(options.getNames().getSetCore()).append("(null);")
				.append("}")
				.append("}");
		}

		// Removing a single instance exists only in multiple mode. Once the instance leaves its
		// collection and the collection becomes empty, removeRole(Class) is called to delete the
		// now-empty entry; its loop then has no roles to clear.
		if (options.isMultipleInstancesPerRole()) {
			source.append("public <").append(options.getNames().getRolesType()).append(" extends ").append(options.getNames().getRoleSuffix()).append("> void ").append(options.getNames().getRemoveRole()).append("(").append(options.getNames().getRolesType()).append(" role) {")
				.append("if(").append(options.getNames().getRoles()).append(".containsKey(role.getClass()) && ").append(options.getNames().getRoles()).append(".get(role.getClass()).contains(role)){")
				.append("role.").append(options.getNames().getSetCore()).append("(null);")
				.append(options.getNames().getRoles()).append(".get(role.getClass()).remove(role);")
				.append("if(").append(options.getNames().getRoles()).append(".get(role.getClass()).size() == 0){")
				.append(options.getNames().getRemoveRole()).append("(role.getClass());}}}");
		}

		// Generate isIdentical(X) method from the interface
		source.append("public boolean ").append(options.getNames().getIsIdentical()).append("(").append(options.getNames().getSubjectSuffix()).append(" other) {")
				.append("if (other != null) {")
				.append("return (other.").append(options.getNames().getGetCore()).append("() == this);")
				.append("} else {")
				.append("return false;")
				.append("}")
				.append("}");

		// The parsed members, including isIdentical, are appended to the core in the order they
		// were written. isIdentical returns true only when the other object's getCore result is
		// this same instance, and false for null.
		primaryType.bodyDeclarations().addAll(ASTUtil.parseBodyDeclarations(ast, source.toString()));
	}
}
