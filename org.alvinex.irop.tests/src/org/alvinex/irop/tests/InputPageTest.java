/*
 * Drives the refactoring's input page through its SWT widgets, as a user would, and checks the
 * effect in the generated program. after finds a text field or checkbox by the label placed just
 * before it. refactorThroughThePage enters a core class name, an exception package and the
 * multiple-instances option, performs the refactoring, compiles a client that adds a second
 * Customer role, runs it and returns its output.
 */
package org.alvinex.irop.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.alvinex.irop.common.ui.IROPInputPage;
import org.alvinex.irop.rop.ROPRefactoring;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

public class InputPageTest {

	/** A client that adds a second role of its class to a Customer, the first. */
	private static final String TWO_ROLES = "package shop;\npublic class TwoRoles {\n"
			+ "\tpublic static void main(String[] args) {\n\t\tCustomer c = new Customer(\"Ann\");\n"
			+ "\t\ttry {\n\t\t\tc.addRole(Customer.class, \"Ann\");\n"
			+ "\t\t\tSystem.out.print(\"accepted\");\n\t\t} catch (Exception e) {\n"
			+ "\t\t\tSystem.out.print(e.getClass().getSimpleName());\n\t\t}\n\t}\n}\n";

	/** The control that follows the label with the given text, among the page's widgets. */
	private static Control after(Composite parent, String label) {
		// Nested composites are searched first, depth first, and the first match found there wins
		// over this composite's own children; the result is null if no label has that text.
		for (Control child : parent.getChildren()) {
			if (child instanceof Composite composite) {
				Control found = after(composite, label);
				if (found != null)
					return found;
			}
		}
		Control[] children = parent.getChildren();
		// Stops one short of the end, because a label in the last position has no control after
		// it.
		for (int i = 0; i + 1 < children.length; i++)
			if (children[i] instanceof Label l && l.getText().equals(label))
				return children[i + 1];
		return null;
	}

	/** Fills the input page as a user would, performs the refactoring and runs the two-roles client. */
	private static String refactorThroughThePage(String projectName, boolean multipleInstances) throws Exception {
		TestProject project = new TestProject(projectName);
		Samples.shop(project);
		ROPRefactoring refactoring = new ROPRefactoring(project.type("shop.Person"));
		// A throwaway shell hosts the page's controls. It is disposed in finally, and the values
		// entered reach the refactoring before that.
		Shell shell = new Shell(Display.getCurrent());
		try {
			new IROPInputPage(refactoring).createControl(shell);
			((Text) after(shell, "SubjectCore")).setText("PersonKernel");
			((Text) after(shell, "Exception Package")).setText("shop.errors");
			Button check = (Button) after(shell, "Allow multiple instances of roles");
			check.setSelection(multipleInstances);
			// SWT's setSelection fires no selection event, so the page's listeners only learn of
			// the new checkbox state from this explicit notification.
			check.notifyListeners(SWT.Selection, new Event());
		} finally {
			shell.dispose();
		}
		// Runs with whatever the widgets passed to the refactoring before the shell was disposed.
		assertFalse(TestProject.perform(refactoring).hasError());
		// The renamed core class and the exceptions in shop.errors show that the typed names were
		// used.
		assertTrue(project.file("shop/PersonKernel.java").exists());
		for (String exception : new String[] { "CreationException", "RoleAlreadyPresentException", "RoleNotPresentException" })
			assertTrue(project.file("shop/errors/" + exception + ".java").exists(), exception);
		project.add("TwoRoles", TWO_ROLES);
		assertEquals(List.of(), project.build());
		// With multiple instances allowed the second addRole succeeds and the client prints
		// "accepted"; otherwise it catches the exception and prints its simple name,
		// RoleAlreadyPresentException.
		return project.run("shop.TwoRoles");
	}

	@Test
	public void namesAndOptionReachTheGeneratedCode() throws Exception {
		// Each run needs its own project name, because TestProject deletes any existing project
		// with the same name.
		assertEquals("accepted", refactorThroughThePage("inputPageMultiple", true));
		assertEquals("RoleAlreadyPresentException", refactorThroughThePage("inputPageSingle", false));
	}
}
