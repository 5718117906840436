/*
 * Exercises the plugin's entry points from the workbench: the two refactoring commands, run from a
 * Package Explorer selection or in an editor context, and the action delegate's enabled state. One
 * project, with Person and its subclass Customer, is created before all tests and shared by them.
 * Each command test first makes a selection, then executes a command while a repeating UI timer
 * looks for the wizard dialog the command opened, records its current page and closes it. The
 * tests then inspect that page's wizard or refactoring and never perform the refactoring.
 */
package org.alvinex.irop.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.alvinex.irop.common.IROPRefactoring;
import org.alvinex.irop.common.configuration.NameDescriptor;
import org.alvinex.irop.common.ui.IROPInputPage;
import org.alvinex.irop.plugin.entrypoints.ROPEntrypoint;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.ltk.ui.refactoring.RefactoringWizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class EntrypointTest {

	/**
	 * Shared by every test; the tests only select Person or open it in an editor, so no test
	 * changes these sources.
	 */
	private static TestProject project;
	private static IType person;

	@BeforeAll
	public static void createProject() throws Exception {
		project = new TestProject("entrypoints");
		// Customer extends Person, so the subject has a subclass.
		project.add("Person", "package shop;\npublic class Person {\n\tprivate int age;\n\tpublic int getAge() { return age; }\n}\n");
		project.add("Customer", "package shop;\npublic class Customer extends Person {\n}\n");
		person = project.type("shop.Person");
	}

	/** Selects the element in the Package Explorer and makes it the active part. */
	private static void selectInPackageExplorer(Object element) throws Exception {
		// showView opens the view if it is not open yet and activates it, so the explorer's
		// selection becomes the workbench's current selection that a handler later sees.
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		ISetSelectionTarget explorer = (ISetSelectionTarget) page.showView(JavaUI.ID_PACKAGES);
		explorer.selectReveal(new StructuredSelection(element));
		// Drains pending UI events so the selection change has reached the workbench before a
		// command runs; the loop needs no body because readAndDispatch does the work and returns
		// false once the queue is empty.
		while (Display.getCurrent().readAndDispatch()) {
		}
	}

	/** Executes the command; the wizard dialog it opens is inspected and cancelled. */
	private static IWizardPage executeAndCancel(String commandId) throws Exception {
		return executeAndCancel(commandId, null);
	}

	/** As above, in the given evaluation context unless it is null. */
	private static IWizardPage executeAndCancel(String commandId, IEvaluationContext context) throws Exception {
		// A mutable holder, because the anonymous Runnable can only capture effectively final
		// locals; the closer fills it from the UI thread.
		AtomicReference<IWizardPage> page = new AtomicReference<>();
		Display display = Display.getCurrent();
		// Scans the open shells for one whose data is a wizard container, which a JFace dialog
		// stores as its shell's data. It keeps that dialog's current page and closes the dialog,
		// or else reschedules itself in 100 ms. If no wizard ever opens, it keeps rescheduling.
		Runnable closer = new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof IWizardContainer dialog) {
						page.set(dialog.getCurrentPage());
						((Window) dialog).close();
						return;
					}
				}
				display.timerExec(100, this);
			}
		};
		// Armed before executing: if the command opens the dialog modally, executeCommand returns
		// only after the dialog closes, so the closer must already be pending and fires inside the
		// dialog's event loop.
		display.timerExec(100, closer);
		IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		// Without a context the handler service evaluates the command against the workbench's
		// current state, which here is the Package Explorer selection made before.
		if (context == null)
			handlers.executeCommand(commandId, null);
		else
			handlers.executeCommandInContext(new ParameterizedCommand(PlatformUI.getWorkbench()
					.getService(ICommandService.class).getCommand(commandId), null), null, context);
		// Null if the closer found no wizard before the command returned.
		return page.get();
	}

	@Test
	public void commandsOpenTheirWizardOnTheSelectedClass() throws Exception {
		selectInPackageExplorer(person);
		IWizardPage rop = executeAndCancel("org.alvinex.irop.commands.rop");
		assertTrue(rop instanceof IROPInputPage);
		// Both commands show an IROPInputPage; the wizard's default page title is what tells them
		// apart.
		assertEquals("Introduce Role Object: Role Object Pattern", ((RefactoringWizard) rop.getWizard()).getDefaultPageTitle());
		IWizardPage lro = executeAndCancel("org.alvinex.irop.commands.lro");
		assertTrue(lro instanceof IROPInputPage);
		assertEquals("Introduce Role Object: Lightweight Role Objects", ((RefactoringWizard) lro.getWizard()).getDefaultPageTitle());
	}

	@Test
	public void commandWithoutASelectedTypeFails() throws Exception {
		// A Java project is not a type, so the rop handler throws ExecutionException with this
		// message and opens no wizard; for that reason no closer is scheduled.
		selectInPackageExplorer(project.javaProject);
		ExecutionException e = assertThrows(ExecutionException.class, () -> PlatformUI.getWorkbench()
				.getService(IHandlerService.class).executeCommand("org.alvinex.irop.commands.rop", null));
		assertEquals("Failed to retrieve selected type.", e.getMessage());
	}

	@Test
	public void actionDelegateIsEnabledOnlyForAType() throws Exception {
		// An empty anonymous Action, used only as the IAction whose enabled state selectionChanged
		// sets.
		Action action = new Action() {
		};
		ROPEntrypoint entrypoint = new ROPEntrypoint();
		entrypoint.selectionChanged(action, new StructuredSelection(project.javaProject));
		assertFalse(action.isEnabled());
		// A compilation unit that declares a type enables the action, while the Java project did
		// not.
		entrypoint.selectionChanged(action, new StructuredSelection(person.getCompilationUnit()));
		assertTrue(action.isEnabled());
	}

	@Test
	public void commandInTheEditorTakesTheTypeAtTheCaret() throws Exception {
		IEditorPart editor = JavaUI.openInEditor(person);
		// Puts the caret on Person's name in its editor.
		editor.getSite().getSelectionProvider().setSelection(new TextSelection(person.getNameRange().getOffset(), 0));
		IEvaluationContext context = PlatformUI.getWorkbench().getService(IHandlerService.class).createContextSnapshot(true);
		// Replaces the snapshot's current selection with an empty text selection at offset 0,
		// which lies in the package declaration and not in Person's body.
		context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new TextSelection(0, 0));
		try {
			IWizardPage page = executeAndCancel("org.alvinex.irop.commands.rop", context);
			IROPRefactoring refactoring = (IROPRefactoring) ((RefactoringWizard) page.getWizard()).getRefactoring();
			// The SubjectCore descriptor's value becomes PersonCore, so Person was taken as the
			// subject. findFirst().get() throws if no descriptor has that display name.
			NameDescriptor core = refactoring.getNameDescriptors().stream()
					.filter(d -> d.getDisplayName().equals("SubjectCore")).findFirst().get();
			assertEquals("PersonCore", core.getValue());
		} finally {
			// Closed without saving, so no editor on Person stays open in the shared workbench.
			editor.getSite().getPage().closeEditor(editor, false);
		}
	}
}
