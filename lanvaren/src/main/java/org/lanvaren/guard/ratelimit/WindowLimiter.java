/*
 * Counts each client's requests of one bucket in fixed windows. The counts live in a fixed array
 * of slots picked by the hash of bucket and client, so memory stays the same however many clients
 * come. A client landing on a slot another client holds takes it over and starts afresh; the
 * takeovers are counted, since a rising number means the array is too small. Each slot is guarded
 * by its own lock, so clients on different slots never wait for each other.
 */
package org.lanvaren.guard.ratelimit;

import java.util.concurrent.atomic.LongAdder;

/**
 * A fixed-window request counter for one bucket: {@link #hit(long, long)} says how many requests a
 * client made in its current window.
 */
public class WindowLimiter {

	/** The number of slots - a power of two, so a mask picks one. */
	private static final int SLOTS = 4096;

	/** FNV-1a 64-bit offset basis. */
	private static final long FNV_OFFSET = 0xcbf29ce484222325L;
	/** FNV-1a 64-bit prime. */
	private static final long FNV_PRIME = 0x100000001b3L;

	private final String bucket;
	private final long windowMillis;
	private final Slot[] slots = new Slot[SLOTS];
	private final LongAdder takeovers = new LongAdder();

	/**
	 * @param bucket the bucket whose requests are counted here.
	 * @param windowMillis the length of a window.
	 */
	public WindowLimiter(String bucket, long windowMillis) {
		this.bucket = bucket;
		this.windowMillis = windowMillis;
		for (int i=0; i<SLOTS; i++) slots[i] = new Slot();
	}

	/**
	 * @return a 64-bit FNV-1a hash over the bucket, a NUL separator and the client, so the same
	 * client counts apart in every bucket.
	 */
	public static long hash(String bucket, String client) {
		long h = fnv(FNV_OFFSET, bucket);
		// The separator keeps "ab"+"c" apart from "a"+"bc"
		h = fnv(h, "\0");
		return fnv(h, client);
	}

	/** Feeds each char of the text into the hash. */
	private static long fnv(long h, String text) {
		for (int i=0; i<text.length(); i++) {
			h = (h ^ text.charAt(i)) * FNV_PRIME;
		}
		return h;
	}

	/**
	 * Counts one request of the key.
	 *
	 * @return the key's requests in its current window, this one included; a window starts with
	 * the first request after the previous one has passed.
	 */
	public int hit(long keyHash, long nowMillis) {
		Slot slot = slots[(int)(keyHash ^ (keyHash>>>32)) & (SLOTS-1)];
		synchronized (slot) {
			// An empty slot has a count of 0 and so no open window
			boolean open = 0<slot.count && nowMillis-slot.windowStart<windowMillis;
			if (keyHash!=slot.keyHash) {
				// Another key's slot: it is taken over, and counted when that key's window was
				// still open
				if (open) takeovers.increment();
				slot.keyHash = keyHash;
				open = false;
			}
			if (!open) {
				slot.windowStart = nowMillis;
				slot.count = 0;
			}
			// Saturates instead of wrapping round to a negative count
			if (Integer.MAX_VALUE>slot.count) slot.count++;
			return slot.count;
		}
	}

	/** @return how often a key took over a slot another key's open window held. */
	public long getTakeovers() {
		return takeovers.sum();
	}

	public String getBucket() {
		return bucket;
	}

	/** The window length - the registry replaces a limiter whose window no longer fits. */
	long getWindowMillis() {
		return windowMillis;
	}

	/** One key's window; read and written only under its own lock. */
	private static final class Slot {
		long keyHash;
		long windowStart;
		int count;
	}
}
