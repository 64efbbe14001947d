/*
 * Checks the signed pass cookies a client earns by answering a challenge. A pass reads
 * EXPIRY.SIGNATURE: EXPIRY in epoch seconds, SIGNATURE the unpadded base64url HMAC-SHA256 of
 * "cookieName.EXPIRY" under front-cache.visitor.cookie-secret. Without that secret no pass can be
 * signed, so none is held.
 */
package org.lanvaren.core;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.lanvaren.FCConfig;

/**
 * The node's signed evidence cookies.
 */
public final class EvidenceCookies {

	/** The secret passes are signed with. */
	private static final String SECRET_PROPERTY = "front-cache.visitor.cookie-secret";

	private EvidenceCookies() {
	}

	/** @return whether a secret is set, so passes can be signed and checked. */
	public static boolean isConfigured() {
		String secret = FCConfig.getProperty(SECRET_PROPERTY);
		return null!=secret && 0<secret.trim().length();
	}

	/** @return whether the request carries the cookie with a valid, unexpired pass. */
	public static boolean holds(RequestContext ctx, String cookieName) {
		if (!isConfigured()) return false;
		HttpServletRequest request = ctx.getRequest();
		Cookie[] cookies = (null!=request) ? request.getCookies() : null;
		if (null==cookies) return false;
		for (Cookie cookie : cookies) {
			if (cookieName.equals(cookie.getName()) && isValid(cookieName, cookie.getValue())) return true;
		}
		return false;
	}

	private static boolean isValid(String cookieName, String value) {
		int dot = (null!=value) ? value.indexOf('.') : -1;
		if (0>=dot) return false;
		String expiry = value.substring(0, dot);
		try {
			if (Long.parseLong(expiry)<=System.currentTimeMillis()/1000L) return false;
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(FCConfig.getProperty(SECRET_PROPERTY).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			String expected = Base64.getUrlEncoder().withoutPadding()
					.encodeToString(mac.doFinal((cookieName+"."+expiry).getBytes(StandardCharsets.UTF_8)));
			return MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
					value.substring(dot+1).getBytes(StandardCharsets.US_ASCII));
		}
		catch (Exception e) {
			// not a number, or no HMAC here - no pass
			return false;
		}
	}
}
