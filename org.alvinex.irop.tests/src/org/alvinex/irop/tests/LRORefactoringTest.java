package org.alvinex.irop.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.alvinex.irop.lro.LRORefactoring;
import org.junit.jupiter.api.Test;

public class LRORefactoringTest {

	@Test
	public void refactorsTheSubjectAndKeepsTheProgramsBehaviour() throws Exception {
		TestProject project = new TestProject("lro");
		Samples.shop(project);
		String before = project.refactor(LRORefactoring::new, "shop.Person", "shop.Shop");
		for (String created : new String[] { "shop.PersonCore", "shop.PersonRole",
				ROPRefactoringTest.EXCEPTIONS + "CreationException",
				ROPRefactoringTest.EXCEPTIONS + "RoleAlreadyPresentException",
				ROPRefactoringTest.EXCEPTIONS + "RoleNotPresentException" })
			assertTrue(project.type(created) != null, created);
		assertEquals(before, project.run("shop.Shop"));
	}

	@Test
	public void refactorsASubjectInTheDefaultPackage() throws Exception {
		TestProject project = new TestProject("lroDefault");
		Samples.defaultPackage(project);
		String before = project.refactor(LRORefactoring::new, "Person", "Shop");
		assertEquals(before, project.run("Shop"));
	}
}
