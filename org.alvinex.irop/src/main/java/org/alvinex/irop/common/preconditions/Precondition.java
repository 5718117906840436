package org.alvinex.irop.common.preconditions;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ltk.core.refactoring.RefactoringStatus;

/**
 * A precondition associates a predefined condition description with more detailed
 * information about which part of a particular refactoring invocation has produced said condition.
 * The predefined descriptions ensure that all refactoring invocations of the same type give the
 * user a consistent error message, spiced up with more detailed information <b>why</b> this
 * condition has been disobeyed by the current invocation.
 * <p>
 * Class <code>Precondition</code> serves as a container for a textual description of a condition
 * that has not been met.
 * This class has nothing to do with how a refactoring tool uses the information contained in
 * <code>Precondition</code> instances. One could simply use the textual description and report
 * this description as a <code>RefactoringStatus</code> error. Another possibility would be to
 * assemble intelligent advice for the user based on the precondition type.
 * </p>
 */
public class Precondition {

	/**
	 * Precondition codes.
	 */
	public enum Code {
		/** Any occurrence of a field access in a postfix expression (like 'i++') */
		PC_POSTFIX_FIELD_ACCESS,
		/** Any occurrence of a class extending <tt>java.lang.Throwable</tt> (directly or indirectly) */
		PC_SUBJECT_EXTENDS_THROWABLE,
		/** Any occurrence of the subject being final */
		PC_SUBJECT_IS_FINAL,
		/** Any occurrence of the subject being abstract */
		PC_SUBJECT_IS_ABSTRACT,
		/**
		 * Any occurrence of a field initializer, i.e., <tt>int x = this.clear()</tt>,
		 * invoking a method visible to or accessible by the subject <tt>S</tt>, but not to or by
		 * the direct superclass of <tt>S</tt>.
		 */
		PC_FIELD_INITIALIZER_CALLS_ON_THIS,
		/**
		 * Any occurrence of a field initializer, i.e., <tt>int x = this.clear()</tt>,
		 * invoking a private method. The method might be declared elsewhere than in the subject
		 * itself.
		 */
		PC_FIELD_INITIALIZER_CALLS_PRIVATE_METHOD,
		/**
		 * Any occurrence of the subject containing a protected or private inner type.
		 */
		PC_SUBJECT_PRIVATE_INNER_TYPE,
		/**
		 * Any occurrence of one of the following language constructs is a potentially non-semantic-values-preserving
		 * open recursion in constructor call chain - presuming the subject "S" has been chosen
		 * as the abstract superclass: <br>
		 * <tt>
		 * <ul>
		 * " class R1 extends S { R1() {....this.[S.]*m(..)....}" or
		 * <br>
		 * " class R1 extends S { R1() {....this.[R1.]*m(...)....}<br>
		 * <ul>
		 * <li></li>
		 * <li>class R2 extends S { S() {...this.[S.]*m(...)...} }" or
		 * <li>class R2 extends S { S(...) {...this.[S.]*m(...)...} }" or
		 * <li>class R2 extends S { R2(...) {...m(...)...} }<br>
		 * </ul>
		 */
		PC_OPEN_RECURSION_IN_SUPERCLASS_CONSTRUCTOR,
		/**
		 * Any occurrence of the subject containing an inner type.
		 * 
		 * @see #PC_SUBJECT_PRIVATE_INNER_TYPE
		 */
		PC_SUBJECT_CONTAINS_INNER_TYPE,
		/** Any occurrence of the subject containing a static method */
		PC_SUBJECT_STATIC_METHOD,
		/**
		 * Any occurrence of the subject containing a static field which is not <i>public</i>
		 * and <i>final</i>
		 */
		PC_SUBJECT_STATIC_FIELD,
		/** Any occurrence of the subject having only private constructors */
		PC_SUBJECT_ONLY_PRIVATE_CONSTRUCTORS,
		/**
		 * Any occurrence of the subject (<tt>S</tt>) accessing a private member (field or method)
		 * of an object of a special type, but only if this type is either <tt>S</tt> or an
		 * inner/nested type of <tt>S</tt>.
		 * <br><br>
		 * Meaning:
		 * <br><br>
		 * <tt>
		 * <ul>
		 * " S s1 = ...; S.foo s2 = ...; U s3 = ...; s1.[f|m] => OK<br>
		 * " s2.[f|m]                       => OK<br>
		 * " s3.[f|m]                       => NOT OK<br>
		 * </ul>
		 */
		PC_SUBJECT_PRIVATE_MEMBER_ACCESS,
		/**
		 * Technical precondition: The file to be created already exists. However, its content
		 * does not match that of the file to be created.
		 */
		TE_RESOURCE_ALREADY_EXISTS,
		/** Technical precondition: The subject is a member type. */
		TE_SUBJECT_IS_MEMBER_TYPE,
		/** Technical precondition: The subject is an anonymous inner type */
		TE_SUBJECT_IS_ANONYMOUS,
		/** Technical precondition: The subject is not a class but rather an interface, enum, etc. */
		TE_SUBJECT_IS_NOT_A_CLASS,
		/** Technical precondition: The subject (type resource) cannot be modified. */
		TE_SUBJECT_CANNOT_BE_MODIFIED,
		/** Technical precondition: The subject (type resource) does not exist. */
		TE_SUBJECT_DOES_NOT_EXIST,
		/** Technical precondition: The subject has not been selected properly (could be null). */
		TE_SUBJECT_NOT_SELECTED,
		/** Technical precondition: There are compilation problems. */
		TE_COMPILATION_PROBLEMS,
		/** Technical precondition: A resource cannot be modified. */
		TE_RESOURCE_CANNOT_BE_MODIFIED,
		/** Technical precondition: A resource does not exist. */
		TE_RESOURCE_DOES_NOT_EXIST
	};

