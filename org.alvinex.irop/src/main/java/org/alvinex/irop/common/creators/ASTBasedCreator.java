/*
 * Builds a new compilation unit as a JDT AST and wraps it in a refactoring change that creates the
 * file. doCreate fills the AST in a fixed order: package declaration, primary type, imports,
 * subclass specifics, one step per collected field, one per collected method, then the ROP
 * methods. Subclasses supply those steps. create runs doCreate, then returns a create-file change
 * only when no file with that name exists in the target package, and throws otherwise.
 */
package org.alvinex.irop.common.creators;

import java.util.Collection;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.PackageDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.internal.corext.refactoring.changes.CreateCompilationUnitChange;
import org.eclipse.ltk.core.refactoring.Change;
import org.alvinex.irop.common.configuration.Options;
import org.alvinex.irop.common.util.info.FieldInfo;
import org.alvinex.irop.common.util.info.MethodInfo;
import org.alvinex.irop.common.util.manipulation.ASTUtil;

@SuppressWarnings("restriction") //$NON-NLS-1$
public abstract class ASTBasedCreator extends AbstractCreator {
	/**
	 * Empty unit made in the constructor; every node added to it must be created by or copied into
	 * ast.
	 */
	protected CompilationUnit root;
	protected AST ast;
	protected Collection<FieldInfo> fields;
	protected Collection<MethodInfo> methods;
	protected TypeDeclaration primaryType;
	
	public ASTBasedCreator(IType subject, Options options,
			Collection<FieldInfo> fields, Collection<MethodInfo> methods) throws CoreException {
		super(subject, options);
		this.fields = fields;
		this.methods = methods;
		root = ASTUtil.createEmptyAST();
		ast = root.getAST();
	}

	/**
	 * Empty hooks, so subclasses override only the steps they need.
	 */
	protected void addROPMethods() {
	}
	
	protected void addSpecifics() throws JavaModelException {
	}

	/**
	 * Nodes from another AST, such as the subject's, cannot be inserted directly; this clones them
	 * into ast.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends ASTNode> T copy(T node) {
		return (T) ASTNode.copySubtree(ast, node);
	}

	/**
	 * The AST is filled before the existence check, and each doCreate call adds another primary
	 * type, so call create once per instance.
	 */
	public Change create() throws CoreException {
		doCreate();
		ICompilationUnit create = getPackage().getCompilationUnit(getName()
				+ ".java"); //$NON-NLS-1$
		if (!create.exists()) {
			return new CreateCompilationUnitChange(create,
					formatSource(root),
					ResourcesPlugin.getEncoding()
			);
		}

		throw new CoreException(new Status(IStatus.ERROR,
				"org.alvinex.irop", //$NON-NLS-1$
				"Cannot create " + create.getPath().toOSString() //$NON-NLS-1$ 
						+ ". Resource already exists.")); //$NON-NLS-1$ 
	}

	@SuppressWarnings("unchecked")
	public void doCreate() throws CoreException {
		addPackageDeclaration();

		primaryType = createTypeDeclaration();
		root.types().add(primaryType);

		addImports();
		addSpecifics();
		
		for (FieldInfo field : fields) {
			processField(field);
		}
		
		for (MethodInfo method : methods) {
			processMethod(method);
		}
		
		addROPMethods();
	}

	protected abstract IPackageFragment getPackage();
	
	@SuppressWarnings("unchecked")
	protected void addPackageDeclaration() {
		String pkg = getPackage().getElementName();
		// The default package gets no declaration; an empty name is not accepted by newName.
		if (!"".equals(pkg)) { //$NON-NLS-1$
			PackageDeclaration pd = ast.newPackageDeclaration();
			pd.setName(ast.newName(pkg));
			root.setPackage(pd);
		}
	}

	protected abstract TypeDeclaration createTypeDeclaration()
			throws CoreException;

	protected abstract void addImports();

	protected abstract String getName();

	public TypeDeclaration getPrimaryType() {
		return primaryType;
	}
	
	protected abstract void processField(FieldInfo field) throws CoreException;
	protected abstract void processMethod(MethodInfo method) throws CoreException;

}
