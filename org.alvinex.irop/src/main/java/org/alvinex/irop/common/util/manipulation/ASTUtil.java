package org.alvinex.irop.common.util.manipulation;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.ToolFactory;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.ChildListPropertyDescriptor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.MarkerAnnotation;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.StructuralPropertyDescriptor;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.WildcardType;
import org.eclipse.jdt.core.formatter.CodeFormatter;
import org.eclipse.jdt.core.formatter.DefaultCodeFormatterConstants;
import org.eclipse.jdt.internal.corext.dom.Bindings;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.eclipse.text.edits.TextEdit;
import org.alvinex.irop.common.configuration.Options;
import org.alvinex.irop.common.preconditions.Precondition;
import org.alvinex.irop.common.preconditions.Preconditions;
import org.alvinex.irop.common.util.exceptions.UnableToResolveTypeVariableException;
import org.alvinex.irop.common.util.info.FieldInfo;

public abstract class ASTUtil {

	/**
	 * Adds imports for the exceptions RoleAlreadyPresentException, CreationException and
	 * RoleNotPresentException.
	 * 
	 * @param cu CompilationUnit for which the imports will be added to
	 * @param options Configuration of the transformation plug-in
	 */
	public static void addROPImports(CompilationUnit cu, Options options) {
		AST ast = cu.getAST();
		ImportDeclaration roleAlreadyPresent = ast.newImportDeclaration();
		// Each name is formed as the configured exception package plus "." plus the class name. No
		// check is made for imports that already exist, so calling this twice adds duplicate
		// imports.
		roleAlreadyPresent.setName(ast.newName(options.getNames().getExceptionPackage() + "."
				+ options.getNames().getRoleAlreadyPresentException()));
		cu.imports().add(roleAlreadyPresent);
		ImportDeclaration roleCreation = ast.newImportDeclaration();
		roleCreation.setName(ast.newName(options.getNames().getExceptionPackage() + "."
				+ options.getNames().getCreationException()));
		cu.imports().add(roleCreation);
		ImportDeclaration roleNotPresent = ast.newImportDeclaration();
		roleNotPresent.setName(ast.newName(options.getNames().getExceptionPackage() + "."
				+ options.getNames().getRoleNotPresentException()));
		cu.imports().add(roleNotPresent);
	}

	/**
	 * Recursively builds a type based on the given type binding. A potentially parametrized type
	 * structure is inside the binding, which is transformed into a ParameterizedType, which can then
	 * be used in declarations.
	 * 
	 * @param binding The input type binding
	 * @param ast AST node used for the type creation
	 * @return A ParameterizedType, an array or wildcard type built the same way, or a simple type
	 */
	private static Type buildParameterizedTypeRec(ITypeBinding binding, AST ast) {
		// Only simple names are used here, so the caller must make sure the referenced types are
		// imported or otherwise visible.
		if (binding.isParameterizedType()) {
			Type result =
					ast.newParameterizedType(ast.newSimpleType(ast.newName(binding.getErasure().getName())));
			for (ITypeBinding argument : binding.getTypeArguments()) {
				((ParameterizedType) result).typeArguments().add(buildParameterizedTypeRec(argument, ast));
			}
			return result;
		} else if (binding.isArray()) {
			return ast.newArrayType(buildParameterizedTypeRec(binding.getElementType(), ast),
					binding.getDimensions());
		} else if (binding.isWildcardType()) {
			WildcardType wildcardResult = ast.newWildcardType();
			if (binding.getBound() != null) {
				wildcardResult.setBound(buildParameterizedTypeRec(binding.getBound(), ast),
						binding.isUpperbound());
			}
			return wildcardResult;
		} else {
			return ast.newSimpleType(ast.newName(binding.getName()));
		}
	}

	/**
	 * Builds a resolved qualified name for the given type binding. A potentially parametrized type
	 * structure is inside the given type binding which is transformed into a parametrized type.
	 *
	 * @param target The type into which this type will be injected
	 * @param binding The binding of the type
	 * @param ast AST node, used for the creation of the type
	 * @return A qualified type which can be used in source code
	 */
	public static Type buildResolvedQualifiedType(ITypeBinding target, ITypeBinding binding,
			AST ast) {
		return buildResolvedQualifiedType(target, binding, new LinkedList<ITypeBinding>(), ast);
	}