	/**
	 * An array of precondition codes that identify technical errors.
	 * 
	 * @see Code
	 */
	public static final Code[] TECHNICAL_ERRORS = new Code[] {
			Code.TE_RESOURCE_ALREADY_EXISTS,
			Code.TE_SUBJECT_IS_MEMBER_TYPE,
			Code.TE_SUBJECT_IS_ANONYMOUS,
			Code.TE_SUBJECT_IS_NOT_A_CLASS,
			Code.TE_SUBJECT_CANNOT_BE_MODIFIED,
			Code.TE_SUBJECT_DOES_NOT_EXIST,
			Code.TE_SUBJECT_NOT_SELECTED,
			Code.TE_COMPILATION_PROBLEMS,
			Code.TE_RESOURCE_CANNOT_BE_MODIFIED,
			Code.TE_RESOURCE_DOES_NOT_EXIST
	};

	// map storing the reason-text pairs
	private static final Map<Code, String> descriptions = new HashMap<Code, String>();

	static {
		// initialize reason text descriptions
		descriptions.put(Code.TE_RESOURCE_ALREADY_EXISTS,
				"Resource already exists but its content doesn't match that of the resource to be created.");
		// Every code in the enum must get a description here; getDescription and getText return
		// null text for a code that has none, and getText would then produce "null Offending
		// element: ...".
		descriptions.put(Code.TE_SUBJECT_IS_MEMBER_TYPE, "Subject must not be a member of another type.");
		descriptions.put(Code.TE_SUBJECT_IS_ANONYMOUS, "Subject must not be anonymous.");
		descriptions.put(Code.TE_SUBJECT_IS_NOT_A_CLASS, "Subject must be a class.");
		descriptions.put(Code.TE_SUBJECT_CANNOT_BE_MODIFIED, "Subject cannot be modified.");
		descriptions.put(Code.TE_SUBJECT_DOES_NOT_EXIST, "Subject does not exist.");
		descriptions.put(Code.TE_SUBJECT_NOT_SELECTED, "Subject has not been selected properly.");
		descriptions.put(Code.TE_COMPILATION_PROBLEMS, "There seem to be unresolved compilation problems.");
		descriptions.put(Code.TE_RESOURCE_CANNOT_BE_MODIFIED, "Resource cannot be modified.");
		descriptions.put(Code.TE_RESOURCE_DOES_NOT_EXIST, "Resource does not exist.");
		// PC_ codes follow the technical ones; the put order does not matter to lookup, since the
		// map is keyed by enum constant.
		descriptions.put(Code.PC_POSTFIX_FIELD_ACCESS, "Field access in postfix expression.");
		descriptions.put(Code.PC_SUBJECT_EXTENDS_THROWABLE, "Subject must not extend \"java.lang.Throwable\".");
		descriptions.put(Code.PC_SUBJECT_IS_FINAL, "Subject must not be final.");
		descriptions.put(Code.PC_SUBJECT_IS_ABSTRACT, "Subject must not be abstract.");
		descriptions.put(Code.PC_FIELD_INITIALIZER_CALLS_ON_THIS,
				"Field initializer invokes a non-inherited method on \"this\".");
		descriptions.put(Code.PC_FIELD_INITIALIZER_CALLS_PRIVATE_METHOD,
				"Field initializer invokes a private method.");
		descriptions.put(Code.PC_SUBJECT_PRIVATE_INNER_TYPE,
				"Subject must not contain protected or private inner types.");
		descriptions.put(Code.PC_OPEN_RECURSION_IN_SUPERCLASS_CONSTRUCTOR,
				"Superclass constructor must not contain open recursion.");
		descriptions.put(Code.PC_SUBJECT_CONTAINS_INNER_TYPE, "Subject must not contain any inner types.");
		descriptions.put(Code.PC_SUBJECT_STATIC_METHOD, "Subject must not contain static methods.");
		descriptions.put(Code.PC_SUBJECT_STATIC_FIELD,
				"Subject must not contain static fields (unless they are \"public final\").");
		descriptions.put(Code.PC_SUBJECT_ONLY_PRIVATE_CONSTRUCTORS,
				"Subject must contain at least one non-private constructor (including the default constructor).");
		descriptions.put(Code.PC_SUBJECT_PRIVATE_MEMBER_ACCESS,
				"Subject must not access private members (field or method) of another object of its own class.");
	}

