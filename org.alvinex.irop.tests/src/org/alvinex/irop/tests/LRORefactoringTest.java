/*
 * Performs LRORefactoring on sample subjects and checks that the generated types exist and that
 * the programs print what they printed before. refactor builds and runs the main class, refactors,
 * then requires an error-free build, so each equality compares the original output with the
 * refactored program's output. One test also compiles a client written against the new role
 * methods.
 */
package org.alvinex.irop.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.alvinex.irop.lro.LRORefactoring;
import org.junit.jupiter.api.Test;

public class LRORefactoringTest {

	@Test
	public void refactorsTheSubjectAndKeepsTheProgramsBehaviour() throws Exception {
		TestProject project = new TestProject("lro");
		Samples.shop(project);
		String before = project.refactor(LRORefactoring::new, "shop.Person", "shop.Shop");
		// Fewer generated types are checked than in ROPRefactoringTest; the exception classes
		// share the same package prefix.
		for (String created : new String[] { "shop.PersonCore", "shop.PersonRole",
				ROPRefactoringTest.EXCEPTIONS + "CreationException",
				ROPRefactoringTest.EXCEPTIONS + "RoleAlreadyPresentException",
				ROPRefactoringTest.EXCEPTIONS + "RoleNotPresentException" })
			assertTrue(project.type(created) != null, created);
		assertEquals(before, project.run("shop.Shop"));
	}

	@Test
	public void rewritesWritesThroughOtherObjectsAndKeepsAReaddedRole() throws Exception {
		TestProject project = new TestProject("lroClub");
		// Base has a generic constructor, which Person calls with a String through super.
		project.add("Base", "package club;\npublic class Base {\n\tpublic <T> Base(T seed) { }\n}\n");
		project.add("Person", "package club;\npublic class Person extends Base {\n\tprotected int age;\n\tpublic Person() { super(\"seed\"); }\n}\n");
		project.add("Customer", "package club;\npublic class Customer extends Person {\n}\n");
		project.add("Holder", "package club;\npublic class Holder {\n\tPerson person = new Person();\n}\n");
		// Club writes age directly, through this with a compound assignment, and through a field
		// of another object, Holder; after refactoring it must still print "1 5" as before (1 then
		// 1 + 2 = 3 is overwritten? no: 1, then += 2 gives 3, and holder's person gets 5).
		project.add("Club", "package club;\npublic class Club {\n\tPerson member = new Person();\n\tHolder holder = new Holder();\n"
				+ "\tvoid grow() { member.age = 1; this.member.age += 2; holder.person.age = 5; }\n"
				+ "\tpublic static void main(String[] args) {\n\t\tClub c = new Club();\n\t\tc.grow();\n"
				+ "\t\tSystem.out.println(c.member.age + \" \" + c.holder.person.age);\n\t}\n}\n");
		String before = project.refactor(LRORefactoring::new, "club.Person", "club.Club");
		assertEquals(before, project.run("club.Club"));
		// Added after the refactoring because it calls addRole, removeRole and isIdentical, which
		// the original Person does not declare. A role that is removed and then added again must
		// still count as identical to p, so the program prints true.
		project.add("Roles", "package club;\npublic class Roles {\n\tpublic static void main(String[] args) throws Exception {\n"
				+ "\t\tPerson p = new Person();\n\t\tCustomer c = new Customer();\n\t\tp.addRole(c);\n"
				+ "\t\tp.removeRole(Customer.class);\n\t\tp.addRole(c);\n\t\tSystem.out.println(p.isIdentical(c));\n\t}\n}\n");
		assertEquals(List.of(), project.build());
		// trim drops the line ending that println adds.
		assertEquals("true", project.run("club.Roles").trim());
	}

	@Test
	public void refactorsASubjectInTheDefaultPackage() throws Exception {
		TestProject project = new TestProject("lroDefault");
		Samples.defaultPackage(project);
		// In the default package the subject and the main class are named without qualification.
		String before = project.refactor(LRORefactoring::new, "Person", "Shop");
		assertEquals(before, project.run("Shop"));
	}
}
