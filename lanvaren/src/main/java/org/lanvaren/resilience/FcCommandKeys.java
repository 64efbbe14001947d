/*
 * immutable catalogue of the string keys that name the bundled commands, their cache events and
 * the origin thread pool, with fixed maps from each current name to its legacy name. The constants
 * are plain strings, so any code that labels commands or pools can share them. The two maps are
 * built once in static initialisers, wrapped read-only, and only the constants defined here appear
 * among their keys, apart from the chained legacy entries.
 */
package org.lanvaren.resilience;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * immutable command key and thread-pool key catalogue for
 * the bundled LanvaRen call sites, collected in one place.
 * <p>
 * holds the command and thread-pool keys plus the {@link #LEGACY_COMMAND_KEYS legacy-name}
 * and {@link #LEGACY_THREAD_POOL_KEYS} fallbacks.
 * legacy support is bounded to exactly these values.
 */
public class FcCommandKeys {

	// command keys - bundled commands
	/** input request from the browser to LanvaRen */
	public static final String CACHE_INPUT = "Cache-Input";

	/** includes page request from the browser to LanvaRen */
	public static final String CACHE_INCLUDE = "Cache-Include";

	/** proactive warming-client origin fetch */
	public static final String WARM_REQUEST = "Warm-Request";

	// command keys - cache events
	/** cache hit - page returned from cache */
	public static final String CACHE_HIT = "Cache-Hit";

	/** cache miss - page returned directly from origin */
	public static final String CACHE_MISS = "Cache-Miss";

	/** page returned directly from origin, but not cacheable at present (bypass cache) */
	public static final String CACHE_BYPASS = "Cache-Bypass";

	// thread-pool keys
	/** origin page fetch pool */
	public static final String ORIGIN_POOL = "OriginPool";

	/**
	 * legacy-name fallbacks for command keys.
	 * <p>
	 * legacy support is bounded to exactly these values:
	 * <ul>
	 * <li>{@code Cache-Input}/{@code Cache-Include} - the {@code *-Request} names
	 * <li>{@code Input-Request}/{@code Include-Request} - the plural {@code *-Requests} names
	 * <li>{@code Cache-Hit}/{@code Cache-Miss}/{@code Cache-Bypass} - {@code Cache-Hits},
	 *     {@code Cache-Origin-http} and {@code Origin-Hits}
	 * </ul>
	 */
	public static final Map<String, String> LEGACY_COMMAND_KEYS;
	static {
		// insertion order is kept, so iterating the map lists current names before the older names
		// they chain to.
		Map<String, String> m = new LinkedHashMap<>();
		m.put(CACHE_INPUT, "Input-Request");
		m.put(CACHE_INCLUDE, "Include-Request");
		// the value of the Cache-Input entry is itself a key here, so the entries form a chain of
		// names such as Cache-Input, then Input-Request, then Input-Requests.
		m.put("Input-Request", "Input-Requests");
		m.put("Include-Request", "Include-Requests");
		m.put(CACHE_HIT, "Cache-Hits");
		m.put(CACHE_MISS, "Cache-Origin-http");
		m.put(CACHE_BYPASS, "Origin-Hits");
		// only the read-only wrapper escapes the block, so any put or remove on the published map
		// throws UnsupportedOperationException.
		LEGACY_COMMAND_KEYS = Collections.unmodifiableMap(m);
	}

	/**
	 * legacy-name fallbacks for thread-pool keys, same scheme as {@link #LEGACY_COMMAND_KEYS}.
	 * <ul>
	 * <li>{@code OriginPool} - legacy name {@code OriginHitsPool}
	 * </ul>
	 */
	public static final Map<String, String> LEGACY_THREAD_POOL_KEYS;
	static {
		Map<String, String> m = new LinkedHashMap<>();
		m.put(ORIGIN_POOL, "OriginHitsPool");
		LEGACY_THREAD_POOL_KEYS = Collections.unmodifiableMap(m);
	}

	/**
	 * the private constructor keeps the class from being instantiated.
	 */
	private FcCommandKeys() {
		// static constants only
	}
}