	/**
	 * Return the text description associated with a precondition code. This will only give the
	 * generic description, but will not elaborate on the accompanied 'why information' (i.e.what
	 * element actually did not meet the precondition).
	 * 
	 * @param code
	 *            the <code>Code</code> whose text description is desired
	 * @return the corresponding text description
	 */
	public static String getDescription(Code code) {
		// Returns null for a null code or for any code that was never put into the map; callers
		// get no default message.
		return descriptions.get(code);
	}

	// /////////////////////////////////////////////////////////////////////////
	// Instance impl
	// /////////////////////////////////////////////////////////////////////////

	// the code determining the type of the unmet precondition
	private Code code;

	// offending element that unmet the precondition
	private String offendingElement;

	/**
	 * Create a new Precondition instance from given code and offending element.
	 * 
	 * @param code
	 *            code of the precondition
	 * @param offendingElement
	 *            the offending element
	 * 
	 */
	public Precondition(Code code, String offendingElement) {
		// Neither argument is checked; a null code is stored as is and later yields a null
		// description.
		this.code = code;
		this.offendingElement = offendingElement;
	}

	/**
	 * Create a new Precondition instance from given code.
	 * 
	 * @param code
	 *            code of the precondition
	 * 
	 * @see Precondition#Precondition(org.alvinex.irop.common.preconditions.Precondition.Code, String)
	 */
	public Precondition(Code code) { this(code, null); }

	/**
	 * Return this precondition's textual description.
	 * 
	 * @return text description
	 */
	public String getText() {
		// A null offending element selects the bare description, which is what the single-argument
		// constructor produces.
		if (offendingElement == null) {
			return descriptions.get(code);
		}
		else {
			// The description and element are joined with one space, e.g. "Subject must be a
			// class." and "Foo" give "Subject must be a class. Offending element: Foo".
			return descriptions.get(code) + " Offending element: " + offendingElement;
		}
	}

	/**
	 * Return the offending element specification.
	 * 
	 * @return offending element specification
	 */
	public String getOffendingElement() { return offendingElement; }

	/**
	 * Return this precondition's code.
	 * 
	 * @return code
	 */
	public Code getCode() { return code; }

	/**
	 * Add this precondition, as fatal error, to a given refactoring status.
	 * 
	 * @param status
	 *            refactoring status to receive the fatal error entry
	 */
	public void mergeStatus(RefactoringStatus status) {
		// Every precondition is reported as a fatal error, whatever its code; technical and PC_
		// codes are not told apart here.
		status.addFatalError(getText());
	}
}
