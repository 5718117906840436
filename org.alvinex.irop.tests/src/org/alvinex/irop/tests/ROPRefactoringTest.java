/*
 * Performs ROPRefactoring end to end on the shop sample, the default-package sample and a generic
 * subject, and compares each program's output before and after. A last test changes a generated
 * type's name between two final-condition checks and requires the new name in the result.
 * EXCEPTIONS is the package prefix of the generated exception classes, also used by
 * LRORefactoringTest.
 */
package org.alvinex.irop.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.alvinex.irop.common.configuration.NameDescriptor;
import org.alvinex.irop.rop.ROPRefactoring;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ltk.core.refactoring.Change;
import org.junit.jupiter.api.Test;

public class ROPRefactoringTest {

	static final String EXCEPTIONS = "org.alvinex.irop.exceptions.";

	@Test
	public void refactorsTheSubjectAndKeepsTheProgramsBehaviour() throws Exception {
		TestProject project = new TestProject("rop");
		Samples.shop(project);
		String before = project.refactor(ROPRefactoring::new, "shop.Person", "shop.Shop");
		// PersonRole.Delegate is a member type, found by its dotted name; I_ROP_Party carries the
		// superclass's name, Party.
		for (String created : new String[] { "shop.PersonCore", "shop.PersonState", "shop.PersonRole",
				"shop.PersonRole.Delegate", "shop.PersonNullRole", "shop.I_ROP_Party", EXCEPTIONS + "CreationException",
				EXCEPTIONS + "RoleAlreadyPresentException", EXCEPTIONS + "RoleNotPresentException" })
			assertTrue(project.type(created) != null, created);
		assertEquals(before, project.run("shop.Shop"));
	}

	@Test
	public void refactorsASubjectInTheDefaultPackage() throws Exception {
		TestProject project = new TestProject("ropDefault");
		Samples.defaultPackage(project);
		String before = project.refactor(ROPRefactoring::new, "Person", "Shop");
		assertEquals(before, project.run("Shop"));
	}

	@Test
	public void refactorsAGenericSubjectWithVarargsAndAnArrayTypeArgument() throws Exception {
		TestProject project = new TestProject("ropGeneric");
		// Base's type argument in Box is an array of a generic interface with a wildcard bound, so
		// the String varargs array can be stored in value and get().length counts the names.
		project.add("Base", "package box;\npublic class Base<T> {\n\tprotected T value;\n\tpublic T get() { return value; }\n}\n");
		project.add("Box", "package box;\npublic class Box<E> extends Base<Comparable<? super String>[]> {\n"
				+ "\tpublic Box(String... names) { value = names; }\n"
				+ "\tpublic String show(E e) { return \"box \" + e + \" \" + get().length; }\n}\n");
		// An anonymous subclass overrides show, so Main prints "anonymous 1 box 2 1": the last
		// number is the one name passed to the second Box.
		project.add("Main", "package box;\npublic class Main {\n\tpublic static void main(String[] args) {\n"
				+ "\t\tBox<Integer> b = new Box<Integer>(\"a\", \"b\") {\n\t\t\tpublic String show(Integer e) { return \"anonymous \" + e; }\n\t\t};\n"
				+ "\t\tSystem.out.println(b.show(1) + \" \" + new Box<Integer>(\"c\").show(2));\n\t}\n}\n");
		String before = project.refactor(ROPRefactoring::new, "box.Box", "box.Main");
		assertEquals(before, project.run("box.Main"));
	}

	@Test
	public void finalConditionsRunAgainAfterANameChange() throws Exception {
		TestProject project = new TestProject("ropRerun");
		Samples.shop(project);
		ROPRefactoring refactoring = new ROPRefactoring(project.type("shop.Person"));
		NullProgressMonitor pm = new NullProgressMonitor();
		// The steps are run by hand instead of through perform, so a descriptor can be changed
		// between the two final checks.
		assertFalse(refactoring.checkInitialConditions(pm).hasError());
		assertFalse(refactoring.checkFinalConditions(pm).hasError());
		for (NameDescriptor descriptor : refactoring.getNameDescriptors())
			if (descriptor.getDisplayName().equals("SubjectCore"))
				descriptor.setValue("PersonKernel");
		// The second final check has to take the new name into account, because createChange
		// follows it and PersonKernel.java must be the file created.
		assertFalse(refactoring.checkFinalConditions(pm).hasError());
		Change change = refactoring.createChange(pm);
		change.initializeValidationData(pm);
		change.perform(pm);
		assertTrue(project.file("shop/PersonKernel.java").exists());
		// An error-free build shows every reference was written with the new name.
		assertEquals(List.of(), project.build());
	}
}
