/*
 * Rewrites constructor and method declarations from a subject type and its superclasses so that
 * their types refer to generated superclass interfaces instead of the superclasses. The
 * constructor resolves each superclass to a binding. interfacifyName swaps any type name equal to
 * one of those superclasses' erased qualified names for the interface name supplied by the
 * options. interfacifyTypeBinding applies that swap to whole types, including simple types nested
 * inside arrays or type arguments. buildResolvedQualifiedMethod uses it for the return and
 * parameter types of superclass methods, and the other helpers build constructors that forward to
 * super and a null-checked creation of a delegatee.
 */
package org.alvinex.irop.rop.creators;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.ArrayType;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IExtendedModifier;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.QualifiedType;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.alvinex.irop.common.configuration.Options;
import org.alvinex.irop.common.creators.IROPCreator;
import org.alvinex.irop.common.util.info.FieldInfo;
import org.alvinex.irop.common.util.info.MethodInfo;
import org.alvinex.irop.common.util.manipulation.ASTUtil;

/**
 * Abstract base whose protected helpers are called by subclasses; apart from
 * createDelegateeInstantiation, every node is built with the inherited ast field.
 */
@SuppressWarnings("unchecked")
public abstract class ROPCreator extends IROPCreator {
    /**
     * Filled by the constructor with one binding per superclass, in the order given;
     * interfacifyName scans it in that order, and the first match wins.
     */
    protected Collection<ITypeBinding> superclassBindings = new LinkedList<>();    

    public ROPCreator(IType subject, ITypeBinding subjectBinding, ICompilationUnit subjectICU,
                      CompilationUnit subjectCU, TypeDeclaration subjectTD, Options options,
                      Collection<FieldInfo> fields, Collection<MethodInfo> methods, Collection<IType> superclasses) throws CoreException {
        super(subject, subjectBinding, subjectICU, subjectCU, subjectTD, options, fields, methods);
        // Each superclass is resolved against its own compilation unit; until this loop has run,
        // the collection is empty and interfacifyName returns every name unchanged.
        for (IType superclass : superclasses) {
            superclassBindings.add(ASTUtil.resolveTypeBinding(superclass.getCompilationUnit(), superclass));
        }
    }

    protected Type interfacifyTypeBinding(ITypeBinding binding) {
        // Passes an empty well-known set, so no type is treated as well-known while qualifying.
        return interfacifyTypeBinding(binding, new LinkedList<ITypeBinding>());
    }

    /**
     * The interfacified type of the i-th parameter of binding, to be set on declaration. A varargs
     * declaration gets the component type, since its variadic flag already adds the array layer.
     */
    protected Type interfacifyParameterType(IMethodBinding binding, int i, SingleVariableDeclaration declaration) {
        ITypeBinding type = binding.getParameterTypes()[i];
        return interfacifyTypeBinding(declaration.isVarargs() ? type.getComponentType() : type);
    }

    /**
     * Sets the interfacified type on every parameter of declaration, matched by position with the
     * binding's parameter types.
     */
    protected void interfacifyParameterTypes(IMethodBinding binding, MethodDeclaration declaration) {
        // Loops over the binding's parameter count, so declaration must have at least that many
        // parameters or get(i) throws.
        for (int i = 0; i < binding.getParameterTypes().length; i++) {
            SingleVariableDeclaration parameter = (SingleVariableDeclaration) declaration.parameters().get(i);
            parameter.setType(interfacifyParameterType(binding, i, parameter));
        }
    }

    /**
     * Example: with a superclass a.b.Base, the name "a.b.Base" becomes the options' interface name
     * for Base, while "a.b.Other" comes back as given; only the part of the erased name before any
     * ">" is compared.
     */
    private String interfacifyName(String name) {
        for (ITypeBinding superclass : superclassBindings) {
            if (name.equals(superclass.getErasure().getQualifiedName().split(">")[0])) {
                return options.getNames().qualifySuperclassInterface(superclass);
            }
        }
        return name;
    }

    protected Type interfacifyTypeBinding(ITypeBinding binding, Collection<ITypeBinding> wellKnownTypes) {
        // The binding is first qualified relative to subjectBinding; renaming happens on that
        // result. Simple types are renamed directly, while primitive and qualified types come back
        // as built, without renaming.
        Type type = ASTUtil.buildResolvedQualifiedType(subjectBinding, binding, wellKnownTypes, ast);
        if (type.isSimpleType()) {
            String name = ((SimpleType) type).getName().getFullyQualifiedName();
            name = interfacifyName(name);
            return ast.newSimpleType(ast.newName(name));
        } else if (type.isPrimitiveType()) {
            return type;
        } else if (type.isQualifiedType()) {
            return type;
        } else {
            // Any other shape, such as an array or parameterized type, is walked, and each
            // SimpleType inside it is replaced by its renamed form; returning false keeps the
            // visitor out of the node it just replaced.
            type.accept(new ASTVisitor() {
                @Override
                public boolean visit(SimpleType node) {
                    ASTUtil.replace(node, ast.newSimpleType(ast.newName(interfacifyName(node.getName().getFullyQualifiedName()))));
                    return false;
                }
            });
            return copy(type);
        }
    }

