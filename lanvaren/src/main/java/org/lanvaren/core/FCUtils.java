/*
 * Small request helpers the node shares. hasMalformedQueryParams tells whether a query string
 * carries a '%' escape that is not followed by two hex digits, in a parameter name or value.
 */
package org.lanvaren.core;

/**
 * Shared helpers.
 */
public final class FCUtils {

	private FCUtils() {
	}

	/**
	 * @param query the query string, a leading {@code ?} allowed.
	 *
	 * @return whether a parameter name or value holds a {@code %} not followed by two hex digits;
	 * false for null or empty.
	 */
	public static boolean hasMalformedQueryParams(String query) {
		if (null==query) return false;
		for (int i=0; i<query.length(); i++) {
			if ('%'!=query.charAt(i)) continue;
			if (i+2>=query.length() || !isHex(query.charAt(i+1)) || !isHex(query.charAt(i+2))) return true;
		}
		return false;
	}

	private static boolean isHex(char c) {
		return ('0'<=c && c<='9') || ('a'<=c && c<='f') || ('A'<=c && c<='F');
	}
}
