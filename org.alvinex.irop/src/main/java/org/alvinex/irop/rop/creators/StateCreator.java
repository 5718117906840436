/*
 * Generates the State class of a role pattern for a subject type by building JDT AST nodes and
 * adding them to the inherited primaryType. createTypeDeclaration produces a final class named by
 * the State option. It extends the Core type, carries the subject's type parameters and implements
 * Serializable only when the subject does. processField redeclares each field the subject declares
 * itself as a private field with a getter and setter. processMethod copies the subject's own
 * constructors as delegating constructors, and addROPMethods parses generated source for storing,
 * creating, looking up and removing roles, keyed by role class, in one of two layouts picked by
 * isMultipleInstancesPerRole.
 */
package org.alvinex.irop.rop.creators;

import java.util.Collection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IExtendedModifier;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeParameter;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.alvinex.irop.common.configuration.Options;
import org.alvinex.irop.common.util.info.FieldInfo;
import org.alvinex.irop.common.util.info.MethodInfo;
import org.alvinex.irop.common.util.manipulation.ASTUtil;
import org.alvinex.irop.common.util.manipulation.AccessorBuilderUtil;

/**
 * Holds no state of its own; every generated node is made with the inherited ast and added to the
 * inherited primaryType or to the declaration it returns.
 */
public class StateCreator extends ROPCreator {

    /**
     * Passes all subject descriptions and the collected fields, methods and superclasses unchanged
     * to ROPCreator.
     */
    public StateCreator(IType subject, ITypeBinding subjectBinding,
            ICompilationUnit subjectICU, CompilationUnit subjectCU,
            TypeDeclaration subjectTD, Options options,
            Collection<FieldInfo> fields, Collection<MethodInfo> methods,
            Collection<IType> superclasses) throws CoreException {
        super(subject, subjectBinding, subjectICU, subjectCU, subjectTD,
                options, fields, methods, superclasses);
    }

