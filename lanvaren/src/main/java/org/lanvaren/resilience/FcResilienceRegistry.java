/*
 * holds the one resilience4j circuit-breaker, bulkhead and time-limiter registry of the JVM, each
 * built with the library defaults. The metrics export binds all three, and the dashboard peeks
 * at a command's breaker without creating one.
 */
package org.lanvaren.resilience;

import io.github.resilience4j.bulkhead.BulkheadRegistry;
import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;
import io.github.resilience4j.timelimiter.TimeLimiterRegistry;

/**
 * process-wide resilience4j registries, one of each kind.
 */
public class FcResilienceRegistry {

	private static final CircuitBreakerRegistry CIRCUIT_BREAKERS = CircuitBreakerRegistry.ofDefaults();

	private static final BulkheadRegistry BULKHEADS = BulkheadRegistry.ofDefaults();

	private static final TimeLimiterRegistry TIME_LIMITERS = TimeLimiterRegistry.ofDefaults();

	/**
	 * the private constructor keeps the class from being instantiated.
	 */
	private FcResilienceRegistry() {
		// static registries only
	}

	public static CircuitBreakerRegistry circuitBreakerRegistry() {
		return CIRCUIT_BREAKERS;
	}

	public static BulkheadRegistry bulkheadRegistry() {
		return BULKHEADS;
	}

	public static TimeLimiterRegistry timeLimiterRegistry() {
		return TIME_LIMITERS;
	}

	/**
	 * the breaker registered under the key, or null when there is none; never creates one.
	 */
	public static CircuitBreaker existingCircuitBreaker(String key) {
		return CIRCUIT_BREAKERS.find(key).orElse(null);
	}
}
