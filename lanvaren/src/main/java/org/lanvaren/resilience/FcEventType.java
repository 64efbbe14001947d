/*
 * names the outcomes a command execution can be counted under. FcCommandMetrics keeps one rolling
 * counter per constant, and the dashboard and metrics export read them back by constant, so the
 * set here fixes which counts exist.
 */
package org.lanvaren.resilience;

/**
 * what became of one command execution, or of its fallback.
 */
public enum FcEventType {
	SUCCESS,
	FAILURE,
	TIMEOUT,
	THREAD_POOL_REJECTED,
	SEMAPHORE_REJECTED,
	BAD_REQUEST,
	COLLAPSED,
	EXCEPTION_THROWN,
	FALLBACK_FAILURE,
	FALLBACK_REJECTION,
	FALLBACK_SUCCESS,
	RESPONSE_FROM_CACHE,
	SHORT_CIRCUITED,
	/** the execution ran past its budget; counted by the watchdog sweep */
	BUDGET_OVERRUN_OBSERVED
}