    /**
     * Builds the role-management members as a single Java source string from configurable names,
     * then parses it into body declarations in one step. Each member comes in two variants: one
     * where a role class maps to a single role instance, and one where it maps to a collection of
     * instances. The generated methods refer to each other by these configured names, so renaming
     * one option changes every call site in the string together.
     */
    @Override
    protected void addROPMethods() {
        StringBuilder source = new StringBuilder();
        // The roles map field is keyed by role class; in single mode its value is one role, so a
        // second role of the same class cannot be stored, while in multiple mode the value is a
        // Collection of roles of that class.
        if (options.isMultipleInstancesPerRole())
            source.append("private java.util.Map<Class<? extends ")
                .append(options.getNames().getRoleSuffix()).append(">, java.util.Collection<")
              .append(options.getNames().getRoleSuffix()).append(">> ").append(options.getNames().getRoles())
              .append("= new java.util.HashMap<Class<? extends ").append(options.getNames().getRoleSuffix())
              .append(">, java.util.Collection<").append(options.getNames().getRoleSuffix()).append(">>();");
        else
            source.append("private java.util.Map<Class<? extends ")
              .append(options.getNames().getRoleSuffix()).append(">, ").append(options.getNames().getRoleSuffix()).append("> ")
              .append(options.getNames().getRoles()).append("= new java.util.HashMap<Class<? extends ")
              .append(options.getNames().getRoleSuffix()).append(">, ").append(options.getNames().getRoleSuffix())
              .append(">();");

        // Generated addRole(spec, arguments) in multiple mode always builds a new instance through
        // createRole and hands it to addRole(role); any exception from construction is wrapped in
        // the configured creation exception with the spec in its message.
        if (options.isMultipleInstancesPerRole()) {
            source.append("public <").append(options.getNames().getRolesType()).append(" extends ")
                .append(options.getNames().getRoleSuffix()).append("> ")
                .append(options.getNames().getRolesType()).append(" ").append(options.getNames().getAddRole())
                .append("(Class<").append(options.getNames().getRolesType())
                .append("> spec, Object... arguments) throws ").append(options.getNames().getCreationException())
                .append(", ").append(options.getNames().getRoleAlreadyPresentException()).append(" {")
                .append(options.getNames().getRolesType()).append(" role; try {role = ")
                .append(options.getNames().getCreateRole()).append("(spec, arguments);")
                .append("} catch (Exception e) {throw new ").append(options.getNames().getCreationException())
                .append("(\"Unable to create Role corresponding to \\\"\" + spec + \"\\\".\", e);}")
                .append(options.getNames().getAddRole()).append("(role);return role;}");
        } else {
            // Single-mode addRole(spec, arguments) checks the map first and throws the
            // role-already-present exception when spec is already a key, so no instance is
            // constructed in that case. Creation and registration run inside the same try, so an
            // exception thrown by addRole(role) is also wrapped as a creation exception.
            source.append("public <").append(options.getNames().getRolesType()).append(" extends ")
            .append(options.getNames().getRoleSuffix()).append("> ").append(options.getNames().getRolesType())
            .append(" ").append(options.getNames().getAddRole())
            .append("(Class<").append(options.getNames().getRolesType())
              .append("> spec, Object... arguments) throws ").append(options.getNames().getCreationException())
              .append(", ").append(options.getNames().getRoleAlreadyPresentException())
              .append(" {").append(options.getNames().getRolesType()).append(" role;if (!")
              .append(options.getNames().getRoles()).append(".containsKey(spec)) {try {role = ")
              .append(options.getNames().getCreateRole()).append("(spec, arguments);")
              .append(options.getNames().getAddRole()).append("(role);")
              .append("} catch (Exception e) {throw new ").append(options.getNames().getCreationException())
              .append("(\"Unable to create Role corresponding to \\\"\" + spec + \"\\\".\", e);}} else {throw new ")
              .append(options.getNames().getRoleAlreadyPresentException())
              .append("(\"A Role corresponding to \\\"\" + spec.getName() + \"\\\" is already present.\");}"
                + "return role;}");
        }

        // Generated createRole picks a public constructor whose parameter types equal the runtime
        // classes of the arguments, in order, and invokes it; for example arguments ("a", 3) look
        // up spec.getConstructor(String.class, Integer.class). All reflection exceptions are
        // declared and left to the caller.
        source.append("private <").append(options.getNames().getRolesType()).append(" extends ")
        .append(options.getNames().getRoleSuffix()).append("> ").append(options.getNames().getRolesType())
        .append(" ").append(options.getNames().getCreateRole())
        .append("(Class<").append(options.getNames().getRolesType())
          .append("> spec, Object... arguments) throws SecurityException,")
          .append("NoSuchMethodException,IllegalArgumentException,InstantiationException,IllegalAccessException, ")
          .append("java.lang.reflect.InvocationTargetException {")
          .append("java.util.ArrayList<Class<?>> argumentTypes = new java.util.ArrayList<Class<?>>();")
          .append("for (Object o : arguments) {").append("argumentTypes.add(o.getClass());}")
          .append("java.lang.reflect.Constructor<").append(options.getNames().getRolesType())
          .append("> constructor = spec.getConstructor(argumentTypes.toArray(new Class<?>[] {}));")
          .append("return constructor.newInstance(arguments);}");

        // Multiple-mode addRole(role) ignores null and roles already in the collection for their
        // class. A missing key or null value gets a fresh LinkedList, and the list is put back
        // into the map after the role is added, so the first role of a class creates the entry. If
        // the role already had a core state, it is removed from that state and its core is set to
        // this one.
        if (options.isMultipleInstancesPerRole())
            source.append("public <").append(options.getNames().getRolesType()).append(" extends ")
            .append(options.getNames().getRoleSuffix()).append("> void ").append(options.getNames().getAddRole())
            .append("(").append(options.getNames().getRolesType()).append(" role)")
            .append(" throws ").append(options.getNames().getRoleAlreadyPresentException()).append("{")
            .append("if (role != null) {").append("java.util.Collection<").append(options.getNames().getRoleSuffix())
            .append("> roleSet = null;")
            .append("if (!").append(options.getNames().getRoles()).append(".containsKey(role.getClass()) || ")
            .append(options.getNames().getRoles()).append(".get(role.getClass()) == null){")
            .append("roleSet = new java.util.LinkedList<").append(options.getNames().getRoleSuffix()).append(">();")
            .append("}else{").append("roleSet = ").append(options.getNames().getRoles())
            .append(".get(role.getClass());}")
              .append("if (!roleSet.contains(role)) {")
                .append(options.getNames().getState()).append(" state = role.").append(options.getNames().getGetCore()).append("();")
                .append("if (state != null){state.").append(options.getNames().getRemoveRole()).append("(role);")
                .append("role.").append(options.getNames().getSetCore()).append("(this);}")
                .append("roleSet.add(role);").append(options.getNames().getRoles()).append(".put((Class<? extends ")
                .append(options.getNames().getRoleSuffix()).append(">) role.getClass(), roleSet);}}}");
        else
            source.append("public <").append(options.getNames().getRolesType()).append(" extends ")
              .append(options.getNames().getRoleSuffix()).append("> void ").append(options.getNames().getAddRole())
              .append("(").append(options.getNames().getRolesType()).append(" role)")
              .append(" throws ").append(options.getNames().getRoleAlreadyPresentException()).append("{")
              .append("if (role != null) {").append("if (").append(options.getNames().getRoles())
              .append(".containsKey(").append("role.getClass())) {throw new ")
              .append(options.getNames().getRoleAlreadyPresentException())
              .append("(\"A Role corresponding to \\\"\" + role.getClass().getName() "
                + "+ \"\\\" is already present.\");")
                .append("} else {").append(options.getNames().getStateSuffix()).append(" state = role.").append(options.getNames().getGetCore())
                .append("();if (state != null && state != this) {state.").append(options.getNames().getRemoveRole())
                .append("(role.getClass());role.").append(options.getNames().getSetCore()).append("(this);}")
                .append(options.getNames().getRoles())
                .append(".put((Class<? extends ").append(options.getNames().getRoleSuffix())
                .append(">)role.getClass(), role);}}}");

        // Multiple-mode getRole returns a read-only view of the stored collection, so callers
        // cannot add or remove roles through it. A missing entry and a failed cast both end in the
        // role-not-present exception.
        if (options.isMultipleInstancesPerRole())
            source.append("public <").append(options.getNames().getRolesType()).append(" extends ")
            .append(options.getNames().getRoleSuffix()).append("> java.util.Collection<").append(options.getNames().getRolesType()).append("> ").append(options.getNames().getGetRole())
            .append("(Class<").append(options.getNames().getRolesType())
            .append("> spec) throws ").append(options.getNames().getRoleNotPresentException())
              .append("{java.util.Collection<").append(options.getNames().getRolesType()).append("> roleSet;")
              .append("try{roleSet = (java.util.Collection<").append(options.getNames().getRolesType()).append(">)").append(options.getNames().getRoles()).append(".get(spec);")
              .append("}catch(ClassCastException e){")
                .append("throw new ").append(options.getNames().getRoleNotPresentException())
                .append("(\"No roles corresponding to \\\"\" +  spec.getName() + \"\\\" present.\", e);}")
              .append("if (roleSet == null) {throw new ").append(options.getNames().getRoleNotPresentException())
              .append("(\"No roles corresponding to \\\"\" +  spec.getName() + \"\\\" present.\");}")
              .append("return java.util.Collections.unmodifiableCollection(roleSet);}");
        else
            source.append("public <").append(options.getNames().getRolesType()).append(" extends ")
              .append(options.getNames().getRoleSuffix()).append("> ").append(options.getNames().getRolesType()).append(" ").append(options.getNames().getGetRole())
              .append("(Class<").append(options.getNames().getRolesType())
              .append("> spec) throws ").append(options.getNames().getRoleNotPresentException()).append("{")
              .append(options.getNames().getRolesType()).append(" role;")
              .append("try {role = (").append(options.getNames().getRolesType()).append(") ").append(options.getNames().getRoles()).append(".get(spec);}")
              .append(" catch (ClassCastException e) {throw new ").append(options.getNames().getRoleNotPresentException())
              .append("(\"No role corresponding to \\\"\" +  spec.getName() + \"\\\" present.\", e);}")
              .append("if (role == null) {throw new ").append(options.getNames().getRoleNotPresentException())
              .append("(\"No role corresponding to \\\"\" +  spec.getName() + \"\\\" present.\");}")
              .append("return role;}");

        // In multiple mode a class counts as present only if its collection is non-empty, for
        // example after its last role was removed without dropping the key; in single mode the key
        // alone decides.
        if (options.isMultipleInstancesPerRole())
            source.append("public <").append(options.getNames().getRolesType()).append(" extends ")
            .append(options.getNames().getRoleSuffix()).append("> boolean ").append(options.getNames().getHasRole())
            .append("(Class<").append(options.getNames().getRolesType()).append("> spec) {return ")
            .append(options.getNames().getRoles()).append(".containsKey(spec) && ").append(options.getNames().getRoles())
            .append(".get(spec).size() > 0;}");
        else
            source.append("public <").append(options.getNames().getRolesType()).append(" extends ")
            .append(options.getNames().getRoleSuffix()).append("> boolean ").append(options.getNames().getHasRole())
            .append("(Class<").append(options.getNames().getRolesType()).append("> spec) {return ")
            .append(options.getNames().getRoles()).append(".containsKey(spec);}");

        // Multiple-mode removeRole(spec) drops the whole entry for that class and clears the core
        // of every role that was in it, so no removed role still points at this state.
        if (options.isMultipleInstancesPerRole()) {
            source.append("public <").append(options.getNames().getRolesType()).append(" extends ")
            .append(options.getNames().getRoleSuffix()).append("> void ").append(options.getNames().getRemoveRole())
            .append("(Class<").append(options.getNames().getRolesType()).append("> spec) {")
              .append("java.util.Collection<").append(options.getNames().getRoleSuffix()).append("> removed = ").append(options.getNames().getRoles()).append(".remove(spec);")
              .append("if(removed != null){for(").append(options.getNames().getRoleSuffix()).append(" r : removed){r.")
                .append(options.getNames().getSetCore()).append("(null);}}}");

            // removeRole(role) acts only when that exact role is stored under its class. It clears
            // the role's core and removes it from the collection, and when the collection becomes
            // empty it calls removeRole(spec) to drop the key. For example, with two roles of
            // class R, removing one leaves a list of size 1; removing the second empties the list
            // and removes R from the map.
            source.append("public <").append(options.getNames().getRolesType()).append(" extends ")
              .append(options.getNames().getRoleSuffix()).append("> void ").append(options.getNames().getRemoveRole())
              .append("(").append(options.getNames().getRolesType()).append(" role) {")
              .append("if(").append(options.getNames().getRoles()).append(".containsKey(role.getClass()) && ")
              .append(options.getNames().getRoles()).append(".get(role.getClass()).contains(role)){")
                .append("role.").append(options.getNames().getSetCore()).append("(null);").append(options.getNames().getRoles()).append(".get(role.getClass()).remove(role);")
                .append("if(").append(options.getNames().getRoles()).append(".get(role.getClass()).size() == 0){")
                .append(options.getNames().getRemoveRole()).append("(role.getClass());}}}");

        } else
            source.append("public <").append(options.getNames().getRolesType()).append(" extends ")
              .append(options.getNames().getRoleSuffix()).append("> void ").append(options.getNames().getRemoveRole())
              .append("(Class<").append(options.getNames().getRolesType()).append("> spec) {")
              .append(options.getNames().getRoleSuffix()).append(" removed = ").append(options.getNames().getRoles()).append(".remove(spec);if (removed != null) {")
                .append("removed.").append(options.getNames().getSetCore()).append("(null);}}");

        // Generated isIdentical is true only when the other object is a role whose core is this
        // very state; any other object, including another state, yields false.
        source.append("public boolean ").append(options.getNames().getIsIdentical()).append("(").append(options.getNames().getSubjectSuffix())
              .append(" other) {if (other instanceof ").append(options.getNames().getRole()).append(") {return ((").append(options.getNames().getRoleSuffix()).append(")other).")
                .append(options.getNames().getGetCore()).append("() == this;")
                .append("} else {return false;}}");

        // All generated members are parsed at once, so the string must form a valid sequence of
        // body declarations.
        primaryType.bodyDeclarations().addAll(ASTUtil.parseBodyDeclarations(ast, source.toString()));
    }

