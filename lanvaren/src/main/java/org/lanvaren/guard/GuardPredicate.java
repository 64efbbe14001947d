/*
 * One condition of a guard rule. A rule matches a request when each of its predicates does;
 * describe() prints the condition in the form guard-rules.conf writes it. A predicate a plugin
 * answers names itself through pluginPredicate(); the built-in ones return null.
 */
package org.lanvaren.guard;

import org.lanvaren.core.RequestContext;

/**
 * A condition of a guard rule.
 */
public interface GuardPredicate {

	/**
	 * @return whether the request meets the condition.
	 * @throws PredicateUndecided when the condition cannot be decided for the request.
	 */
	boolean test(RequestContext ctx);

	/** @return the condition as guard-rules.conf writes it. */
	String describe();

	/** @return the plugin predicate behind this condition - null for a built-in one. */
	default ExtPredicate pluginPredicate() {
		return null;
	}
}