	/**
	 * Builds a resolved qualified name for the given type binding. A potentially parametrized type
	 * structure is inside the given type binding which is transformed into a parametrized type.
	 *
	 * @param target The type into which this type will be injected
	 * @param binding The binding of the type
	 * @param wellKnownTypes Type variables that are used as they are, without being resolved
	 * @param ast AST node, used for the creation of the type
	 * @return A qualified type which can be used in source code
	 */
	public static Type buildResolvedQualifiedType(ITypeBinding target, ITypeBinding binding,
			Collection<ITypeBinding> wellKnownTypes, AST ast) {
		try {
			// The whole type falls back to the erasure of the outer binding when any nested type
			// variable cannot be resolved, not just the part that failed.
			return buildResolvedQualifiedTypeRec(target, binding, wellKnownTypes, ast);
		} catch (UnableToResolveTypeVariableException urtve) {
			// Type variables that cannot be resolved fall back to the erasure
			return ast.newSimpleType(ast.newName(binding.getErasure().getQualifiedName()));
		}
	}

	private static Type buildResolvedQualifiedTypeRec(ITypeBinding target, ITypeBinding binding,
			Collection<ITypeBinding> wellKnownTypes, AST ast) throws UnableToResolveTypeVariableException {
		if (binding.isPrimitive()) {
			return ast.newPrimitiveType(PrimitiveType.toCode(binding.getName()));
		} else if (binding.isArray()) {
			// The element type goes through the public wrapper, so a failure inside it falls back
			// to its own erasure instead of abandoning the whole array type.
			return ast.newArrayType(buildResolvedQualifiedType(target, binding.getElementType(),
					wellKnownTypes, ast), binding.getDimensions());
		} else if (binding.isParameterizedType()) {
			ParameterizedType parameterizedResult =
					ast.newParameterizedType(buildResolvedQualifiedType(target, binding.getErasure(),
							wellKnownTypes, ast));
			for (ITypeBinding argument : binding.getTypeArguments()) {
				parameterizedResult.typeArguments().add(
						buildResolvedQualifiedTypeRec(target, argument, wellKnownTypes, ast));
			}
			return parameterizedResult;
		} else if (binding.isMember()) {
			// Member types are qualified through their declaring class, which is built
			// recursively. This yields names such as Outer.Inner, with the declaring class itself
			// fully qualified.
			return ast.newQualifiedType(buildResolvedQualifiedType(target, binding.getDeclaringClass(),
					wellKnownTypes, ast), ast.newSimpleName(binding.getTypeDeclaration().getName()));
		} else if (binding.isWildcardType()) {
			WildcardType wildcardResult = ast.newWildcardType();
			// A wildcard without a bound stays a plain "?".
			if (binding.getBound() != null) {
				wildcardResult.setBound(
						buildResolvedQualifiedTypeRec(target, binding.getBound(), wellKnownTypes, ast),
						binding.isUpperbound());
			}
			return wildcardResult;
		} else if (binding.isTypeVariable()) {
			// Handle type variables by figuring out its type from the extended classes
			boolean isWellKnown = false;
			for (ITypeBinding wellKnownType : wellKnownTypes) {
				// Type variables listed in wellKnownTypes are kept as they are, because they are
				// already in scope at the place where the type is injected.
				if (binding.isEqualTo(wellKnownType)) {
					isWellKnown = true;
					break;
				}
			}
			ITypeBinding resolvedBinding = binding;
			if (!isWellKnown) {
				resolvedBinding =
						resolveTypeVariableBinding(target, binding.getDeclaringClass(), binding);
			}
			// The resolved binding is emitted with simple names only, not qualified ones,
			// including any type arguments it carries.
			return buildParameterizedTypeRec(resolvedBinding, ast);
		} else {
			// All remaining cases, such as top-level classes and interfaces, use the fully
			// qualified name.
			return ast.newSimpleType(ast.newName(binding.getQualifiedName()));
		}
	}

