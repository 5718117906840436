/*
 * Checks how ROPRefactoring handles exception classes that already exist in its exceptions
 * package. Sources identical to the expected text are kept and reported as reused, while a
 * differing source makes the status an error. exception(name) builds that expected text, and each
 * test creates its own project holding the shop sample.
 */
package org.alvinex.irop.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.alvinex.irop.rop.ROPRefactoring;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.junit.jupiter.api.Test;

public class ExceptionCreatorTest {

	private static final String[] NAMES = { "CreationException", "RoleAlreadyPresentException", "RoleNotPresentException" };

	/**
	 * Has to match the existing file's content exactly: the reuse test expects every unit to stay
	 * equal to this string, while one changed word already counts as a mismatch.
	 */
	private static String exception(String name) {
		return "package org.alvinex.irop.exceptions;\n\npublic class " + name + " extends RuntimeException {\n"
				+ "\tprivate static final long serialVersionUID = 1L;\n\n"
				+ "\tpublic " + name + "(String msg) {\n\t\tsuper(msg);\n\t}\n\n"
				+ "\tpublic " + name + "(String msg, Exception cause) {\n\t\tsuper(msg, cause);\n\t}\n}";
	}

	@Test
	public void identicalExceptionClassesAreReused() throws Exception {
		TestProject project = new TestProject("exceptionsIdentical");
		Samples.shop(project);
		ICompilationUnit[] units = new ICompilationUnit[NAMES.length];
		for (int i = 0; i < NAMES.length; i++)
			units[i] = project.add(NAMES[i], exception(NAMES[i]));
		// perform stops before creating the change when the checks report an error.
		RefactoringStatus status = TestProject.perform(new ROPRefactoring(project.type("shop.Person")));
		assertFalse(status.hasError(), status.toString());
		for (int i = 0; i < NAMES.length; i++) {
			assertTrue(status.toString().contains("Using existing /exceptionsIdentical/src/org/alvinex/irop/exceptions/" + NAMES[i] + ".java"), status.toString());
			// The unit's source is unchanged, so the class was reused and not rewritten.
			assertEquals(exception(NAMES[i]), units[i].getSource());
		}
		// An empty error list means the shop sample compiles against the reused classes.
		assertEquals(List.of(), project.build());
	}

	@Test
	public void aDifferingExceptionClassIsAnError() throws Exception {
		TestProject project = new TestProject("exceptionsDiffering");
		Samples.shop(project);
		// Only the superclass differs, RuntimeException becoming Exception, and that is enough for
		// the content-mismatch error.
		project.add(NAMES[0], exception(NAMES[0]).replace("RuntimeException", "Exception"));
		RefactoringStatus status = TestProject.perform(new ROPRefactoring(project.type("shop.Person")));
		assertTrue(status.hasError());
		assertTrue(status.toString().contains("Resource already exists but its content doesn't match"), status.toString());
	}
}
