package org.alvinex.irop.rop.creators;

import java.util.Collection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.IExtendedModifier;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeParameter;
import org.alvinex.irop.common.configuration.Options;
import org.alvinex.irop.common.util.info.FieldInfo;
import org.alvinex.irop.common.util.info.MethodInfo;
import org.alvinex.irop.common.util.manipulation.ASTUtil;
import org.alvinex.irop.common.util.manipulation.AccessorBuilderUtil;
import org.alvinex.irop.rop.visitors.modify.TransformThisExpressionVisitor;

/**
 * Class which encapsulates action of creation of the Core type.
 */
@SuppressWarnings("unchecked")
public class CoreCreator extends ROPCreator {


    /**
     * Initialize this processor with necessary parameters.
     *
     * @param subject        reference to original {@link IType} which we are modifying
     * @param subjectBinding binding to it
     * @param subjectICU     representation of original compilation unit
     * @param subjectCU      original compilation unit AST
     * @param subjectTD      type declaration of the subject
     * @param options        collection of options for the corresponding processor
     * @param fields         collection of fields
     * @param methods        collection of methods
     * @param superclasses   collection of subject superclasses
     * @throws CoreException if something goes wrong
     */
    public CoreCreator(IType subject, ITypeBinding subjectBinding, ICompilationUnit subjectICU,
            CompilationUnit subjectCU, TypeDeclaration subjectTD, Options options, Collection<FieldInfo> fields,
            Collection<MethodInfo> methods, Collection<IType> superclasses) throws CoreException {
        // All state lives in the superclass; this class only overrides the creation hooks.
        super(subject, subjectBinding, subjectICU, subjectCU, subjectTD, options, fields, methods, superclasses);
    }


