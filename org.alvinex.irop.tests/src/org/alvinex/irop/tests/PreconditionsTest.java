/*
 * Checks which subjects ROPRefactoring and LRORefactoring accept and which messages their statuses
 * carry. A shared project holds an interface, a nested class, an abstract class with a subclass,
 * and a class with a static factory method and its subclass; one test later adds a generic Box.
 * Tests either call checkInitialConditions alone or perform the whole refactoring and read the
 * status text.
 */
package org.alvinex.irop.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.alvinex.irop.lro.LRORefactoring;
import org.alvinex.irop.rop.ROPRefactoring;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IType;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class PreconditionsTest {

	/**
	 * Shared by all tests; lroRefactorsAnAbstractSubject copies sources into its own project, so
	 * Shape and Square stay as written here.
	 */
	private static TestProject project;

	@BeforeAll
	public static void createProject() throws Exception {
		project = new TestProject("preconditions");
		project.add("Named", "package figures;\npublic interface Named {\n\tString name();\n}\n");
		project.add("Outer", "package figures;\npublic class Outer {\n\tpublic static class Inner {\n\t\tprivate int x;\n\t}\n}\n");
		project.add("Shape", "package figures;\npublic abstract class Shape {\n\tprivate int size;\n"
				+ "\tpublic Shape(int size) { this.size = size; }\n\tpublic int getSize() { return size; }\n"
				+ "\tpublic abstract int area();\n}\n");
		project.add("Square", "package figures;\npublic class Square extends Shape {\n"
				+ "\tpublic Square(int size) { super(size); }\n\tpublic int area() { return getSize() * getSize(); }\n}\n");
		project.add("Counter", "package figures;\npublic class Counter {\n\tprivate int count;\n"
				+ "\tpublic static Counter make() { return new Counter(); }\n\tpublic int getCount() { return count; }\n}\n");
		project.add("Tally", "package figures;\npublic class Tally extends Counter {\n}\n");
	}

	/**
	 * Runs only the initial checks, so nothing in the project changes.
	 */
	private static RefactoringStatus initial(IType subject, boolean rop) throws Exception {
		return (rop ? new ROPRefactoring(subject) : new LRORefactoring(subject))
				.checkInitialConditions(new NullProgressMonitor());
	}

	@Test
	public void onlyATopLevelClassPassesTheInitialConditions() throws Exception {
		// Both refactorings give fatal errors for an interface and for a nested type; Inner is
		// looked up by its dotted member name.
		for (boolean rop : new boolean[] { true, false }) {
			RefactoringStatus status = initial(project.type("figures.Named"), rop);
			assertTrue(status.hasFatalError());
			assertTrue(status.toString().contains("Subject must be a class."), status.toString());
			status = initial(project.type("figures.Outer.Inner"), rop);
			assertTrue(status.hasFatalError());
			assertTrue(status.toString().contains("Subject must not be a member of another type."), status.toString());
		}
	}

	@Test
	public void ropRejectsAnAbstractSubjectAndAStaticMethodWithoutChanges() throws Exception {
		// Shape is abstract and Counter declares the static method make, which the message names
		// as the offending element.
		String[][] cases = { { "Shape", "Subject must not be abstract." },
				{ "Counter", "Subject must not contain static methods. Offending element: make" } };
		for (String[] c : cases) {
			ICompilationUnit unit = project.type("figures." + c[0]).getCompilationUnit();
			String source = unit.getSource();
			// findPrimaryType returns the unit's top-level type named like the unit, here the
			// subject itself.
			RefactoringStatus status = TestProject.perform(new ROPRefactoring(unit.findPrimaryType()));
			assertTrue(status.hasFatalError());
			assertTrue(status.toString().contains(c[1]), status.toString());
			// A fatal initial status stops perform before createChange, so the source is unchanged
			// and no Core type exists, which findType reports as null.
			assertEquals(source, unit.getSource());
			assertNull(project.type("figures." + c[0] + "Core"));
		}
	}

	@Test
	public void onlyPrivateMembersReachedThroughAVariableAreReported() throws Exception {
		// bigger reads the protected size through another Box, while peek calls the private secret
		// through the variable o; only the private access is reported.
		project.add("Box", "package figures;\npublic class Box<T> {\n\tprotected int size;\n\tprivate int secret() { return size; }\n"
				+ "\tpublic boolean bigger(Box<T> o) { return size > o.size; }\n\tpublic int peek(Box<String> o) { return o.secret(); }\n}\n");
		String status = TestProject.perform(new ROPRefactoring(project.type("figures.Box"))).toString();
		assertTrue(status.contains("Offending element: o.secret()"), status);
		assertFalse(status.contains("o.size"), status);
	}

	@Test
	public void lroRefactorsAnAbstractSubject() throws Exception {
		TestProject abstractSubject = new TestProject("lroAbstract");
		// Copies Shape and Square into a separate project, so refactoring the abstract subject
		// does not alter the shared one.
		abstractSubject.add("Shape", project.type("figures.Shape").getCompilationUnit().getSource());
		abstractSubject.add("Square", project.type("figures.Square").getCompilationUnit().getSource());
		// isOK fails on warnings and infos too, which is stricter than the hasError checks
		// elsewhere.
		assertTrue(TestProject.perform(new LRORefactoring(abstractSubject.type("figures.Shape"))).isOK());
		assertTrue(abstractSubject.type("figures.ShapeCore") != null);
		assertEquals(List.of(), abstractSubject.build());
	}
}
