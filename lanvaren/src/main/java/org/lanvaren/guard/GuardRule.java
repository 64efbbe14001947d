/*
 * Holds one guard rule's fixed configuration and decides whether a request matches it by running
 * its predicates in order against the RequestContext. The same rule object also formats the reason
 * text for log lines, counts hits, and produces the condition summary and entry used for display.
 * Hit counting and the one-time unavailable report use a LongAdder and an AtomicBoolean, so
 * concurrent requests can update them without locking.
 */
package org.lanvaren.guard;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;

import org.lanvaren.core.RequestContext;

/**
 * One guard rule: a name, a predicate conjunction, an action, and the dry-run, on-error and trap flags.
 * A request {@link #matches} a rule when every predicate matches.
 */
public class GuardRule {

	private final String name;
	/** The name with every {@code "}, {@code ,}, {@code \} and control/whitespace character replaced by
	 *  {@code _}. */
	private final String logName;
	/**
	 * Stored as an unmodifiable view of the caller's list, so this class never changes it.
	 */
	private final List<GuardPredicate> predicates;
	private final GuardAction action;
	private final boolean dryRun;
	private final boolean onErrorAllow;
	private final boolean trap;

	/**
	 * Summed on read, so getHits may not reflect increments that are happening during the read.
	 */
	private final LongAdder hits = new LongAdder();
	/** Set by the first call to {@link #firstUnavailableReport()}. */
	private final AtomicBoolean unavailableReported = new AtomicBoolean();

	/**
	 * Builds a rule without {@code On-Error: allow} and without the trap flag.
	 *
	 * @param name   rule name
	 * @param dryRun observe only
	 */
	public GuardRule( String name, List<GuardPredicate> predicates, GuardAction action, boolean dryRun ) {
		// The shorter constructors only fill in false for the missing flags.
		this( name, predicates, action, dryRun, false, false );
	}

	/**
	 * Builds a rule without the trap flag.
	 *
	 * @param onErrorAllow the rule's {@code On-Error: allow} flag
	 */
	public GuardRule( String name, List<GuardPredicate> predicates, GuardAction action, boolean dryRun,
			boolean onErrorAllow ) {
		this( name, predicates, action, dryRun, onErrorAllow, false );
	}

	/**
	 * Builds a rule with the full modifier set. The predicate list is stored unmodifiable. A trap rule only
	 * matches top-level client requests.
	 *
	 * @param name      rule name
	 * @param trap      true when the rule is a trap rule
	 */
	public GuardRule( String name, List<GuardPredicate> predicates, GuardAction action, boolean dryRun,
			boolean onErrorAllow, boolean trap ) {
		this.name = name;
		// Computed once here so that logging does not rescan the name for every request.
		this.logName = logNameOf( name );
		this.predicates = Collections.unmodifiableList( predicates );
		this.action = action;
		this.dryRun = dryRun;
		this.onErrorAllow = onErrorAllow;
		this.trap = trap;
	}

	/**
	 * True when every predicate matches. Evaluation stops at the first predicate that does not match; an
	 * undecided predicate reports a rule error and makes the match false. A trap rule matches only top-level
	 * client requests.
	 */
	public boolean matches( RequestContext context ) {
		// The trap check runs before any predicate, so a non-client request never runs a predicate
		// and never reports a rule error for a trap rule.
		if ( trap && !isClientRequest( context ) ) return false;
		try {
			// An empty predicate list falls straight through to true, so such a rule matches every
			// request that passes the trap check.
			for ( GuardPredicate predicate : predicates )
				if ( !predicate.test( context ) ) return false;
			return true;
		}
		catch ( PredicateUndecided e ) {
			// The onErrorAllow flag is not consulted here; an undecided predicate always reports
			// an error and gives no match.
			GuardTraffic.ruleError( context );
			return false;
		}
	}

	// === Accessors ===

	public String getName() { return name; }

	/** The name with every {@code "}, {@code ,}, {@code \} and control/whitespace character replaced by
	 *  {@code _}; identical to {@code getName()} when no character has to be replaced. */
	public String getLogName() { return logName; }

	/** True when the log form differs from the configured name. */
	public boolean isLogNameRewritten() { return !logName.equals( name ); }

	static String logNameOf( String name ) {
		StringBuilder log = null;
		for ( int i = 0; i < name.length(); i++ ) {
			char c = name.charAt( i );
			// For example, a name like a b,c becomes a_b_c, and its length is unchanged.
			if ( '"' == c || ',' == c || '\\' == c || Character.isWhitespace( c ) || Character.isISOControl( c ) ) {
				// The name is copied only when the first replaced character is found, so a clean
				// name is returned as the same instance.
				if ( null == log ) log = new StringBuilder( name );
				log.setCharAt( i, '_' );
			}
		}
		return null != log ? log.toString() : name;
	}

	public List<GuardPredicate> getPredicates() { return predicates; }

	public GuardAction getAction() { return action; }

	public boolean isDryRun() { return dryRun; }

	public boolean isOnErrorAllow() { return onErrorAllow; }

	/** True when this is a trap rule. */
	public boolean isTrap() { return trap; }

	/** A request without a request type or with type "toplevel" counts as a client request. */
	private static boolean isClientRequest( RequestContext context ) {
		String type = context.getRequestType();
		// Any other non-null type, including an empty string, is not a client request.
		return null == type || "toplevel".equals( type );
	}

	// === Log reason, hits and dashboard support ===

	/**
	 * The reason text for a log line: the rule name, with {@code :dry-run} appended for a dry-run match, plus
	 * {@code #<rate-limit-key>} for trap rules or for non-dry-run matches with a positive retry-after, when
	 * the context has a rate-limit key.
	 */
	public String logReason( RequestContext context, boolean dryRun ) {
		String reason = dryRun ? name + ":dry-run" : name;
		// The dryRun parameter decides this, not the field. A dry-run match of a non-trap rule
		// gives name:dry-run with no key. A non-dry-run match with a retry-after of 30 and key k
		// gives name#k.
		if ( !( trap || ( !dryRun && 0 < context.getGuardRetryAfterSeconds() ) ) ) return reason;
		String address = context.getRateLimitKey();
		// When the key is null, no suffix is added even if the rule is a trap.
		return null != address ? reason + "#" + address : reason;
	}

	/** Cumulative hit count. */
	public long getHits() { return hits.sum(); }

	/** Counts one hit of this rule. */
	public void countHit() { hits.increment(); }

	/** True only on the first call; false afterwards. */
	boolean firstUnavailableReport() { return unavailableReported.compareAndSet( false, true ); }

	/** The compact predicate summary: {@code predicate ; predicate ; ...} in the predicates' described form. */
	public String getCondition() {
		StringBuilder condition = new StringBuilder();
		for ( GuardPredicate predicate : predicates ) {
			// The separator goes only between items, so a rule with no predicates gives an empty
			// string.
			if ( 0 < condition.length() ) condition.append( " ; " );
			condition.append( predicate.describe() );
		}
		return condition.toString();
	}

	/** This rule as a {@link GuardRuleEntry}, with the current hit count. */
	public GuardRuleEntry toEntry() {
		// The hit count is read at the time of the call and does not update afterwards.
		return new GuardRuleEntry( name, getCondition(), action.toString(), dryRun, getHits() );
	}

	@Override
	public String toString() {
		// Each flag segment appears only when that flag is set, always in the order dry-run,
		// on-error, trap.
		return name + " | " + getCondition() + " | " + action + ( dryRun ? " | dry-run" : "" )
				+ ( onErrorAllow ? " | on-error=allow" : "" ) + ( trap ? " | trap" : "" );
	}
}
