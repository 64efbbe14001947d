/*
 * CachedKeysPage: where the next page starts.
 */
package org.lanvaren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class CachedKeysPageTest {

	@Test
	void nextAfter() {
		// The page built with its flag set gives its last key, k3, as the start of the next page;
		// the empty page with the flag clear gives null.
		assertEquals("k3", new CachedKeysPage(List.of("k1", "k2", "k3"), true).nextAfter());
		assertNull(new CachedKeysPage(List.of(), false).nextAfter());
	}
}