    @SuppressWarnings("unused")
    protected MethodDeclaration createDelegatingConstructor(MethodInfo constructor, String className) {
        // Only constructors are accepted, since the result is given a super(...) body.
        if (!constructor.isConstructor()) {
            throw new RuntimeException("Cannot create a delegating constructor from non-constructor method: " + constructor.getName());
        }
        MethodDeclaration createdConstructor = constructor.getSource(ast);
        // Renamed to className so that the copied declaration is a constructor of the generated
        // class.
        createdConstructor.setName(ast.newSimpleName(className));
        interfacifyParameterTypes(constructor.getBinding(), createdConstructor);
        Block block = ast.newBlock();
        SuperConstructorInvocation superConstructorInvocation = ast.newSuperConstructorInvocation();
        // The super arguments are the parameter names in declaration order, so a constructor (int
        // a, String b) yields super(a, b); non-SingleVariableDeclaration entries are skipped.
        for (Object mo : constructor.getSource(ast).parameters()) {
            if (mo instanceof SingleVariableDeclaration) {
                SingleVariableDeclaration param = (SingleVariableDeclaration) mo;
                superConstructorInvocation.arguments().add(copy(param.getName()));
            }
        }
        // The super call becomes the only statement, so none of the source constructor's own
        // statements carry over.
        block.statements().add(superConstructorInvocation);
        createdConstructor.setBody(block);
        return createdConstructor;
    }

    
    /**
     * Builds "if (delegatee == null) delegatee = new className(p1, p2, ...);" from the given ast,
     * passing each parameter by identifier in the given order; with no parameters, the creation
     * takes no arguments.
     */
    protected Statement createDelegateeInstantiation(AST ast, String delegatee, String className, SingleVariableDeclaration... parameters) {
        IfStatement testForDelegateeInitialization = ast.newIfStatement();
        InfixExpression testExpression = ast.newInfixExpression();
        testExpression.setOperator(InfixExpression.Operator.EQUALS);
        testExpression.setLeftOperand(ast.newSimpleName(delegatee));
        testExpression.setRightOperand(ast.newNullLiteral());
        testForDelegateeInitialization.setExpression(testExpression);
        
        Assignment assignment = ast.newAssignment();
        assignment.setLeftHandSide(ast.newSimpleName(delegatee));
        ClassInstanceCreation rhs = ast.newClassInstanceCreation();
        rhs.setType(ast.newSimpleType(ast.newSimpleName(className)));
        for (SingleVariableDeclaration param : parameters) {
            rhs.arguments().add(ast.newSimpleName(param.getName().getIdentifier()));
        }
        assignment.setRightHandSide(rhs);
        testForDelegateeInitialization.setThenStatement(ast.newExpressionStatement(assignment));
        return testForDelegateeInitialization;
    }
    
    @SuppressWarnings("rawtypes")
    protected MethodDeclaration buildResolvedQualifiedMethod(MethodInfo methodInfo) {
        MethodDeclaration method = methodInfo.getSource(ast);
        IMethodBinding binding = methodInfo.getBinding();
        if (methodInfo.isFromSuperclass()) {
            // pos pairs the n-th annotation modifier with the n-th annotation of the binding, so
            // both must list annotations in the same order.
            int pos = 0;
            for (Object o : method.modifiers()) {
                if (((IExtendedModifier) o).isAnnotation()) {
                    ((Annotation) o).setTypeName(getTypeName(ASTUtil.buildResolvedQualifiedType(subjectBinding, binding.getAnnotations()[pos++].getAnnotationType(), ast), ast));
                }
            }
            // Primitive return types need no resolving; the method's own type parameters are
            // passed as the well-known types.
            if (!methodInfo.getBinding().getReturnType().isPrimitive()) {
                // Resolve return type to its fully qualified, interfacified form
                method.setReturnType2(interfacifyTypeBinding(binding.getReturnType(), Arrays.asList(binding.getTypeParameters())));
                
            }
            for (int i = 0; i < methodInfo.getBinding().getParameterTypes().length; i++) {
                if (!methodInfo.getBinding().getParameterTypes()[i].isPrimitive()) {
                    Type paramType = interfacifyTypeBinding(methodInfo.getBinding().getParameterTypes()[i], Arrays.asList(binding.getTypeParameters()));
                    // Example: for String... args the binding type is String[], so the component
                    // String is taken; otherwise the declaration would read String[]... args.
                    if (((SingleVariableDeclaration) method.parameters().get(i)).isVarargs()) {
                        // The binding of a varargs parameter will have a binding, a component type and an erasure, whereas a source type 
                        // vararg is the component type with a flag indicating that it is variadic.
                        paramType = (Type) ASTNode.copySubtree(ast, ((ArrayType) paramType).getComponentType());
                    }
                    ((SingleVariableDeclaration) method.parameters().get(i)).setType(paramType);
                }
            }
            // Declared exceptions are matched to the binding's exception types by position, and
            // each is replaced by a Name node built by getTypeName.
            for (int i = 0; i < methodInfo.getBinding().getExceptionTypes().length; i++) {
                Type exceptionType = ASTUtil.buildResolvedQualifiedType(subjectBinding, methodInfo.getBinding().getExceptionTypes()[i], ast);
                ASTUtil.replace((ASTNode) method.thrownExceptions().get(i), getTypeName(exceptionType, ast));
            }
            return method;
        } else {
            return method;
        }
    }
    
    /**
     * Builds a new Name in the given ast from the type's name string, so the result is not
     * attached to the source tree; any type that is neither simple nor qualified, such as an
     * array, throws.
     */
    private Name getTypeName(Type type, AST ast) {
        Name name = null;
        if (type.isSimpleType()) {
            name = ((SimpleType) type).getName();
        } else if (type.isQualifiedType()) {
            name = ((QualifiedType) type).getName();
        }
        
        if (name == null) {
            throw new RuntimeException("Parameter \"type\" must be an instance of either SimpleType or QualifiedType but was " + type.getClass().getName());
        } else {
            return ast.newName(name.getFullyQualifiedName());
        }
    }
}
