/*
 * What a pace: guard action asks for: a bucket, a number of turns per period (and so the
 * interval between two turns of one client), how much earlier than its turn a request may still
 * pass unheld (tolerance), and how long a request may be held before it is refused (max-wait).
 * toString prints the spec back in the pace: form of a rule line.
 */
package org.lanvaren.guard.ratelimit;

import org.lanvaren.guard.GuardAction;

/**
 * {@code pace:TURNS/PERIOD[@bucket] [max-wait=D] [tolerance=D]}.
 */
public class PaceSpec {

	/** The max-wait of a spec whose line names none. */
	public static final long DEFAULT_MAX_WAIT_MILLIS = 1000;

	private final String rule;
	private final String bucket;
	private final int turns;
	private final long periodMillis;
	private final long toleranceMillis;
	private final long maxWaitMillis;

	/**
	 * @param rule the name of the rule the spec belongs to.
	 * @param bucket the bucket whose turns are shared - the rule's name unless the line names one.
	 * @param turns how many turns a client gets per period (positive).
	 */
	public PaceSpec(String rule, String bucket, int turns, long periodMillis, long toleranceMillis, long maxWaitMillis) {
		this.rule = rule;
		this.bucket = bucket;
		this.turns = turns;
		this.periodMillis = periodMillis;
		this.toleranceMillis = toleranceMillis;
		this.maxWaitMillis = maxWaitMillis;
	}

	public String getBucket() {
		return bucket;
	}

	/** @return the time between two turns of one client; 10 turns per 1s give 100000. */
	long getIntervalMicros() {
		return periodMillis*1000L/turns;
	}

	/** @return how much before its turn a request still passes unheld. */
	public long getToleranceMicros() {
		return toleranceMillis*1000L;
	}

	/** @return the longest hold; a longer wait is refused. */
	public long getMaxWaitMillis() {
		return maxWaitMillis;
	}

	/** @return the pace: form of a rule line, leaving out the bucket, max-wait and tolerance a line need not name. */
	@Override
	public String toString() {
		return "pace:"+turns+"/"+GuardAction.formatDuration(periodMillis)
				+(bucket.equals(rule) ? "" : "@"+bucket)
				+(DEFAULT_MAX_WAIT_MILLIS==maxWaitMillis ? "" : " max-wait="+GuardAction.formatDuration(maxWaitMillis))
				+(0==toleranceMillis ? "" : " tolerance="+GuardAction.formatDuration(toleranceMillis));
	}
}
