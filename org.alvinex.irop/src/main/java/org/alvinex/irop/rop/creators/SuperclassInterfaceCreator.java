/*
 * Generates a public interface for a superclass, named by a configured prefix plus the
 * superclass's simple name and placed in the superclass's package. The constructor resolves the
 * superclass's binding and its declaration node once. createTypeDeclaration and processMethod then
 * read them from those fields. The interface gets the superclass's imports and type parameters. It
 * extends the interface generated for the superclass's own superclass. Each method declared
 * directly in the superclass is added as a public, bodiless, non-final declaration. Fields
 * contribute nothing.
 */
package org.alvinex.irop.rop.creators;

import java.util.Collection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IExtendedModifier;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeParameter;
import org.alvinex.irop.common.configuration.Options;
import org.alvinex.irop.common.creators.ASTBasedCreator;
import org.alvinex.irop.common.util.info.FieldInfo;
import org.alvinex.irop.common.util.info.MethodInfo;
import org.alvinex.irop.common.util.manipulation.ASTUtil;

public class SuperclassInterfaceCreator extends ASTBasedCreator {
	private IType superclass;
	private CompilationUnit superclassCU;
	/**
	 * The binding is resolved from the superclass's own compilation unit, not from superclassCU.
	 * It supplies the super-superclass, the generated name and the declaring-class check in
	 * processMethod.
	 */
	private ITypeBinding superclassBinding;
	/**
	 * The superclass's declaration node inside superclassCU, from which type parameters and
	 * super-interface nodes are copied.
	 */
	private TypeDeclaration superclassTD;
	
	public SuperclassInterfaceCreator(IType subject, Options options, Collection<FieldInfo> fields,
			Collection<MethodInfo> methods, IType superclass, CompilationUnit superclassCU) throws CoreException {
		super(subject, options, fields, methods);
		this.superclass = superclass;
		this.superclassCU = superclassCU;
		this.superclassBinding =
				ASTUtil.resolveTypeBinding(superclass.getCompilationUnit(), superclass);
		this.superclassTD = ASTUtil.findTypeDeclaration(superclassCU, superclass);
	}

	@Override
	protected void addImports() {
		copyImports(superclassCU, root);
	}

	@Override
	protected TypeDeclaration createTypeDeclaration() throws CoreException {
		TypeDeclaration td = ast.newTypeDeclaration();
		td.setInterface(true);
		td.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));
		td.setName(ast.newSimpleName(getName()));
		
		//Copy the type parameters of the superclass into the new interface.
		for (Object o : superclassTD.typeParameters())
			td.typeParameters().add(copy((TypeParameter) o));

		//Make this interface extend from the superclass of superclass.
		ITypeBinding superSuperclass = superclassBinding.getSuperclass();
		// If the superclass extends Object directly, nothing is added here. For a superclass A
		// that extends B<String>, the interface extends the name qualifySuperclassInterface gives
		// for B, with String built relative to A's binding.
		if (!"java.lang.Object".equals(superSuperclass.getQualifiedName())) {
			Type superInterfaceType = ast.newSimpleType(
					ast.newName(options.getNames().qualifySuperclassInterface(superSuperclass)));
			if (superSuperclass.isParameterizedType()) {
				superInterfaceType = ast.newParameterizedType(superInterfaceType);
				for (ITypeBinding argument : superSuperclass.getTypeArguments())
					((ParameterizedType) superInterfaceType).typeArguments().add(
							ASTUtil.buildResolvedQualifiedType(
									superclassBinding, argument, ast));
			}
			td.superInterfaceTypes().add(superInterfaceType);
		}

		//Copy the interfaces implemented by the superclass, except for the last one.
		for (int i = 0; i < superclassTD.superInterfaceTypes().size() - 1; i++)
			td.superInterfaceTypes().add(
					copy((Type) superclassTD.superInterfaceTypes().get(i)));
		
		return td;
	}

	@Override
	protected String getName() {
		// With a prefix P and a superclass named Shape, the result is PShape.
		return options.getNames().getPrefixSuperclass() +
				superclassBinding.getJavaElement().getElementName();
	}

	@Override
	protected IPackageFragment getPackage() {
		// The interface sits beside the superclass, so names that resolve there through the copied
		// imports or same-package visibility resolve here too.
		return superclass.getPackageFragment();
	}

	/**
	 * Fields get no counterpart in the interface.
	 */
	@Override
	protected void processField(FieldInfo info) throws CoreException {
		//Do nothing.
	}

	@Override
	protected void processMethod(MethodInfo info) throws CoreException {
		// Inherited methods declared higher up are skipped because the interface for that higher
		// class carries them, and this interface extends it. Constructors and methods not marked
		// as coming from a superclass are skipped as well.
		if (info.isConstructor() || !info.isFromSuperclass() ||
				!info.getBinding().getDeclaringClass().isEqualTo(superclassBinding))
			return;
		
		// The declaration is built for this creator's AST, so it can be edited and attached
		// without copying.
		MethodDeclaration md = info.getSource(ast);
		
		//Interface methods must not be final, so remove the final modifier.
		for (int i = 0; i < md.modifiers().size(); i++) {
			// Annotations are extended modifiers but not Modifier nodes, so isModifier is checked
			// before the cast. Only the first final keyword is removed, and the break keeps the
			// index from running past the shrunken list.
			if (((IExtendedModifier) md.modifiers().get(i)).isModifier() &&
					((Modifier) md.modifiers().get(i)).isFinal()) {
				md.modifiers().remove(i);
				break;
			}
		}

		//Strip out the method body.
		md.setBody(null);

		// Interface members must be public, so any other visibility is replaced.
		ASTUtil.makePublic(md);
		// Methods are appended in the order processMethod is called.
		primaryType.bodyDeclarations().add(md);
	}
}
