/*
 * Checked exception with no message or extra state; its type alone carries the signal.
 */
package org.alvinex.irop.common.util.exceptions;

public class UnableToResolveTypeVariableException extends Exception {
	private static final long serialVersionUID = 1L;
}
