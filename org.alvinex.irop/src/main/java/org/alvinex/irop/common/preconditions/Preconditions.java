package org.alvinex.irop.common.preconditions;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.alvinex.irop.common.preconditions.Precondition.Code;

/**
 * This class provides a container for preconditions. The precondition entries
 * are basically (<i>Code x Precondition</i>) relations, so here one can check
 * for general codes, i.e. does this container contain <i>any</i>
 * <code>PC_POSTFIX_FIELD_ACCESS</code> preconditions or does this
 * container contain those type of preconditions from, specifically, offending
 * element <tt>SomeClass#someMethod()</tt>.
 */
public class Preconditions implements Iterable<Entry<Code, Collection<Precondition>>> {

	/**
	 * Each key maps to a non-empty list, because a list is created only together with its first
	 * entry; has() therefore means at least one precondition of that code.
	 */
	private Map<Code, Collection<Precondition>> preconditions;

	/**
	 * Create a new <code>Preconditions</code> instance.
	 */
	public Preconditions() {
		preconditions = new HashMap<Code, Collection<Precondition>>();
	}

	/**
	 * Adds a precondition to this container.
	 * 
	 * @param precondition
	 *            the unfulfilled precondition
	 */
	public void add(Precondition precondition) {
		// The first precondition of a code creates its list; later ones append to it, so
		// duplicates with the same code and element are all kept.
		if (preconditions.containsKey(precondition.getCode())) {
			preconditions.get(precondition.getCode()).add(precondition);
		}
		else {
			// A LinkedList keeps insertion order within one code, so conditions merged into a
			// status appear in the order they were added for that code.
			Collection<Precondition> codeConditions = new LinkedList<Precondition>();
			codeConditions.add(precondition);
			preconditions.put(precondition.getCode(), codeConditions);
		}
	}

	/**
	 * Adds a precondition to this container given a precondition's <code>Code</code>
	 * and its offending element.
	 * 
	 * @param code
	 *            the precondition code
	 * @param offendingElement
	 *            the element offending the precondition
	 */
	public void add(Code code, String offendingElement) { add(new Precondition(code, offendingElement)); }

	/**
	 * Adds a precondition to this container, given a precondition's <code>Code</code>,
	 * without an offending element.
	 * 
	 * @param code
	 *            the precondition code
	 */
	public void add(Code code) { add(new Precondition(code)); }

	/**
	 * Assessment whether a precondition type is represented in this containers as key.
	 *
	 * @param code the precondition code to ask for
	 * @return true when a precondition of given type is part of this container
	 */
	public boolean has(Code code) { return preconditions.containsKey(code); }

	/**
	 * Returns a collection of preconditions having <code>code</code> as their <code>Code</code>.
	 *
	 * @param code <code>Code</code> of the preconditions to be retrieved
	 * @return unfiltered collection of preconditions matching the given <code>Code</code>
	 */
	public Collection<Precondition> get(Code code) { return preconditions.get(code); }

	/**
	 * Returns the number of distinct precondition codes contained in this container.
	 * 
	 * @return number of distinct unmet precondition codes
	 */
	public int getUnmetPreconditions() { return preconditions.size(); }

	/**
	 * Returns the number of occurrences of a given <code>Code</code> among the unmet
	 * preconditions in this container.
	 * 
	 * @return number of unmet preconditions with the given code, or 0 if there are none
	 */
	public int getUnmetPreconditions(Code code) {
		// The has() check is needed because get() returns null for an absent code rather than an
		// empty collection.
		if (has(code)) {
			return preconditions.get(code).size();
		}
		else {
			return 0;
		}
	}

	/**
	 * Transfers all of this containers unmet precondtions to a given <tt>RefactoringStatus</tt>
	 * as fatal errors.
	 * 
	 * @param status <tt>RefactoringStatus</tt> object to be merged with the fatal error entries
	 * @return the merged <tt>RefactoringStatus</tt> object
	 */
	public RefactoringStatus mergeStatusFailAll(RefactoringStatus status) {
		// Iteration goes over a HashMap, so the order of codes in the resulting status is not
		// fixed; only order within one code follows insertion.
		for (Entry<Code, Collection<Precondition>> entry : this) {
			for (Precondition p : entry.getValue()) {
				p.mergeStatus(status);
			}
		}

		return status;
	}

	/**
	 * This method allows for a partial transfer of unmet preconditions to the given
	 * <tt>RefactoringStatus</tt>.
	 * For refactoring implementations, this method overload is often the better choice:
	 * One hardly cannot associate each individual precondition with a separate refactoring option.
	 * 
	 * @param status <tt>RefactoringStatus</tt> object to be merged with the fatal error entries
	 * @param relevantPreconditions <tt>Code</tt>s describing the preconditions to be added	
	 * @return the merged <tt>RefactoringStatus</tt> object
	 * 
	 * @see #mergeStatusFailAll(RefactoringStatus)
	 */
	public RefactoringStatus mergeStatusFailSelected(RefactoringStatus status, Code... relevantPreconditions) {
		// An empty or null-free varargs array selects nothing, and codes not present in this
		// container are simply skipped.
		Collection<Code> relevant = Arrays.asList(relevantPreconditions);
		for (Entry<Code, Collection<Precondition>> entry : this) {
			if (relevant.contains(entry.getKey())) {
				for (Precondition p : entry.getValue()) {
					p.mergeStatus(status);
				}
			}
		}

		return status;
	}

	@Override
	public Iterator<Entry<Code, Collection<Precondition>>> iterator() {
		// The iterator comes straight from the map's entry set, so removing through it, or
		// changing a returned collection, changes this container.
		return preconditions.entrySet().iterator();
	}
}