	/**
	 * Runs a series of sanity checks on the given IType. In case of a failure, human readable error
	 * messages are added to the given preconditions. Beside the usage of java elements, no changes
	 * to the elements are made.
	 * 
	 * @param type IType which will be checked
	 * @param preconditions Preconditions object to which eventual error messages will be added to
	 * @return true if all the checks performed on type were successfull, false otherwise
	 * @throws JavaModelException on JavaModel related errors
	 */
	public static boolean checkType(IType type, Preconditions preconditions) throws JavaModelException {
		// Every check runs even after an earlier one fails, so all problems are collected into
		// preconditions at once.
		boolean result = true;
		if (!type.exists()) {
			preconditions.add(Precondition.Code.TE_RESOURCE_DOES_NOT_EXIST, type.getElementName());
			result = false;
		}
		// Binary and read-only types are reported together, since neither can be rewritten in
		// source.
		if (type.isBinary() || type.isReadOnly()) {
			preconditions.add(Precondition.Code.TE_RESOURCE_CANNOT_BE_MODIFIED,
					type.getElementName());
			result = false;
		}
		if (type.exists() && !type.isStructureKnown()) {
			preconditions.add(Precondition.Code.TE_COMPILATION_PROBLEMS, type.getElementName());
			result = false;
		}
		return result;
	}

	/**
	 * Creates and returns an empty AST.
	 * 
	 * @return An empty AST
	 */
	public static CompilationUnit createEmptyAST() {
		ASTParser parser = ASTParser.newParser(AST.JLS3);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setResolveBindings(true);
		// Parsing an empty source still yields a CompilationUnit root. Recording modifications has
		// to happen before any change, so that rewrite can later produce text edits.
		parser.setSource(new char[0]);
		CompilationUnit astRoot = (CompilationUnit) parser.createAST(new NullProgressMonitor());
		astRoot.recordModifications();
		return astRoot;
	}

	/**
	 * Creates and returns a override annotation.
	 * 
	 * @param ast AST node object ownership should belong to
	 * @return An override annotation for AST
	 */
	public static MarkerAnnotation createOverrideAnnotation(AST ast) {
		MarkerAnnotation override = ast.newMarkerAnnotation();
		override.setTypeName(ast.newSimpleName("Override"));
		return override;
	}

	/**
	 * Sets up a default ASTParser.
	 * 
	 * @param input Java input the returned parser should operate on
	 * @return Instance of ASTParser, used for further parsing or for obtaining complex bindings
	 */
	private static ASTParser createParser(ICompilationUnit input) {
		ASTParser parser = ASTParser.newParser(AST.JLS3);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setResolveBindings(true);
		parser.setSource(input);
		return parser;
	}

	/**
	 * Creates and returns a TextFileChange using the modified CompilationUnit modified, the
	 * TextEdits in modified are converted into a TextFileChange.
	 *
	 * @param original The unmodified compilation unit
	 * @param modified Modified CompilationUnit, should be read from original
	 * @return A TextFileChange which can be staged on Refactoring.
	 * @throws CoreException If the TextEdits can not be super-imposed over original
	 */
	public static Change createTextFileChange(ICompilationUnit original, CompilationUnit modified)
			throws CoreException {
		TextFileChange change =
				new TextFileChange(original.getElementName(), (IFile) original.getResource());
		change.setTextType("java");
		Document document = new Document(original.getSource());
		// This needs modified to have come from parseCompilationUnit on the same original, so that
		// recording is active and its offsets match original's source.
		TextEdit edit = modified.rewrite(document, original.getJavaProject().getOptions(true));
		change.setEdit(edit);
		return change;
	}