    /**
     * Creates the declaration for the State class. For a subject declared as Foo<K, V> it yields
     * final <State><K, V> extends <Core><K, V>, and it adds Serializable plus a serialVersionUID
     * field of 1L when Serializable appears among all interfaces of the subject's supertype
     * hierarchy.
     */
    @Override
    protected TypeDeclaration createTypeDeclaration() throws CoreException {
        TypeDeclaration td = ast.newTypeDeclaration();
        td.setInterface(false);
        td.modifiers().add(
                ast.newModifier(Modifier.ModifierKeyword.FINAL_KEYWORD));
        td.setName(ast.newSimpleName(options.getNames().getState()));
        // The superclass starts as the plain Core name and becomes parameterized only when the
        // subject declares type parameters.
        Type superclass = ast.newSimpleType(ast.newSimpleName(options
                .getNames().getCore()));
        if (subjectTD.typeParameters() != null
                && subjectTD.typeParameters().size() > 0) {
            superclass = ast.newParameterizedType(superclass);
            // Each type parameter name is copied into the new AST, because a JDT node can belong
            // to only one AST and have one parent; the type argument is the bare name, without
            // bounds.
            for (Object o : subjectTD.typeParameters())
                ((ParameterizedType) superclass)
                        .typeArguments()
                        .add(
                                ast
                                        .newSimpleType((SimpleName) ASTNode
                                                .copySubtree(
                                                        ast,
                                                        ((TypeParameter) o)
                                                                .getName())));
        }
        td.setSuperclassType(superclass);
        // The parameter declarations themselves, bounds included, are copied onto the new class so
        // the type arguments passed to Core are in scope.
        for (Object o : subjectTD.typeParameters())
            td.typeParameters().add(copy((TypeParameter) o));

        boolean serializable = false;
        // The full hierarchy is searched, so Serializable inherited through a superclass or
        // super-interface counts, not only a directly listed one; the loop stops at the first
        // match.
        for (IType superinterface : subject.newSupertypeHierarchy(
                new NullProgressMonitor()).getAllInterfaces())
            if ("java.io.Serializable".equals(superinterface
                    .getFullyQualifiedName())) {
                serializable = true;
                break;
            }
        if (serializable) {
            td.superInterfaceTypes().add(
                    ast.newSimpleType(ast.newName("java.io.Serializable")));
            VariableDeclarationFragment uidFragment = ast
                    .newVariableDeclarationFragment();
            uidFragment.setName(ast.newSimpleName("serialVersionUID"));
            // The UID is always the literal 1L, not a value computed from the class.
            uidFragment.setInitializer(ast.newNumberLiteral("1L"));
            FieldDeclaration uidFieldDecl = ast.newFieldDeclaration(uidFragment);
            uidFieldDecl.setType(ast.newPrimitiveType(PrimitiveType.LONG));
            uidFieldDecl.modifiers().add(
                    ast.newModifier(Modifier.ModifierKeyword.PRIVATE_KEYWORD));
            uidFieldDecl.modifiers().add(
                    ast.newModifier(Modifier.ModifierKeyword.STATIC_KEYWORD));
            uidFieldDecl.modifiers().add(
                    ast.newModifier(Modifier.ModifierKeyword.FINAL_KEYWORD));
            td.bodyDeclarations().add(uidFieldDecl);
        }

        return td;
    }

