/*
 * The node's engine, reduced to what this slice holds: the guard rule engine. start() builds the
 * one engine (a second call keeps it), existingInstance() reads it without building one, and
 * stop() forgets it.
 */
package org.lanvaren;

import org.lanvaren.guard.GuardRuleEngine;

/**
 * The one engine of the node.
 */
public final class LanvaRenEngine {

	/** Whole-URI length cap of the guard's built-in uri-too-long rule. */
	private static final String MAX_REQUEST_URI_LENGTH_PROPERTY = "front-cache.max-request-uri-length";

	private static volatile LanvaRenEngine instance;

	private final GuardRuleEngine guardRuleEngine;

	private LanvaRenEngine() {
		guardRuleEngine = new GuardRuleEngine(Integer.parseInt(FCConfig.getProperty(MAX_REQUEST_URI_LENGTH_PROPERTY, "8192").trim()));
	}

	/** Builds the engine, unless it runs already. */
	public static synchronized LanvaRenEngine start() {
		if (null==instance) instance = new LanvaRenEngine();
		return instance;
	}

	/** @return the engine, or null when none was started (does NOT build one). */
	public static LanvaRenEngine existingInstance() {
		return instance;
	}

	public static synchronized void stop() {
		instance = null;
	}

	public GuardRuleEngine getGuardRuleEngine() {
		return guardRuleEngine;
	}
}
