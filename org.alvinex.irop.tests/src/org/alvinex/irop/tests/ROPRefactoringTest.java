package org.alvinex.irop.tests;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.alvinex.irop.rop.ROPRefactoring;
import org.junit.jupiter.api.Test;

public class ROPRefactoringTest {

	@Test
	public void initialConditionsHoldForAClassWithASubclass() throws Exception {
		TestProject project = new TestProject("ropInitial");
		project.add("Person", "package shop;\npublic class Person {\n\tprivate String name;\n\tpublic Person(String name) { this.name = name; }\n\tpublic String getName() { return name; }\n}\n");
		project.add("Customer", "package shop;\npublic class Customer extends Person {\n\tpublic Customer(String name) { super(name); }\n}\n");
		ROPRefactoring refactoring = new ROPRefactoring(project.type("shop.Person"));
		assertFalse(refactoring.checkInitialConditions(new org.eclipse.core.runtime.NullProgressMonitor()).hasError());
	}
}
