package org.alvinex.irop.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.alvinex.irop.rop.ROPRefactoring;
import org.junit.jupiter.api.Test;

public class ROPRefactoringTest {

	static final String EXCEPTIONS = "org.alvinex.irop.exceptions.";

	@Test
	public void refactorsTheSubjectAndKeepsTheProgramsBehaviour() throws Exception {
		TestProject project = new TestProject("rop");
		Samples.shop(project);
		String before = project.refactor(ROPRefactoring::new, "shop.Person", "shop.Shop");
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
}
