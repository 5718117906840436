package org.alvinex.irop.rop.creators;

import java.util.Collection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IExtendedModifier;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Modifier.ModifierKeyword;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeParameter;
import org.alvinex.irop.common.configuration.Options;
import org.alvinex.irop.common.util.info.FieldInfo;
import org.alvinex.irop.common.util.info.MethodInfo;

/**
 * Creates the "null"-type of the ROP for a given class
 * 
 */
public class NullRoleCreator extends ROPCreator {

	/**
	 * Constructor, passing everything on to ROPCreator
	 * 
	 * @param subject
	 *            The subject
	 * @param subjectBinding
	 *            The binding of the subject
	 * @param subjectICU
	 *            The interface of the subject's CU
	 * @param subjectCU
	 *            The subjects's CU
	 * @param subjectTD
	 *            The subject's TD
	 * @param options
	 *            The transformation settings
	 * @param fields
	 *            The subject's fields
	 * @param methods
	 *            The subject's methods
	 * @param superclasses
	 *            The superclasses of the subject
	 * @throws CoreException
	 */
	public NullRoleCreator(final IType subject,
			final ITypeBinding subjectBinding,
			final ICompilationUnit subjectICU,
			final CompilationUnit subjectCU, final TypeDeclaration subjectTD,
			final Options options, final Collection<FieldInfo> fields,
			final Collection<MethodInfo> methods,
			final Collection<IType> superclasses) throws CoreException {
		super(subject, subjectBinding, subjectICU, subjectCU, subjectTD,
				options, fields, methods, superclasses);
	}

	@Override
	protected String getName() {
		return options.getNames().getNullRole();
	}

	@Override
	protected void processMethod(final MethodInfo info) throws CoreException {
		// constructors calling the corresponding super constructor
		if (info.isConstructor() && !info.isFromSuperclass()) {
			final MethodDeclaration constructor = info.getSource(ast);
			// replace a private modifier by a protected one
			if (Flags.isPrivate(info.getBinding().getModifiers())) {
				for (int i = 0; i < constructor.modifiers().size(); i++) {
					if (((IExtendedModifier) constructor.modifiers()
							.get(i)).isModifier()
							&& ((Modifier) constructor.modifiers().get(i))
									.isPrivate()) {
						constructor.modifiers().set(i,
								ast.newModifier(ModifierKeyword.PROTECTED_KEYWORD));
						break;
					}
				}
			}
			// Parameter types are replaced by position with their interface forms, assuming the
			// declaration has as many parameters as the binding.
			interfacifyParameterTypes(info.getBinding(), constructor);
			constructor.setName(ast.newSimpleName(options.getNames().getNullRole()));
			// The original body is thrown away; the new one holds only a super call passing every
			// parameter by name in the same order.
			final Block body = ast.newBlock();
			final SuperConstructorInvocation call = ast
					.newSuperConstructorInvocation();
			for (final Object o : constructor.parameters()) {
				if (o instanceof SingleVariableDeclaration) {
					final SingleVariableDeclaration param = (SingleVariableDeclaration) o;
					call.arguments().add(
							ast.newSimpleName(param.getName().getIdentifier()));
				}
			}
			body.statements().add(call);
			constructor.setBody(body);
			primaryType.bodyDeclarations().add(constructor);
		}
	}

	@Override
	protected TypeDeclaration createTypeDeclaration() throws CoreException {
		final TypeDeclaration td = ast.newTypeDeclaration();
		td.setName(ast.newSimpleName(options.getNames().getNullRole()));
		// The null role declares the subject's type parameters itself and passes them on, so for a
		// subject <T> it becomes NullRole<T> extends Role<T>.
		for (final Object o : subjectTD.typeParameters()) {
			td.typeParameters().add(copy((TypeParameter) o));
		}
		td.modifiers().add(ast.newModifier(ModifierKeyword.PUBLIC_KEYWORD));
		td.modifiers().add(ast.newModifier(ModifierKeyword.FINAL_KEYWORD));
		Type superclassType = ast
				.newSimpleType(ast.newName(options.getNames().getRole()));
		if (subjectTD.typeParameters().size() > 0) {
			superclassType = ast.newParameterizedType(superclassType);
			for (final Object o : subjectTD.typeParameters()) {
				((ParameterizedType) superclassType)
						.typeArguments()
						.add(
								ast
										.newSimpleType((SimpleName) ASTNode
												.copySubtree(ast,
														((TypeParameter) o)
																.getName())));
			}
		}
		td.setSuperclassType(superclassType);
		return td;
	}

	@Override
	protected void processField(FieldInfo info) {
		// fields are not mimicked
	}
	
	/**
	 * Copies the imports of the subject
	 */
	@Override
	protected void addImports(){
		// The subject's imports are copied so the type names taken over from its declarations
		// still resolve in the generated unit.
		copyImports(subjectCU, root);
	}

}