	/**
	 * Finds and returns the MethodDeclaration with the given name and parameter types declared in
	 * the type declaration enclosing the given node.
	 * 
	 * @param node ASTNode, the method declaration will be searched for inside the enclosing type
	 *          declaration of <code>node</code>
	 * @param name String, name of method
	 * @param parameterTypes Type[], type of parameters, if null is interpreted as a empty list of
	 *          parameters
	 * @return The first MethodDeclaration that fits the given constraints or null if nothing was
	 *         found
	 */
	public static MethodDeclaration findMethodDeclaration(ASTNode node, String name, Type... parameterTypes) {
		TypeDeclaration parent = getParent(node, TypeDeclaration.class);
		if (parent != null) {
			for (Object o : parent.bodyDeclarations()) {
				if (o instanceof MethodDeclaration) {
					MethodDeclaration candidate = (MethodDeclaration) o;
					if (candidate.getName().getIdentifier().equals(name)) {
						boolean match = true;
						List<SingleVariableDeclaration> parameters = candidate.parameters();
						// A null varargs array is treated the same as no parameters.
						int parameterTypesLength = (parameterTypes != null ? parameterTypes.length : 0);
						if (parameters.size() != parameterTypesLength) {
							match = false;
						} else {
							for (int i = 0; i < parameters.size(); i++) {
								// Types are compared by their resolved bindings, so the given Type
								// nodes must come from an AST with bindings resolved. A null
								// binding on a parameter results in a NullPointerException.
								if (!parameters.get(i).getType().resolveBinding()
										.isEqualTo(parameterTypes[i].resolveBinding())) {
									match = false;
									break;
								}
							}
						}
						if (match) {
							// OK method found
							return candidate;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Finds the type declarations for the given type and returns it.
	 * 
	 * @param astRoot CompilationUnit that contains the type for which the type declaration will be
	 *          searched for.
	 * @param type IType for which the type declaration will be searched for, this must be
	 *          implemented by astRoot.
	 * @return The type declaration for the given type or null if nothing could be found.
	 */
	public static TypeDeclaration findTypeDeclaration(CompilationUnit astRoot, IType type) {
		for (Object o : astRoot.types()) {
			if (o instanceof TypeDeclaration) {
				TypeDeclaration found = findTypeDeclarationRecursive((TypeDeclaration) o, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static TypeDeclaration findTypeDeclarationRecursive(TypeDeclaration td, IType type) {
		// The binding of type is looked up again through a new parser for every visited
		// declaration, which means one parse per node visited.
		if (td.resolveBinding().isEqualTo(
				resolveTypeBinding(type.getCompilationUnit(), type))) {
			return td;
		}
		// Only nested member types are searched. Local and anonymous classes inside method bodies
		// are not reached.
		for (Object o : td.bodyDeclarations()) {
			if (o instanceof TypeDeclaration) {
				TypeDeclaration found = findTypeDeclarationRecursive((TypeDeclaration) o, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Formats the given source code using the Eclipse code formatting tools.
	 * 
	 * @param source Source code that will be formatted.
	 * @return The formatted version of source.
	 * @throws CoreException In case of a error while attempting to format source.
	 */
	public static String format(String source) throws CoreException {
		Map<String, String> options = DefaultCodeFormatterConstants.getEclipseDefaultSettings();
		// Compliance and source level 1.5 are set so that the formatter accepts generics and
		// annotations.
		options.put("org.eclipse.jdt.core.compiler.compliance", "1.5");
		options.put("org.eclipse.jdt.core.compiler.codegen.targetPlatform", "1.5");
		options.put("org.eclipse.jdt.core.compiler.source", "1.5");
		CodeFormatter codeFormatter = ToolFactory.createCodeFormatter(options);
		TextEdit edit =
				codeFormatter.format(CodeFormatter.K_COMPILATION_UNIT | CodeFormatter.F_INCLUDE_COMMENTS,
						source, 0, source.length(), 0, System.getProperty("line.separator"));
		// The formatter returns null for source it cannot parse. In that case the text is handed
		// back unformatted instead of failing.
		if (edit != null) {
			IDocument document = new Document(source);
			try {
				edit.apply(document);
			} catch (Exception e) {
				throw new CoreException(new Status(Status.ERROR, "org.alvinex.irop",
						"An error occured while attempting to format newly generated source code. Reason: "
								+ e.getMessage()));
			}
			return document.get();
		} else {
			return source;
		}
	}

	/**
	 * Searches node and its parents for a ASTNode of type parentClass.
	 * 
	 * @param node The node for which will searched.
	 * @param parentClass The type of parent for which will searched.
	 * @return The search ASTNode or null if no node of type parentClass could be found.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends ASTNode> T getParent(ASTNode node, Class<T> parentClass) {
		// The search includes node itself, so a node that is already of parentClass is returned as
		// is.
		while (node != null && !parentClass.isInstance(node)) {
			node = node.getParent();
		}
		return node != null ? (T) node : null;
	}

	/**
	 * Finds the position pos of sought in container and returns it.
	 *
	 * @param sought Type for which the position will be searched.
	 * @param container The position will be searched in this container.
	 * @return The position of sought in container, or -1 if it is not contained.
	 */
	private static int getPosition(ITypeBinding sought, ITypeBinding ... container) {
		int pos = -1;
		for (int i = 0; i < container.length; i++) {
			if (container[i].isEqualTo(sought)) {
				pos = i;
				break;
			}
		}
		return pos;
	}

	/**
	 * Returns the visibility or access flags.
	 *
	 * @param node Body declaration whose modifiers will be checked
	 * @return ModifierKeyword of the visibility of node, or null for package visibility.
	 */
	public static Modifier.ModifierKeyword getVisibility(BodyDeclaration node) {
		return getVisibility(node.getModifiers());
	}

	/**
	 * Returns the visibility or access flags.
	 * 
	 * @param flags as provided by Modifier.getFlags()
	 * @return ModifierKeyword of the visibility provided by the given flags
	 */
	public static Modifier.ModifierKeyword getVisibility(int flags) {
		// Private is checked before protected and public, so the first matching flag wins. Absence
		// of all three means package visibility.
		if (Flags.isPrivate(flags)) {
			return Modifier.ModifierKeyword.PRIVATE_KEYWORD;
		} else if (Flags.isProtected(flags)) {
			return Modifier.ModifierKeyword.PROTECTED_KEYWORD;
		} else if (Flags.isPublic(flags)) {
			return Modifier.ModifierKeyword.PUBLIC_KEYWORD;
		}
		return null;
	}

	/**
	 * Checks if the given method has the annotations annotation
	 *
	 * @param md MethodDeclaration which will be checked for existence
	 * @param annotation e.g. java.lang.Override
	 * @return true if annotation exists
	 */
	public static boolean hasAnnotation(MethodDeclaration md, String annotation) {
		for (Object o : md.modifiers()) {
			if (o instanceof Annotation) {
				Annotation a = (Annotation) o;
				// The comparison uses the name as written in the source, so "Override" does not
				// match "java.lang.Override".
				if (a.getTypeName().getFullyQualifiedName().equals(annotation)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks if the given method has the modifier provided by keyword
	 * 
	 * @param md MethodDeclaration which will be checked for existence
	 * @param keyword ModifierKeyword that will be searched
	 * @return true if keyword exists
	 */
	public static boolean hasModifier(MethodDeclaration md, Modifier.ModifierKeyword keyword) {
		for (Object o : md.modifiers()) {
			if (o instanceof Modifier) {
				Modifier m = (Modifier) o;
				if (m.getKeyword() == keyword) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks for the existence of a parent of node, which is of type parentClass.
	 * 
	 * @param node ASTNode for which node the parent will be searched.
	 * @param parentClass Class type for which parent will be searched.
	 * @return true if such a parent exists
	 */
	public static <T extends ASTNode> boolean hasParentOfType(ASTNode node, Class<T> parentClass) {
		if (getParent(node, parentClass) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Increases visibility to be at least public by removing access modifiers that cause reduced
	 * visibility.
	 * 
	 * @param node Body declaration that will be made public
	 */
	public static void makePublic(BodyDeclaration node) {
		// Only the first private or protected modifier is removed, and the loop then breaks to
		// avoid skipping an element after the list shifts. An existing public modifier leaves the
		// node unchanged.
		for (int i = 0; i < node.modifiers().size(); i++) {
			if (node.modifiers().get(i) instanceof Modifier) {
				Modifier mod = (Modifier) node.modifiers().get(i);
				if (mod.getKeyword() == Modifier.ModifierKeyword.PROTECTED_KEYWORD
						|| mod.getKeyword() == Modifier.ModifierKeyword.PRIVATE_KEYWORD) {
					node.modifiers().remove(i);
					break;
				} else if (mod.getKeyword() == Modifier.ModifierKeyword.PUBLIC_KEYWORD) {
					return;
				}
			}
		}
		// The public modifier is appended after any remaining modifiers and annotations, not
		// placed at the front.
		node.modifiers().add(node.getAST().newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));
	}

	/**
	 * Returns the maximum of two visibilities, where null stands for package visibility. Protected
	 * combined with package visibility yields public.
	 * 
	 * @param vis1 First visibility
	 * @param vis2 Second visibility
	 * @return Maximum visibility
	 */
	public static Modifier.ModifierKeyword maxVisibility(Modifier.ModifierKeyword vis1,
			Modifier.ModifierKeyword vis2) {
		if (vis1 == Modifier.ModifierKeyword.PUBLIC_KEYWORD
				|| vis2 == Modifier.ModifierKeyword.PUBLIC_KEYWORD) {
			return Modifier.ModifierKeyword.PUBLIC_KEYWORD;
		} else if ((vis1 == Modifier.ModifierKeyword.PROTECTED_KEYWORD && vis2 == null)
				|| (vis1 == null && vis2 == Modifier.ModifierKeyword.PROTECTED_KEYWORD)) {
			return Modifier.ModifierKeyword.PUBLIC_KEYWORD;
		} else if (vis1 == null || vis2 == null) {
			return null;
		} else if (vis1 == Modifier.ModifierKeyword.PROTECTED_KEYWORD
				|| vis2 == Modifier.ModifierKeyword.PROTECTED_KEYWORD) {
			return Modifier.ModifierKeyword.PROTECTED_KEYWORD;
		}
		return Modifier.ModifierKeyword.PRIVATE_KEYWORD;
	}

	/**
	 * Check whether a single expression needs some transformation or not. This is needed since a
	 * reference to an injected field or method needs to be adapted to the use with the specific role
	 * being converted.
	 * 
	 * @param expression The expression to check whether it needs to be transformed
	 * @param fields of the containing type
	 * @return true if transformation is needed
	 */
	public static boolean needsTransforming(Expression expression, Collection<FieldInfo> fields) {
		IBinding expressionBinding = Bindings.resolveExpressionBinding(expression, false);
		// Only variable references, such as fields, locals and parameters, can need transforming.
		// Method references and unresolved expressions do not.
		if (!(expressionBinding instanceof IVariableBinding)) {
			return false;
		} else {
			IVariableBinding declarationBinding =
					((IVariableBinding) expressionBinding).getVariableDeclaration();
			// Static variables are not transformed
			if (Flags.isStatic(declarationBinding.getModifiers())) {
				return false;
			}
			// Check that the expression is not the declaration of the variable itself
			VariableDeclarationFragment parent =
					getParent(expression, VariableDeclarationFragment.class);
			// A name that is itself the declared variable of its own declaration fragment is left
			// untouched.
			if (parent != null && parent.resolveBinding() != null
					&& parent.resolveBinding().isEqualTo(declarationBinding)) {
				return false;
			}
			// Check that the expression lies inside a AbstractTypeDeclaration
			if (getParent(expression, AbstractTypeDeclaration.class) == null) {
				return false;
			}
			// Transformation is needed if the variable is one of the given fields
			return FieldInfo.findInfo(fields, declarationBinding) != null;
		}
	}

	/**
	 * Parses source into a list of body declarations inside a type declaration.
	 * 
	 * @param ast AST object which will contain the returned body declarations
	 * @param source Valid Java source code
	 * @return List of body declarations found inside source
	 */
	public static List<BodyDeclaration> parseBodyDeclarations(AST ast, String source) {
		ASTParser parser = ASTParser.newParser(AST.JLS3);
		parser.setKind(ASTParser.K_CLASS_BODY_DECLARATIONS);
		parser.setResolveBindings(true);
		parser.setSource(source.toCharArray());
		// For K_CLASS_BODY_DECLARATIONS the parser wraps the body declarations in a synthetic
		// TypeDeclaration.
		TypeDeclaration parsed = (TypeDeclaration) parser.createAST(new NullProgressMonitor());
		// The declarations are copied into ast so that they can be inserted there. Nodes from
		// another AST would be rejected.
		return ASTNode.copySubtrees(ast, parsed.bodyDeclarations());
	}

	/**
	 * Parses the content of input using a new ASTParser.
	 * 
	 * @param input Java input that will be parsed
	 * @return Root node of the AST of the parsed Java code
	 */
	public static CompilationUnit parseCompilationUnit(ICompilationUnit input) {
		ASTParser parser = createParser(input);
		CompilationUnit parsed = (CompilationUnit) parser.createAST(new NullProgressMonitor());
		parsed.recordModifications();
		return parsed;
	}

	/**
	 * Replaces node with replacement.
	 * 
	 * @param node ASTNode that will be replaced
	 * @param replacement The new ASTNode
	 */
	@SuppressWarnings("unchecked")
	public static void replace(ASTNode node, ASTNode replacement) {
		StructuralPropertyDescriptor property = node.getLocationInParent();
		ASTNode parent = node.getParent();
		// A root node has no location to replace, so the call does nothing.
		if (parent == null) {
			return;
		} else if (property instanceof ChildListPropertyDescriptor) {
			List<ASTNode> list = (List<ASTNode>) parent.getStructuralProperty(property);
			int index = list.indexOf(node);
			// Setting the element at the node's index keeps the position of the replacement within
			// the list.
			list.set(index, replacement);
		} else {
			parent.setStructuralProperty(property, replacement);
		}
	}

	/**
	 * Resolves the ITypeBinding from the given inputs.
	 * 
	 * @param input Compilation unit in which type will be searched for.
	 * @param type The type that will be resolved.
	 * @return The ITypeBinding for the given type.
	 */
	public static ITypeBinding resolveTypeBinding(ICompilationUnit input, IType type) {
		ASTParser parser = createParser(input);
		IBinding[] resolved =
				parser.createBindings(new IJavaElement[] { type }, new NullProgressMonitor());
		// Returns null unless exactly one binding was produced.
		return resolved.length == 1 ? (ITypeBinding) resolved[0] : null;
	}

	/**
	 * Resolves the IMethodBinding from the given inputs.
	 * 
	 * @param input Compilation unit in which type will be searched for.
	 * @param method The method that will be resolved.
	 * @return The IMethodBinding for the given method.
	 */
	public static IMethodBinding resolveMethodBinding(ICompilationUnit input, IMethod method) {
		ASTParser parser = createParser(input);
		IBinding[] resolved =
				parser.createBindings(new IJavaElement[] { method }, new NullProgressMonitor());
		// Returns null unless exactly one binding was produced.
		return resolved.length == 1 ? (IMethodBinding) resolved[0] : null;
	}

	/**
	 * Locates the parameter type of the given target class based on the source class and the type
	 * of the given type variable.
	 * 
	 * @param target Target type in which the resolved type will be used
	 * @param source Source type in which the correct position of the type variable will be searched
	 *          for
	 * @param typeVar The type variable
	 * @return The resolved type binding
	 */
	private static ITypeBinding resolveTypeVariableBinding(ITypeBinding target, ITypeBinding source,
			ITypeBinding typeVar) throws UnableToResolveTypeVariableException {
		Stack<ITypeBinding> trail = new Stack<ITypeBinding>();
		ITypeBinding current = target;
		// Walks up the superclass chain from target until source is reached, pushing each class
		// passed. If source is not a superclass of target (a type variable of a generic method or
		// of an interface), the chain ends and the caller falls back to the erasure.
		while (!current.isEqualTo(source)) {
			trail.push(current);
			if (current.getSuperclass() == null) {
				throw new UnableToResolveTypeVariableException();
			}
			current = current.getSuperclass().getTypeDeclaration();
		}
		int pos = getPosition(typeVar, source.getTypeParameters());
		ITypeBinding result = typeVar;
		// Pops from the class just below source down to target, translating the parameter index at
		// each step. For example, with Base<T>, Mid<U> extends Base<U> and Leaf extends
		// Mid<String>, T is at index 0 of Base, maps to U at index 0 of Mid, and then resolves to
		// String in Leaf.
		while (!trail.isEmpty()) {
			current = trail.pop();
			// The index must be valid for the superclass's type arguments. A raw superclass has no
			// arguments, and a type variable not found among the parameters gives -1, so both
			// cases end in the exception and the caller falls back to the erasure.
			if (current.getSuperclass().getTypeArguments().length > 0 && pos >= 0
					&& pos < current.getSuperclass().getTypeArguments().length) {
				ITypeBinding argument = current.getSuperclass().getTypeArguments()[pos];
				result = argument;
				if (argument.isTypeVariable()) {
					pos = getPosition(argument, current.getTypeParameters());
				} else {
					// A concrete argument ends the walk early, since classes further down cannot
					// change it.
					break;
				}
			} else {
				throw new UnableToResolveTypeVariableException();
			}
		}
		// When target equals source the trail is empty, so the type variable itself is returned
		// unchanged.
		return result;
	}

}