    @Override
    protected TypeDeclaration createTypeDeclaration() throws CoreException {
        TypeDeclaration td = ast.newTypeDeclaration();
        td.setInterface(false);
        // Abstract because the accessors for the subject's own fields are generated without
        // bodies.
        td.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.ABSTRACT_KEYWORD));
        // Set superclass
        td.setSuperclassType(copy(subjectTD.getSuperclassType()));
        // Set interfaces ; the class implements it's subject
        Type superInterfaceType = ast.newSimpleType(ast.newName(options.getNames().getSubject()));
        // A generic subject must be implemented with its own type variables as arguments, e.g.
        // Subject<K, V> for a subject declaring K and V, otherwise the Core would implement the
        // raw type.
        if (subjectTD.typeParameters().size() > 0) {
            superInterfaceType = ast.newParameterizedType(superInterfaceType);
            for (Object o: subjectTD.typeParameters())
                ((ParameterizedType) superInterfaceType).typeArguments().add(
                    ast.newSimpleType((SimpleName) ASTNode.copySubtree(ast, ((TypeParameter) o).getName()))
                );
        }
        // Exactly one interface is added; the subject's own super-interfaces are not copied and
        // reach the Core only through the subject interface.
        td.superInterfaceTypes().add(superInterfaceType);
        // Set name
        td.setName(ast.newSimpleName(options.getNames().getCore()));
        // Copy type parameters
        for (Object o: subjectTD.typeParameters())
            td.typeParameters().add(copy((TypeParameter) o));
        // Return
        return td;
    }

    /**
     * Returns the same configured name that createTypeDeclaration gives the type and that
     * constructors are renamed to.
     */
    @Override
    protected String getName() {
        return options.getNames().getCore();
    }

    @Override
    protected void processField(FieldInfo info) throws CoreException {
        // The accessor type is taken from the binding, not the declared AST type, so it is
        // converted to its interface equivalent before any getter or setter is built.
        Type type = interfacifyTypeBinding(info.getBinding().getType());
        // A field declared in a superclass already exists in the inherited state, so its accessors
        // delegate to super instead of being left abstract.
        if (info.isFromSuperclass()) {
            // getter -- must delegate, because you can't override fields
            MethodDeclaration getter = AccessorBuilderUtil.createSuperDelegatingGetter(ast, type, info.getName(),
                options.getNames().getPrefixGetter(), Modifier.ModifierKeyword.PUBLIC_KEYWORD);
            primaryType.bodyDeclarations().add(getter);
            // setter -- must delegate, because you can't override fields
            if (!Flags.isFinal(info.getBinding().getModifiers())) {
                MethodDeclaration setter = AccessorBuilderUtil.createSuperDelegatingSetter(ast, type, info.getName(),
                    options.getNames().getPrefixSetter(), Modifier.ModifierKeyword.PUBLIC_KEYWORD);
                // Final superclass fields get only a getter, since no setter could assign them.
                primaryType.bodyDeclarations().add(setter);
            }
        } else {
            MethodDeclaration getter = AccessorBuilderUtil.createGetterSignature(ast, type, info.getName(),
                    options.getNames().getPrefixGetter(),
                    ASTUtil.maxVisibility(info.getGetterVisibility(), null),
                    Modifier.ModifierKeyword.ABSTRACT_KEYWORD);
            // Both accessors for the subject's own fields have no body, which is why the Core type
            // is declared abstract above.
            getter.setBody(null); // make it abstract
            primaryType.bodyDeclarations().add(getter);
            MethodDeclaration setter = AccessorBuilderUtil.createSetterSignature(ast, type, info.getName(),
                    options.getNames().getPrefixSetter(),
                    ASTUtil.maxVisibility(info.getSetterVisibility(), null),
                    Modifier.ModifierKeyword.ABSTRACT_KEYWORD);
            setter.setBody(null); // make it abstract
            primaryType.bodyDeclarations().add(setter);
        }
    }

    /**
     * Superclass methods are skipped entirely; only methods declared in the subject are copied
     * into the Core.
     */
    @Override
    protected void processMethod(MethodInfo info) throws CoreException {
        // Do not process methods from superclasses
        if (info.isFromSuperclass())
            return;
        // Get source we are processing
        MethodDeclaration method = info.getSource(ast);
        // Transform this expressions to refer to the Core type
        method.accept(new TransformThisExpressionVisitor(ast.newSimpleName(options.getNames().getCore())));
        // Make copy for initializer method
        if (info.isConstructor()) {
            // Set name to valid (same as the primary type)
            method.setName(ast.newSimpleName(primaryType.getName().getIdentifier()));
            // Change visibility, if private, to protected
            if (Flags.isPrivate(info.getBinding().getModifiers()))
                for (int i = 0; i < method.modifiers().size(); i++)
                    if (((IExtendedModifier) method.modifiers().get(i)).isModifier()
                            && ((Modifier) method.modifiers().get(i)).isPrivate()) {
                        // Only the first private modifier is replaced; a constructor carries at
                        // most one visibility keyword, so stopping here leaves annotations and
                        // other modifiers in their original order.
                        method.modifiers().set(i, ast.newModifier(Modifier.ModifierKeyword.PROTECTED_KEYWORD));
                        break; // should be only one qualifier specifying visibility, so we are done now
                    }
            // Set argument types for all arguments to their interfacified equivalents
            interfacifyParameterTypes(info.getBinding(), method);
            // Insert the initState() call into the body of constructor
            MethodInvocation initStateCall = ast.newMethodInvocation();
            // Arguments are the constructor's own parameter names in declaration order, so
            // initState receives exactly what the constructor received and its copied parameter
            // list matches one to one.
            initStateCall.setName(ast.newSimpleName(options.getNames().getInitState()));
            for (Object o: method.parameters())
                initStateCall.arguments().add(copy(((SingleVariableDeclaration) o).getName()));
            Statement initStateCallStatement = ast.newExpressionStatement(initStateCall);
            // Get first statement in the body
            Statement firstStatement = (Statement) (method.getBody().statements().size() > 0
                    ? method.getBody().statements().get(0) : null);
            // If the statement is a (this) constructor invocation, do nothing
            if (firstStatement instanceof ConstructorInvocation) {
                // Do nothing
            }
            // If the first statement is a super() constructor invocation, insert the initState after it
            else if (firstStatement instanceof SuperConstructorInvocation)
                method.getBody().statements().add(1, initStateCallStatement);
            // If not, then there is no constructor/super invocation, so insert new statement at the very beginning
            else
                method.getBody().statements().add(0, initStateCallStatement);
            // Create initState() method: protected, void, with the same parameters and an empty body,
            // and insert it into the type
            MethodDeclaration initState = copy(method);
            // The copy is taken after the initState call was inserted, but the body is replaced
            // below, so the generated initState never calls itself.
            initState.setConstructor(false);
            initState.setReturnType2(ast.newPrimitiveType(PrimitiveType.VOID));
            initState.setName(ast.newSimpleName(options.getNames().getInitState()));
            // The empty body is the default hook; with it the inserted call does nothing until a
            // subclass overrides initState.
            initState.setBody(ast.newBlock()); // set empty body
            // Clearing drops the constructor's visibility and any annotations copied with it, so
            // every generated initState is protected regardless of the constructor's own access.
            initState.modifiers().clear(); // clear all modifiers
            initState.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PROTECTED_KEYWORD)); // set protected
            // The initState declaration is added before its constructor, so each constructor gets
            // its own overload placed directly ahead of it.
            primaryType.bodyDeclarations().add(initState);
        } else {
            // Make everything else public, unless it is private
            if (!Flags.isPrivate(info.getBinding().getModifiers()))
                ASTUtil.makePublic(method);
        }
        // Insert method into body
        primaryType.bodyDeclarations().add(method);
    }
}
