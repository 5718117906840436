/*
 * Writes two sample programs into a project for the refactoring tests. shop has Person as subject
 * under the superclass Party, the roles Customer and Employee, AgeFixer writing Person's protected
 * field from another class, and the main class Shop. The default-package variant adds an anonymous
 * subclass of Person in its client. Each main prints values that depend on state held in Person
 * and changed through the roles, so comparing output before and after a refactoring shows whether
 * behaviour was kept.
 */
package org.alvinex.irop.tests;

import org.eclipse.core.runtime.CoreException;

/** Sample input: package shop with the subject Person, its roles, a superclass and clients. */
public class Samples {

	public static void shop(TestProject project) throws CoreException {
		project.add("Party", "package shop;\npublic class Party {\n\tprotected String kind = \"party\";\n\tpublic String getKind() { return kind; }\n}\n");
		// Person has two constructors, the second chaining to the first with this(name), and
		// birthday writes age inside its own class.
		project.add("Person", "package shop;\npublic class Person extends Party {\n"
				+ "\tprivate String name;\n\tprotected int age;\n"
				+ "\tpublic Person(String name) { this.name = name; }\n"
				+ "\tpublic Person(String name, int age) { this(name); this.age = age; }\n"
				+ "\tpublic String getName() { return name; }\n\tpublic int getAge() { return age; }\n"
				+ "\tpublic void birthday() { age = age + 1; }\n}\n");
		project.add("Customer", "package shop;\npublic class Customer extends Person {\n\tprivate int points;\n"
				+ "\tpublic Customer(String name) { super(name); }\n"
				+ "\tpublic void buy() { points = points + 10; birthday(); }\n"
				+ "\tpublic int getPoints() { return points; }\n}\n");
		project.add("Employee", "package shop;\npublic class Employee extends Person {\n"
				+ "\tpublic Employee(String name, int age) { super(name, age); }\n}\n");
		// A write to a protected field of Person from a class outside its hierarchy, in the same
		// package.
		project.add("AgeFixer", "package shop;\npublic class AgeFixer {\n\tpublic void fix(Person p) { p.age = p.age + 1; }\n}\n");
		// Prints "Alice 10 1" and "Bob 42 party": buy adds 10 points and one year to age 0, and
		// fix adds one to Bob's 41.
		project.add("Shop", "package shop;\npublic class Shop {\n\tpublic static void main(String[] args) {\n"
				+ "\t\tCustomer c = new Customer(\"Alice\");\n\t\tc.buy();\n"
				+ "\t\tSystem.out.println(c.getName() + \" \" + c.getPoints() + \" \" + c.getAge());\n"
				+ "\t\tEmployee e = new Employee(\"Bob\", 41);\n\t\tnew AgeFixer().fix(e);\n"
				+ "\t\tSystem.out.println(e.getName() + \" \" + e.getAge() + \" \" + e.getKind());\n\t}\n}\n");
	}

	/** The same kind of subject in the default package, with a superclass and an anonymous role in the client. */
	public static void defaultPackage(TestProject project) throws CoreException {
		project.add("Party", "public class Party {\n\tpublic String getKind() { return \"party\"; }\n}\n");
		project.add("Person", "public class Person extends Party {\n\tprivate String name;\n"
				+ "\tpublic Person(String name) { this.name = name; }\n"
				+ "\tpublic String getName() { return name; }\n\tpublic void setName(String name) { this.name = name; }\n}\n");
		project.add("Customer", "public class Customer extends Person {\n\tpublic Customer(String name) { super(name); }\n}\n");
		// Prints "anonymous x Carol! party": the anonymous subclass prefixes the name it inherits,
		// and setName appends "!" to Carol's name.
		project.add("Shop", "public class Shop {\n\tpublic static void main(String[] args) {\n"
				+ "\t\tPerson x = new Person(\"x\") {\n\t\t\tpublic String getName() { return \"anonymous \" + super.getName(); }\n\t\t};\n"
				+ "\t\tCustomer c = new Customer(\"Carol\");\n\t\tc.setName(c.getName() + \"!\");\n"
				+ "\t\tSystem.out.println(x.getName() + \" \" + c.getName() + \" \" + c.getKind());\n\t}\n}\n");
	}
}