    /**
     * The generated class is named by the State option, the same name used for the declaration and
     * its constructors.
     */
    @Override
    protected String getName() {
        return options.getNames().getState();
    }

    /**
     * Adds, for a field the subject declares itself, a private field of a converted type and a
     * getter and setter for it; fields marked as coming from a superclass produce nothing. The
     * transient, synchronized and volatile flags of the original field binding are carried over,
     * while its other modifiers are replaced by private.
     */
    @Override
    protected void processField(FieldInfo info) throws CoreException {
        // Fields inherited from a superclass are not redeclared
        if(!info.isFromSuperclass()){
	        String name = info.getName();
	        // The field type is derived from the binding through interfacifyTypeBinding, and the
	        // same resulting node is also passed to both accessor builders.
	        Type type = interfacifyTypeBinding(info.getBinding().getType());
	
	        VariableDeclarationFragment fragment = ast.newVariableDeclarationFragment();
	        fragment.setName(ast.newSimpleName(name));
	        // The initializer and the type are copied rather than reused, since a JDT node already
	        // attached to a parent cannot be attached again; a field without an initializer stays
	        // uninitialised.
	        if (info.getInitializer() != null)
	            fragment.setInitializer(copy(info.getInitializer()));
	        FieldDeclaration field = ast.newFieldDeclaration(fragment);
	        field.setType(copy(type));
	        field.modifiers().add(
	                ast.newModifier(Modifier.ModifierKeyword.PRIVATE_KEYWORD));
	        if (Flags.isTransient(info.getBinding().getModifiers()))
	            field.modifiers().add(
	                    ast.newModifier(Modifier.ModifierKeyword.TRANSIENT_KEYWORD));
	        if (Flags.isSynchronized(info.getBinding().getModifiers()))
	            field.modifiers().add(
	                    ast.newModifier(Modifier.ModifierKeyword.SYNCHRONIZED_KEYWORD));
	        if (Flags.isVolatile(info.getBinding().getModifiers()))
	            field.modifiers().add(
	                    ast.newModifier(Modifier.ModifierKeyword.VOLATILE_KEYWORD));
	        primaryType.bodyDeclarations().add(field);
	
	        // Getter and setter visibilities come from the field info, each passed through
	        // maxVisibility with null as its second argument, and their names use the configured
	        // getter and setter prefixes.
	        primaryType
	                .bodyDeclarations()
	                .add(
	                        AccessorBuilderUtil.createGetter(
	                                ast,
	                                type,
	                                name,
	                                options.getNames().getPrefixGetter(),
	                                ASTUtil
	                                        .maxVisibility(
	                                                info
	                                                        .getGetterVisibility(),
	                                                null)));
	        primaryType
	                .bodyDeclarations()
	                .add(
	                        AccessorBuilderUtil.createSetter(
	                                ast,
	                                type,
	                                name,
	                                options.getNames().getPrefixSetter(),
	                                ASTUtil
	                                        .maxVisibility(
	                                                info
	                                                        .getSetterVisibility(),
	                                                null)));
        }
    }

    /**
     * Only constructors declared by the subject itself are turned into delegating constructors
     * named after the State class; all other methods are ignored here.
     */
    @Override
    protected void processMethod(MethodInfo method) {
        if (method.isConstructor() && !method.isFromSuperclass()) {
            MethodDeclaration constructor = createDelegatingConstructor(
                    method, options.getNames().getState());

            // For a private original, the first private modifier on the generated constructor is
            // replaced in place by protected, and the loop stops there, so other modifiers keep
            // their positions.
            if (Flags.isPrivate(method.getBinding().getModifiers()))
                for (int i = 0; i < constructor.modifiers().size(); i++)
                    if (((IExtendedModifier) constructor.modifiers().get(i))
                            .isModifier()
                            && ((Modifier) constructor.modifiers().get(i))
                                    .isPrivate()) {
                        constructor.modifiers().set(
                                i,
                                ast
                                        .newModifier(Modifier.ModifierKeyword.PROTECTED_KEYWORD));
                        break;
                    }

            // The constructor is added whether or not its visibility was changed.
            primaryType.bodyDeclarations().add(constructor);
        }
    }

}
