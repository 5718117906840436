package org.alvinex.irop.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.alvinex.irop.rop.ROPRefactoring;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.junit.jupiter.api.Test;

public class ROPRefactoringTest {

	static final String EXCEPTIONS = "org.alvinex.irop.exceptions.";

	@Test
	public void refactorsTheSubjectAndKeepsTheProgramsBehaviour() throws Exception {
		TestProject project = new TestProject("rop");
		Samples.shop(project);
		assertEquals(List.of(), project.build());
		String before = project.run("shop.Shop");
		RefactoringStatus status = TestProject.perform(new ROPRefactoring(project.type("shop.Person")));
		assertFalse(status.hasError(), status.toString());
		assertEquals(List.of(), project.build());
		for (String created : new String[] { "shop.PersonCore", "shop.PersonState", "shop.PersonRole",
				"shop.PersonRole.Delegate", "shop.PersonNullRole", "shop.I_ROP_Party", EXCEPTIONS + "CreationException",
				EXCEPTIONS + "RoleAlreadyPresentException", EXCEPTIONS + "RoleNotPresentException" })
			assertTrue(project.type(created) != null, created);
		assertEquals(before, project.run("shop.Shop"));
	}
}
