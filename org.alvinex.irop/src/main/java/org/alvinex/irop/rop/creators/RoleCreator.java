/*
 * Generates, through the Eclipse JDT DOM, a public abstract Role class for a subject type and
 * fills it with members that forward to a field holding a nested Delegate. The constructor runs a
 * DelegateCreator over the same inputs at once, and addSpecifics later copies that finished
 * delegate type into the Role together with the core field and, if needed, a default constructor.
 * processField and processMethod turn each subject field and method into delegating accessors,
 * constructors or forwarding methods. addROPMethods builds the role-management methods as source
 * text and parses them into the same AST.
 */
package org.alvinex.irop.rop.creators;

import java.util.Collection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeParameter;
import org.eclipse.jdt.internal.corext.dom.Bindings;
import org.alvinex.irop.common.configuration.Options;
import org.alvinex.irop.common.util.info.FieldInfo;
import org.alvinex.irop.common.util.info.MethodInfo;
import org.alvinex.irop.common.util.manipulation.ASTUtil;
import org.alvinex.irop.common.util.manipulation.AccessorBuilderUtil;

public class RoleCreator extends ROPCreator {

  /**
   * Builds the nested Delegate; its primary type is read in addSpecifics, so doCreate has to have
   * run by then.
   */
  private DelegateCreator creator;

  public RoleCreator(IType subject, ITypeBinding subjectBinding, ICompilationUnit subjectICU,
      CompilationUnit subjectCU, TypeDeclaration subjectTD, Options options, Collection<FieldInfo> fields,
      Collection<MethodInfo> methods, Collection<IType> superclasses) throws CoreException {
    // The delegate is built here from exactly the same subject, options, fields, methods and
    // superclasses, so its members match what this Role forwards to.
    super(subject, subjectBinding, subjectICU, subjectCU, subjectTD, options, fields, methods, superclasses);
    // build the Delegate, which is nested into the Role
    creator = new DelegateCreator(subject, subjectBinding, subjectICU, subjectCU, subjectTD, options, fields, methods,
        superclasses);
    // Running doCreate in the constructor means getPrimaryType already holds the finished delegate
    // type whenever addSpecifics copies it.
    creator.doCreate();
  }

