/*
 * Tests GuardHold through its injectable timer: the requests it does not hold, the node and
 * per-client bounds, and the release that answers a parked request or dispatches a served one.
 */
package org.lanvaren.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.lanvaren.core.RequestContext;
import org.lanvaren.guard.GuardHold.Parking;
import org.lanvaren.guard.GuardHold.Skip;

class GuardHoldTest {

	/** The releases scheduled, run by the test. */
	private final List<Runnable> tasks = new ArrayList<Runnable>();

	/**
	 * The fake timer only records each release and hands back a cancel that does nothing, so no
	 * release runs until the test calls run on a recorded task, in the order it was scheduled.
	 */
	private final GuardHold.Timer timer = new GuardHold.Timer() {
		@Override
		public Runnable schedule(Runnable task, long delayMillis) {
			tasks.add(task);
			return () -> { };
		}

		@Override
		public void shutdown() {
		}
	};

	/** The calls made on every fake AsyncContext, in order. */
	private final List<String> asyncCalls = new ArrayList<String>();

	/**
	 * Both objects are dynamic proxies. The AsyncContext logs every call by name into asyncCalls
	 * and runs the Runnable given to start on the calling thread, so a release completes before
	 * run returns. A plain map backs the request attributes, so a context stamped on the request
	 * can be read and removed again. With startFails set, startAsync throws IllegalStateException.
	 */
	private HttpServletRequest request(boolean asyncSupported, boolean startFails) {
		ClassLoader loader = getClass().getClassLoader();
		AsyncContext async = (AsyncContext)Proxy.newProxyInstance(loader, new Class<?>[] { AsyncContext.class }, (p, m, a) -> {
			asyncCalls.add(m.getName());
			if ("start".equals(m.getName())) ((Runnable)a[0]).run();
			return null;
		});
		Map<Object,Object> attributes = new HashMap<Object,Object>();
		return (HttpServletRequest)Proxy.newProxyInstance(loader, new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
			switch (m.getName()) {
				case "isAsyncSupported": return asyncSupported;
				case "startAsync": if (startFails) throw new IllegalStateException("committed"); return async;
				case "setAttribute": return attributes.put(a[0], a[1]);
				case "getAttribute": return attributes.get(a[0]);
				case "removeAttribute": return attributes.remove(a[0]);
				default: return null;
			}
		});
	}

	/**
	 * Only the request, the toplevel type and the client key are set, the last being the key
	 * GuardHold counts per client.
	 */
	private static RequestContext ctx(HttpServletRequest request, String client) {
		RequestContext ctx = new RequestContext();
		ctx.setRequest(request);
		ctx.setRequestType("toplevel");
		ctx.setRateLimitKey(client);
		return ctx;
	}

	@Test
	void requestsItCannotHoldAreAnsweredAtOnce() {
		// A disabled hold returns NOT_HELD even with async support and a nonzero delay.
		GuardHold off = new GuardHold(false, 10, 10, timer);
		assertEquals(Parking.NOT_HELD, off.holdThenServe(ctx(request(true, false), "a"), "r", 100, m -> { }));

		GuardHold hold = new GuardHold(true, 10, 10, timer);
		// A zero delay, a null request and a request without async support all refuse to park, but
		// only the last is counted as NO_ASYNC, which is why the count reads 1.
		assertFalse(hold.park(ctx(request(true, false), "a"), "r", 0, m -> { }));
		assertFalse(hold.park(ctx(null, "a"), "r", 100, m -> { }));
		assertFalse(hold.park(ctx(request(false, false), "a"), "r", 100, m -> { }));
		assertEquals(1, hold.getSkipped("r", Skip.NO_ASYNC));
		// a failed startAsync gives its slots back
		assertEquals(Parking.NOT_HELD, hold.holdThenServe(ctx(request(true, true), "a"), "r", 100, m -> { }));
		assertEquals(2, hold.getSkipped("r", Skip.NO_ASYNC));
		assertEquals(0, hold.getHeld());
		assertEquals(0, hold.getHeld("a"));
		assertTrue(tasks.isEmpty());
	}

	@Test
	void boundsAndReleaseThroughTheTimer() {
		// With a node bound of 2 and a client bound of 1, client a's second request is refused as
		// CLIENT_FULL while one is held, and client c is refused as NODE_FULL once a and b hold
		// both node slots.
		GuardHold hold = new GuardHold(true, 2, 1, timer);
		long[] answered = { -1 };
		long[] served = { -1 };
		HttpServletRequest a = request(true, false);
		assertTrue(hold.park(ctx(a, "a"), "r", 100, m -> answered[0] = m));
		assertEquals(Parking.FULL, hold.holdThenServe(ctx(request(true, false), "a"), "r", 100, m -> { }));
		assertEquals(1, hold.getSkipped("r", Skip.CLIENT_FULL));
		HttpServletRequest b = request(true, false);
		RequestContext bCtx = ctx(b, "b");
		// b is held through holdThenServe, so its release dispatches it onward rather than
		// answering it in place.
		assertEquals(Parking.PARKED, hold.holdThenServe(bCtx, "r", 100, m -> served[0] = m));
		assertEquals(Parking.FULL, hold.holdThenServe(ctx(request(true, false), "c"), "r", 100, m -> { }));
		assertEquals(1, hold.getSkipped("r", Skip.NODE_FULL));
		assertEquals(2, hold.getHeld());
		// Only the two accepted requests scheduled a release: the refused ones scheduled nothing.
		assertEquals(2, tasks.size());

		// the parked answer runs on a container thread, then completes
		tasks.get(0).run();
		assertTrue(0<=answered[0]);
		assertEquals(1, hold.getHeld());
		// Holding a and then b each set a timeout and added a listener. Releasing a then called
		// start and complete, and nothing yet for b.
		assertEquals(List.of("setTimeout", "addListener", "setTimeout", "addListener", "start", "complete"), asyncCalls);
		// A parked request is answered where it was held, so no context is stamped on it for a
		// later pass.
		assertNull(GuardHold.released(a));

		// the served request is dispatched back, stamped with its context once
		tasks.get(1).run();
		assertTrue(0<=served[0]);
		assertEquals("dispatch", asyncCalls.get(asyncCalls.size()-1));
		assertEquals(0, hold.getHeld());
		// The first read of released returns the stamped context and removes it, so the second
		// read gives null.
		assertSame(bCtx, GuardHold.released(b));
		assertNull(GuardHold.released(b));
		// Releasing a gave back its client slot, so client a can park again even with a client
		// bound of 1.
		assertTrue(hold.park(ctx(request(true, false), "a"), "r", 100, m -> { }));
	}
}
