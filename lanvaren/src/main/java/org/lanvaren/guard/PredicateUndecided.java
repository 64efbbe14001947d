/*
 * Thrown by a guard predicate that cannot decide a request. GuardRule counts a rule error for it
 * and does not match.
 */
package org.lanvaren.guard;

/**
 * A predicate could not decide.
 */
public class PredicateUndecided extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PredicateUndecided(String message) {
		super(message);
	}
}