  /**
   * Adds the delegate type, the core field and, only when the subject declares no constructor of
   * its own, a public no-argument constructor.
   */
  @Override
  protected void addSpecifics() {
    // add Delegate
    primaryType.bodyDeclarations().add(copy(creator.getPrimaryType()));

    // add Core field and constructor (if none)
    String delegateRef = new StringBuilder("private ").append(options.getNames().getDelegate()).append(" ")
        .append(options.getNames().getCoreVar()).append(";").toString();
    // With a delegate name "Delegate" and a core variable "core", the parsed text is "private
    // Delegate core;", which gives a single field declaration.
    primaryType.bodyDeclarations().addAll(ASTUtil.parseBodyDeclarations(ast, delegateRef));
    // Only constructors declared by the subject itself count; inherited ones do not stop the
    // default constructor, and own ones get their own Role constructor in processMethod.
    boolean hasConstructor = false;
    // add 'Role' constructor, if there is none so far in the 'Subject'
    for (MethodInfo info : methods) {
      if (info.isConstructor() && !info.isFromSuperclass()) {
        hasConstructor = true;
        break;
      }
    }
    // Without an own constructor, the instantiation in this default constructor is the only place
    // the core field gets a delegate.
    if (!hasConstructor) {
      MethodDeclaration constructor = ast.newMethodDeclaration();
      constructor.setConstructor(true);
      constructor.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));
      constructor.setName(ast.newSimpleName(options.getNames().getRole()));
      Block body = ast.newBlock();
      body.statements().add(
          createDelegateeInstantiation(ast, options.getNames().getCoreVar(), options.getNames().getDelegate()));
      constructor.setBody(body);
      primaryType.bodyDeclarations().add(constructor);
    }

  }

  /**
   * Concatenates several method declarations into one string and parses them together; each one
   * forwards the call to the method of the same name on the core field. For rolesType "T",
   * roleSuffix "Role" and addRole "addRole", the first becomes "public <T extends Role> T
   * addRole(Class<T> spec, Object... arguments) throws ...".
   */
  @Override
  protected void addROPMethods() {
    StringBuilder source = new StringBuilder();
    source.append("public <");
    source.append(options.getNames().getRolesType());
    source.append(" extends ");
    source.append(options.getNames().getRoleSuffix());
    source.append("> ");
    source.append(options.getNames().getRolesType());
    source.append(" ");
    source.append(options.getNames().getAddRole());
    source.append("(Class<");
    source.append(options.getNames().getRolesType());
    source.append("> spec, Object... arguments) throws ");
    source.append(options.getNames().getCreationException());
    source.append(", ");
    source.append(options.getNames().getRoleAlreadyPresentException());
    source.append(" {return ");
    source.append(options.getNames().getCoreVar());
    source.append(".");
    source.append(options.getNames().getAddRole());
    source.append("(spec, arguments);}");
    // Overload that adds an existing role object instead of creating one from a class and
    // arguments; it returns nothing.
    source.append("public <");
    source.append(options.getNames().getRolesType());
    source.append(" extends ");
    source.append(options.getNames().getRoleSuffix());
    source.append("> void ");
    source.append(options.getNames().getAddRole());
    source.append("(");
    source.append(options.getNames().getRolesType());
    source.append(" role) throws ");
    source.append(options.getNames().getRoleAlreadyPresentException());
    source.append("{");
    source.append(options.getNames().getCoreVar());
    source.append(".");
    source.append(options.getNames().getAddRole());
    source.append("(role);}");
    // In multiple-instance mode the getter returns a java.util.Collection of the role type;
    // otherwise it returns a single role instance.
    if (options.isMultipleInstancesPerRole()) {
      source.append("public <");
      source.append(options.getNames().getRolesType());
      source.append(" extends ");
      source.append(options.getNames().getRoleSuffix());
      source.append("> java.util.Collection<");
      source.append(options.getNames().getRolesType());
      source.append("> ");
      source.append(options.getNames().getGetRole());
      source.append("(Class<");
      source.append(options.getNames().getRolesType());
      source.append("> spec) throws ");
      source.append(options.getNames().getRoleNotPresentException());
      source.append("{return ");
      source.append(options.getNames().getCoreVar());
      source.append(".");
      source.append(options.getNames().getGetRole());
      source.append("(spec);}");
    } else {
      source.append("public <");
      source.append(options.getNames().getRolesType());
      source.append(" extends ");
      source.append(options.getNames().getRoleSuffix());
      source.append("> ");
      source.append(options.getNames().getRolesType());
      source.append(" ");
      source.append(options.getNames().getGetRole());
      source.append("(Class<");
      source.append(options.getNames().getRolesType());
      source.append("> spec) throws ");
      source.append(options.getNames().getRoleNotPresentException());
      source.append("{return ");
      source.append(options.getNames().getCoreVar());
      source.append(".");
      source.append(options.getNames().getGetRole());
      source.append("(spec);}");
    }
    // The hasRole forwarder declares no checked exceptions, unlike addRole and getRole.
    source.append("public <");
    source.append(options.getNames().getRolesType());
    source.append(" extends ");
    source.append(options.getNames().getRoleSuffix());
    source.append("> boolean ");
    source.append(options.getNames().getHasRole());
    source.append("(Class<");
    source.append(options.getNames().getRolesType());
    source.append("> spec) {return ");
    source.append(options.getNames().getCoreVar());
    source.append(".");
    source.append(options.getNames().getHasRole());
    source.append("(spec);}");
    source.append("public <");
    source.append(options.getNames().getRolesType());
    source.append(" extends ");
    source.append(options.getNames().getRoleSuffix());
    source.append("> void ");
    source.append(options.getNames().getRemoveRole());
    source.append("(Class<");
    source.append(options.getNames().getRolesType());
    source.append("> spec) {");
    source.append(options.getNames().getCoreVar());
    source.append(".");
    source.append(options.getNames().getRemoveRole());
    source.append("(spec);}");
    // An overload that removes one specific role object is generated only when several instances
    // per role are allowed.
    if (options.isMultipleInstancesPerRole()) {
      source.append("public <");
      source.append(options.getNames().getRolesType());
      source.append(" extends ");
      source.append(options.getNames().getRoleSuffix());
      source.append("> void ");
      source.append(options.getNames().getRemoveRole());
      source.append("(");
      source.append(options.getNames().getRolesType());
      source.append(" role) {");
      source.append(options.getNames().getCoreVar());
      source.append(".");
      source.append(options.getNames().getRemoveRole());
      source.append("(role);}");
    }
    // The identity check takes a parameter of the subject-suffix type and forwards it unchanged.
    source.append("public boolean ");
    source.append(options.getNames().getIsIdentical());
    source.append("(");
    source.append(options.getNames().getSubjectSuffix());
    source.append(" other) {return ");
    source.append(options.getNames().getCoreVar());
    source.append(".");
    source.append(options.getNames().getIsIdentical());
    source.append("(other);}");
    // getCore has no access modifier, so it is package-private, and it returns null instead of
    // throwing when the core field is null.
    source.append(options.getNames().getStateSuffix());
    source.append(" ");
    source.append(options.getNames().getGetCore());
    source.append("() {return ");
    source.append(options.getNames().getCoreVar());
    source.append(" != null ? ");
    source.append(options.getNames().getCoreVar());
    source.append(".");
    source.append(options.getNames().getGetCore());
    source.append("() : null;}");

    // setCore is also package-private and has no null check, so calling it while the core field is
    // null throws a NullPointerException.
    source.append("void ");
    source.append(options.getNames().getSetCore());
    source.append("(");
    source.append(options.getNames().getStateSuffix());
    source.append(" ");
    source.append(options.getNames().getStateVar());
    source.append("){");
    source.append(options.getNames().getCoreVar());
    source.append(".");
    source.append(options.getNames().getSetCore());
    source.append("(");
    source.append(options.getNames().getStateVar());
    source.append(");}");
    primaryType.bodyDeclarations().addAll(ASTUtil.parseBodyDeclarations(ast, source.toString()));
  }

  /**
   * Builds the public abstract Role type with the subject's type parameters and superclass,
   * implementing the Subject type under the configured name.
   */
  @Override
  protected TypeDeclaration createTypeDeclaration() throws CoreException {
    TypeDeclaration td = ast.newTypeDeclaration();
    td.setName(ast.newSimpleName(options.getNames().getRole()));
    // add duplicates of type parameters of Subject
    for (Object o : subjectTD.typeParameters()) {
      // Type parameters are copied whole, bounds included, so the Role declares the same generic
      // signature as the subject.
      td.typeParameters().add(copy((TypeParameter) o));
    }
    td.setInterface(false);
    td.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.ABSTRACT_KEYWORD));
    td.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));
    td.setSuperclassType(copy(subjectTD.getSuperclassType()));

    // Starts as a plain simple type; it is wrapped only when the subject is generic.
    Type superInterfaceType = ast.newSimpleType(ast.newName(options.getNames().getSubject()));
    // For a subject declared as Foo<K, V>, the Role implements Subject<K, V>: only the type
    // variable names are copied as arguments, since bounds belong on the declaration and not on a
    // use.
    if (subjectTD.typeParameters().size() > 0) {
      superInterfaceType = ast.newParameterizedType(superInterfaceType);
      for (Object o : subjectTD.typeParameters()) {
        ((ParameterizedType) superInterfaceType).typeArguments().add(
            ast.newSimpleType((SimpleName) ASTNode.copySubtree(ast, ((TypeParameter) o).getName())));
      }

    }
    td.superInterfaceTypes().add(superInterfaceType);
    return td;
  }

  @Override
  protected String getName() {
    return options.getNames().getRole();
  }

  /**
   * Generates a delegating getter and setter for a field, each reading or writing through the core
   * field and given a default return for when the core field is null.
   */
  @Override
  protected void processField(FieldInfo info) throws CoreException {
    String name = info.getName();
    // The converted type is used for the getter's return type and the setter's parameter alike.
    Type type = interfacifyTypeBinding(info.getBinding().getType());
    // create a delegating getter if allowed
    if (info.getGetterVisibility() != Modifier.ModifierKeyword.PRIVATE_KEYWORD) {
      MethodDeclaration getter = AccessorBuilderUtil.createDelegatingGetter(ast, type, name,
          options.getNames().getCoreVar(), options.getNames().getPrefixGetter(), createReturnNullStatement(type),
          ASTUtil.maxVisibility(info.getGetterVisibility(), null));
      primaryType.bodyDeclarations().add(getter);
    }
    // create a delegating setter if allowed and it is not derived from a
    // superclass with final field
    if (info.getSetterVisibility() != Modifier.ModifierKeyword.PRIVATE_KEYWORD
        && (!info.isFromSuperclass() || !Flags.isFinal(info.getBinding().getModifiers()))) {
      MethodDeclaration setter = AccessorBuilderUtil.createDelegatingSetter(ast, type, name,
          options.getNames().getCoreVar(), options.getNames().getPrefixSetter(), createReturnNullStatement(type),
          ASTUtil.maxVisibility(info.getSetterVisibility(), null));
      primaryType.bodyDeclarations().add(setter);
    }
  }

  /**
   * Turns an own constructor into a Role constructor that builds the delegate, and an overridable
   * method into a public method that forwards to the delegate's super-prefixed variant.
   */
  @Override
  protected void processMethod(MethodInfo info) throws JavaModelException {
    if (info.isConstructor()) {
      // create 'Role' constructor and add 'Delegate' instantiation
      if (!info.isFromSuperclass()) {
        MethodDeclaration newConstructor = ast.newMethodDeclaration();
        newConstructor.setConstructor(true);
        newConstructor.setName(ast.newSimpleName(options.getNames().getRole()));
        // A null visibility means package-private, in which case no modifier is added.
        Modifier.ModifierKeyword visibility = ASTUtil.getVisibility(info.getBinding().getModifiers());
        if (visibility != null) {
          // A private constructor in an abstract class could not be called by any subclass, so it
          // is widened to protected.
          if (visibility.equals(Modifier.ModifierKeyword.PRIVATE_KEYWORD)) {
            visibility = Modifier.ModifierKeyword.PROTECTED_KEYWORD;
          }
          newConstructor.modifiers().add(ast.newModifier(visibility));
        }
        MethodDeclaration existingConstructor = info.getSource(ast);
        // Loops over the binding's parameter count and takes each declaration from the source,
        // then swaps its type for the converted one.
        for (int i = 0; i < info.getBinding().getParameterTypes().length; i++) {
          SingleVariableDeclaration parameter = copy((SingleVariableDeclaration) existingConstructor.parameters()
              .get(i));
          parameter.setType(interfacifyParameterType(info.getBinding(), i, parameter));
          newConstructor.parameters().add(parameter);
        }
        // Exceptions are recreated from their fully qualified names, so the Role constructor needs
        // no imports for them.
        for (Object o : existingConstructor.thrownExceptions()) {
          newConstructor.thrownExceptions().add(ast.newName(((Name) o).getFullyQualifiedName()));
        }
        Block body = ast.newBlock();
        newConstructor.setBody(body);
        // if the other constructor invokes an other constructor, also do so in
        // the 'Role' constructor
        Statement firstStatement = null;
        // Only the first statement is checked, because Java allows a super(...) or this(...) call
        // only as the first statement of a constructor.
        if (existingConstructor.getBody().statements().size() > 0) {
          firstStatement = (Statement) existingConstructor.getBody().statements().get(0);
          if (firstStatement != null
              && (firstStatement instanceof SuperConstructorInvocation || firstStatement instanceof ConstructorInvocation)) {
            body.statements().add(copy(firstStatement));
          }
        }
        // The Delegate is built with the same parameters the original constructor received, so the
        // Delegate needs a matching constructor. After a this(...) call the chained constructor has
        // already made a Delegate from its shorter argument list, so it is replaced unconditionally
        // by the one for this constructor's full argument list; otherwise it is made only if none
        // exists yet.
        Statement instantiation = createDelegateeInstantiation(ast, options.getNames().getCoreVar(),
            options.getNames().getDelegate(),
            (SingleVariableDeclaration[]) existingConstructor.parameters().toArray(new SingleVariableDeclaration[0]));
        if (firstStatement instanceof ConstructorInvocation) {
          // The then-branch is copied because it is still attached to the if statement it came
          // from.
          instantiation = copy(((IfStatement) instantiation).getThenStatement());
        }
        body.statements().add(instantiation);
        primaryType.bodyDeclarations().add(newConstructor);
      }
    } else if (!Flags.isPrivate(info.getBinding().getModifiers())) {
      // we seek the 'original' method, ie the one that is first found when walking
      // up the hierarchy
      IMethodBinding bindingInHierarchy = Bindings.findMethodInHierarchy(subjectBinding, info.getBinding().getName(),
          info.getBinding().getParameterTypes());
      // delegate only if this method is the one found in the hierarchy and it is
      // not final
      if (info.getBinding().isEqualTo(bindingInHierarchy) && !Flags.isFinal(info.getBinding().getModifiers())) {
        MethodDeclaration method = buildResolvedQualifiedMethod(info);
        // Forwarders are always public, whatever the source method's visibility was.
        ASTUtil.makePublic(method);

        Block replacement = ast.newBlock();
        // create invocation of corresponding 'super' method
        MethodInvocation call = ast.newMethodInvocation();
        call.setExpression(ast.newSimpleName(options.getNames().getCoreVar()));
        // With a super prefix "super_" and a method foo(a, b), the call becomes core.super_foo(a,
        // b).
        call.setName(ast.newSimpleName(options.getNames().getPrefixSuper() + method.getName().getIdentifier()));
        for (Object o : method.parameters()) {
          // Only single-variable declarations are passed as arguments, each by its parameter name
          // in the original order.
          if (o instanceof SingleVariableDeclaration) {
            SingleVariableDeclaration param = (SingleVariableDeclaration) o;
            call.arguments().add(CompilationUnit.copySubtree(ast, param.getName()));
          }
        }
        // if the core field is null, return a reasonable default value
        IfStatement check = ast.newIfStatement();
        InfixExpression condition = ast.newInfixExpression();
        condition.setLeftOperand(ast.newSimpleName(options.getNames().getCoreVar()));
        condition.setOperator(InfixExpression.Operator.EQUALS);
        condition.setRightOperand(ast.newNullLiteral());
        check.setExpression(condition);
        // The default comes from the return type, so for a method returning int the guard returns
        // that type's default instead of calling on a null field.
        check.setThenStatement(createReturnNullStatement(method.getReturnType2()));
        replacement.statements().add(check);

        Statement delegation;
        // Only a primitive void return is treated as void; for any other type the result of the
        // call is returned, giving a body like { if (core == null) <default>; return
        // core.super_foo(a, b); }.
        if (method.getReturnType2().isPrimitiveType()
            && ((PrimitiveType) method.getReturnType2()).getPrimitiveTypeCode() == PrimitiveType.VOID) {
          // if method is void, replace body with delegation
          delegation = ast.newExpressionStatement(call);
        } else {
          // if method is not void, return the result of the delegation
          ReturnStatement ret = ast.newReturnStatement();
          ret.setExpression(call);
          delegation = ret;
        }
        replacement.statements().add(delegation);
        method.setBody(replacement);

        primaryType.bodyDeclarations().add(method);
      }
    }
  }

}
