/*
 * Holds one slice of cached keys and a flag for whether more follow. A caller resumes from
 * nextAfter, the last key of the page. The file also declares an IOException subtype that signals
 * paging is not supported.
 */
package org.lanvaren.client;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * One page of cached keys: the {@link #getKeys() keys} of one slice and whether more follow.
 *
 */
public final class CachedKeysPage {

	public static final class PagingNotSupportedException extends IOException {
		private static final long serialVersionUID = 1L;
		public PagingNotSupportedException(String msg) { super(msg); }
	}

	private final List<String> keys;
	private final boolean more;

	public CachedKeysPage(List<String> keys, boolean more) {
		// The unmodifiable wrapper stops callers from changing the page, but it is a view, so
		// later changes to the passed list still show through.
		this.keys = Collections.unmodifiableList(keys);
		this.more = more;
	}

	/** The keys of this page, unmodifiable. */
	public List<String> getKeys() {
		return keys;
	}

	/** Whether more keys follow this page. */
	public boolean isMore() {
		return more;
	}

	/** The last key of this page, the starting point of the next one, {@code null} on an empty page. */
	public String nextAfter() {
		return keys.isEmpty() ? null : keys.get(keys.size() - 1);
	}

}
