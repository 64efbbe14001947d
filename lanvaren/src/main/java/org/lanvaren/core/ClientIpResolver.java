/*
 * Decides which address a request counts for. Without trusted proxies that is the socket peer.
 * When the peer is a trusted proxy, X-Forwarded-For is read from the right: the first entry that
 * is not itself a trusted proxy is the client. The proxy list is read from
 * front-cache.client-ip.trusted-proxies and read again by reload().
 */
package org.lanvaren.core;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.lanvaren.FCConfig;

/**
 * Resolves the client address of a request.
 */
public final class ClientIpResolver {

	/** Comma-separated addresses of the proxies in front of this node. */
	private static final String TRUSTED_PROXIES_PROPERTY = "front-cache.client-ip.trusted-proxies";

	private static volatile ClientIpResolver instance = new ClientIpResolver(readTrustedProxies());

	private final Set<String> trustedProxies;

	private ClientIpResolver(Set<String> trustedProxies) {
		this.trustedProxies = trustedProxies;
	}

	public static ClientIpResolver getInstance() {
		return instance;
	}

	/** Re-reads the trusted proxies. */
	public static void reload() {
		instance = new ClientIpResolver(readTrustedProxies());
	}

	private static Set<String> readTrustedProxies() {
		Set<String> proxies = new HashSet<String>();
		for (String proxy : FCConfig.getProperty(TRUSTED_PROXIES_PROPERTY, "").split(",")) {
			proxy = proxy.trim();
			if (0<proxy.length()) proxies.add(proxy);
		}
		return Collections.unmodifiableSet(proxies);
	}

	public boolean hasTrustedProxies() {
		return !trustedProxies.isEmpty();
	}

	/**
	 * @return the socket peer - unless the peer is a trusted proxy: then the right-most
	 * {@code X-Forwarded-For} entry that is not a trusted proxy.
	 */
	public String resolve(HttpServletRequest request) {
		String peer = request.getRemoteAddr();
		if (!trustedProxies.contains(peer)) return peer;
		String forwarded = request.getHeader("X-Forwarded-For");
		if (null==forwarded) return peer;
		String[] hops = forwarded.split(",");
		for (int i=hops.length-1; 0<=i; i--) {
			String hop = hops[i].trim();
			if (0<hop.length() && !trustedProxies.contains(hop)) return hop;
		}
		return peer;
	}
}
