package org.alvinex.irop.plugin.util;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeRoot;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.alvinex.irop.plugin.IROPPlugin;

/**
 * Utility class to get the (current) selected type in the code-editor, the
 * package explorer or the outline view.
 *
 */
public abstract class SelectionUtil {

    /**
     * evaluates the current selection in the workbench and returns the type, if
     * one was selected.<br>
     * This is:
     * <ul>
     * <li>the selected type (in the code-editor, the outline view or the
     * package explorer)</li>
     * <li>if a compilation-unit (.java file) is selected in the package
     * explorer or the outline view, its primary type.</li>
     * </ul>
     *
     * @return the selected type, <code>null</code> in other
     *         cases.
     */
    public static IType getSelectedType() throws JavaModelException {
	// get the current selection
	ISelection selection;
	// The call chain fails at runtime when there is no active workbench window; that case counts
	// as no selection.
	try {
	    selection = IROPPlugin
	    	.getDefault()
	    	.getWorkbench()
	    	.getActiveWorkbenchWindow()
	    	.getSelectionService()
	    	.getSelection();
	}
	// in case the workbench window can't be retrieved
	catch (RuntimeException e) {
	    return null;
	}

	return getSelectedType(selection);
    }

    /**
     * fetch type based on passed in selection
     *
     * @param selection
     * @return
     * @throws JavaModelException
     */
    public static IType getSelectedType(ISelection selection)
	    throws JavaModelException {
	// Text selections come from the editor, structured ones from views; all other kinds give null.
	if (selection instanceof ITextSelection)
	    return getSelectedType((ITextSelection) selection);
	if (selection instanceof IStructuredSelection)
	    return getSelectedType((IStructuredSelection) selection);

	// return null on any other type of selection, ie)
	// WorkbenchPartSelection
	return null;
    }

    /**
     * Evaluates the current selection in the code-editor.
     *
     * @param selection
     *            the text-selection to use when the active editor has no
     *            text-selection of its own
     * @return the selected type. If no type or more than one element was
     *         selected (or no text-file was opened in the editor), then
     *         <code>null</code> is returned.
     */
    public static IType getSelectedType(ITextSelection selection)
	    throws JavaModelException {
	IEditorPart editor = getActiveEditor();
	if (editor == null)
	    return null;
	// Null when the editor input is not Java source or class content.
	ITypeRoot input = JavaUI.getEditorInputTypeRoot(editor
		.getEditorInput());
	if (input == null)
	    return null;
	// The editor's own selection is where its caret stands now; the passed one may be older.
	ISelection current = editor.getSite().getSelectionProvider().getSelection();
	if (current instanceof ITextSelection)
	    selection = (ITextSelection) current;
	// Resolves the element at the selected text range; only a single resolved type is accepted.
	IJavaElement[] codeSelected = input.codeSelect(selection.getOffset(),
		selection.getLength());
	if (codeSelected.length == 1 && codeSelected[0] instanceof IType)
	    return (IType) codeSelected[0];

	return null;
    }

    /**
     * fetches the type from the passed in StructuredSelection
     *
     * @param selection
     * @return
     */
    public static IType getSelectedType(IStructuredSelection selection) {
	Object o;
	Object[] selectedResourceList = selection.toArray();
	// Exactly one element must be selected; none or several give null.
	if (selectedResourceList.length == 1) {
	    o = selectedResourceList[0];
	} else {
	    return null;
	}

	if (o instanceof IType)
	    return (IType) o;

	// For a compilation unit the primary type is used, which may itself be null.
	if (o instanceof ICompilationUnit)
	    return ((ICompilationUnit) o).findPrimaryType();

	return null;
    }

    /**
     * Returns the active editor of the active workbench page.
     *
     * @return the active editor, or <code>null</code> if there is no active
     *         page, the editor area is not visible or no editor is active.
     */
    public static IEditorPart getActiveEditor() {
	// get the active page
	IWorkbenchPage actPage;
	// Any runtime failure while reaching the active page is treated as having no editor.
	try {
	    actPage = IROPPlugin.getDefault().getWorkbench()
		.getActiveWorkbenchWindow().getActivePage();
	} catch (RuntimeException e) {
	    return null;
	}

	// The editor counts only when the editor area is visible.
	if (actPage != null && actPage.isEditorAreaVisible()
		&& actPage.getActiveEditor() != null)
	    return actPage.getActiveEditor();

	return null;
    }
}
