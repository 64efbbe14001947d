/*
 * Hands out turns, one client at a time, at a fixed interval per bucket. Each client's next turn
 * lives in a fixed array of slots picked by its key hash; a request's wait is how far its turn
 * lies ahead (less the tolerance). A client landing on a slot whose other client still has a turn
 * ahead takes it over, and the takeovers are counted. Each slot is guarded by its own lock.
 */
package org.lanvaren.guard.ratelimit;

import java.util.concurrent.atomic.LongAdder;

/**
 * The turns of one pace bucket at one interval.
 */
public class PaceSchedule {

	/** The number of slots - a power of two, so a mask picks one. */
	private static final int SLOTS = 4096;

	/** Where {@link #nowMicros()} counts from, so its values start near 0 and grow. */
	private static final long ORIGIN_NANOS = System.nanoTime();

	private final String bucket;
	private final long intervalMicros;
	private final Slot[] slots = new Slot[SLOTS];
	private final LongAdder takeovers = new LongAdder();

	/**
	 * @param bucket the bucket whose turns this schedule hands out.
	 * @param intervalMicros the time between two turns of one client.
	 */
	public PaceSchedule(String bucket, long intervalMicros) {
		this.bucket = bucket;
		this.intervalMicros = intervalMicros;
		for (int i=0; i<SLOTS; i++) slots[i] = new Slot();
	}

	/** @return a monotonic clock in microseconds - the clock {@link #take} expects. */
	public static long nowMicros() {
		return (System.nanoTime()-ORIGIN_NANOS)/1000L;
	}

	/**
	 * Takes the key's next turn.
	 *
	 * @return how long the request must wait for its turn, less the tolerance, in microseconds; 0
	 * means it is not paced. A wait above maxWaitMicros is returned without taking the turn.
	 */
	public long take(long keyHash, long nowMicros, long toleranceMicros, long maxWaitMicros) {
		Slot slot = slots[(int)(keyHash ^ (keyHash>>>32)) & (SLOTS-1)];
		synchronized (slot) {
			if (keyHash!=slot.keyHash) {
				// Another key's slot: taken over, and counted when that key still had a turn ahead
				if (nowMicros<slot.nextTurn) takeovers.increment();
				slot.keyHash = keyHash;
				slot.nextTurn = nowMicros;
			}
			long start = Math.max(slot.nextTurn, nowMicros);
			long wait = Math.max(0L, start-toleranceMicros-nowMicros);
			// Refused: the turn stays free for whoever comes next
			if (wait>maxWaitMicros) return wait;
			slot.nextTurn = start+intervalMicros;
			return wait;
		}
	}

	/** @return how often a key took over a slot whose other key still had a turn ahead. */
	public long getTakeovers() {
		return takeovers.sum();
	}

	public String getBucket() {
		return bucket;
	}

	/** One key's next turn; read and written only under its own lock. */
	private static final class Slot {
		long keyHash;
		long nextTurn;
	}
}
