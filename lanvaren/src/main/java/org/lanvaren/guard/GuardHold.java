package org.lanvaren.guard;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.AsyncEvent;
import jakarta.servlet.AsyncListener;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.LongConsumer;

import org.lanvaren.FCConfig;
import org.lanvaren.core.RequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds requests for <code>delay:</code> guard rules: instead of answering at once, the servlet
 * request is suspended (<code>AsyncContext</code>), the container thread returns to the pool, and
 * a scheduled task releases the request once the hold has passed (or the caller disconnects).
 * <p>
 * Bounded: at most {@code max-held} (default 2000) requests parked node-wide and
 * {@code max-held-per-client} (default 8) per client - beyond either, the request is not held.
 * Values that are not positive whole numbers fall back to the defaults.
 * <p>
 * On by default ({@code front-cache.guard-rules.delay.enabled=false} turns it off); when off or
 * impossible, {@code delay:} degrades to an immediate answer.
 */
public final class GuardHold {

    public static final String MAX_HELD_PROPERTY = "front-cache.guard-rules.delay.max-held";
    public static final String MAX_HELD_PER_CLIENT_PROPERTY = "front-cache.guard-rules.delay.max-held-per-client";
    public static final String ENABLED_PROPERTY = "front-cache.guard-rules.delay.enabled";

    public static final int DEFAULT_MAX_HELD = 2000;
    public static final int DEFAULT_MAX_HELD_PER_CLIENT = 8;

    /**
     * Request attribute a serving hold stamps on the held request, naming its {@code RequestContext};
     * {@link #released} reads and removes it when the request comes back.
     */
    public static final String RELEASED_ATTRIBUTE = "org.lanvaren.guard.released";

    /** Safety net past the hold itself: added to the hold for the container's async timeout. */
    static final long CONTAINER_BACKSTOP_MILLIS = 5000L;

    /** Why a request was not held. */
    public enum Skip {
        NODE_FULL("node-full"), CLIENT_FULL("client-full"), NO_ASYNC("no-async"), DISCONNECTED("disconnected");

        private final String reason;

        Skip(String reason) {
            this.reason = reason;
        }

        public String reason() {
            return reason;
        }
    }

    /**
     * The outcome of asking to park a request for a {@code delay:} hold.
     * <ul>
     *     <li>{@link #NOT_HELD} - holds are off, the duration is 0, or the container cannot hold a
     *     request: the caller answers at once.</li>
     *     <li>{@link #FULL} - the hold bounds are reached and the request is not held.</li>
     *     <li>{@link #PARKED} - the request is held; the caller must bail out, the release owns the
     *     answer.</li>
     * </ul>
     */
    public enum Parking {
        PARKED, FULL, NOT_HELD
    }

    private static final Logger logger = LoggerFactory.getLogger(GuardHold.class);

    private static volatile GuardHold instance;

    private final boolean enabled;
    private final int maxHeld;
    private final int maxHeldPerClient;
    private final Timer timer;

    private final AtomicInteger held = new AtomicInteger();
    private final ConcurrentHashMap<String, Integer> heldPerClient = new ConcurrentHashMap<>();
    private final Set<Held> parked = ConcurrentHashMap.newKeySet();

    private final ConcurrentHashMap<String, LongAdder> heldMillis = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, LongAdder> skipped = new ConcurrentHashMap<>();
    private final Set<String> warnedNoAsync = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Set (once) when a released serving hold completed without its request having come back
     * through Lanvaren - see {@link Held#onComplete}. From then on every serving hold serves its
     * request at once.
     */
    private volatile boolean dispatchUnreached;

    /** Package-private: the unit tests build a GuardHold without touching global configuration. */
    GuardHold(boolean enabled, int maxHeld, int maxHeldPerClient, Timer timer) {
        this.enabled = enabled;
        this.maxHeld = maxHeld;
        this.maxHeldPerClient = maxHeldPerClient;
        this.timer = timer;
    }

    public static GuardHold getInstance() {
        GuardHold built = instance;
        if (null != built) {
            return built;
        }
        return build();
    }

    private static synchronized GuardHold build() {
        if (null == instance) {
            instance = new GuardHold(
                    Boolean.parseBoolean(FCConfig.getProperty(ENABLED_PROPERTY, "true")),
                    positive(MAX_HELD_PROPERTY, DEFAULT_MAX_HELD),
                    positive(MAX_HELD_PER_CLIENT_PROPERTY, DEFAULT_MAX_HELD_PER_CLIENT),
                    new ExecutorTimer());
            if (!instance.enabled) {
                logger.info("Guard holds are off (" + ENABLED_PROPERTY + "=false): every delay: answers at once");
            }
        }
        return instance;
    }

    /** The instance, if one was built (does NOT build one). */
    public static GuardHold existingInstance() {
        return instance;
    }

    /** Releases every parked request and forgets the instance. */
    public static void shutdown() {
        GuardHold stopping;
        synchronized (GuardHold.class) {
            stopping = instance;
            instance = null;
        }
        if (null != stopping) {
            stopping.releaseAll();
        }
    }

    private static int positive(String property, int defaultValue) {
        String value = FCConfig.getProperty(property);
        if (null == value || 0 == value.trim().length()) {
            return defaultValue;
        }
        try {
            int parsed = Integer.parseInt(value.trim());
            if (0 < parsed) {
                return parsed;
            }
        } catch (NumberFormatException ignored) {
        }
        logger.warn(property + "=" + value + " is not a positive whole number - using " + defaultValue);
        return defaultValue;
    }

    /**
     * Parks the request; answers as {@code answer.accept(heldMillis)} after {@code holdMillis}.
     *
     * @return true when the request is parked - the caller must bail out without answering
     */
    public boolean park(RequestContext context, String rule, long holdMillis, LongConsumer answer) {
        return Parking.PARKED == hold(context, rule, holdMillis, answer, false);
    }

    /**
     * As {@link #holdThenServe}, reduced to whether the request was parked.
     *
     * @return true when the request is parked - the caller must bail out without answering
     */
    public boolean parkThenServe(RequestContext context, String rule, long holdMillis, LongConsumer released) {
        return Parking.PARKED == holdThenServe(context, rule, holdMillis, released);
    }

    /**
     * Parks the request and, after {@code holdMillis}, calls {@code released} and dispatches the
     * SAME request back through the container, stamped with {@link #RELEASED_ATTRIBUTE}.
     *
     * @return the parking outcome - see {@link Parking}
     */
    public Parking holdThenServe(RequestContext context, String rule, long holdMillis, LongConsumer released) {
        return hold(context, rule, holdMillis, released, true);
    }

    /**
     * The {@code RequestContext} a serving hold stamped on the request, or {@code null} when there
     * is none. Consuming the attribute makes it one-shot.
     */
    public static RequestContext released(ServletRequest request) {
        if (!(request.getAttribute(RELEASED_ATTRIBUTE) instanceof RequestContext context)) {
            return null;
        }
        request.removeAttribute(RELEASED_ATTRIBUTE);
        return context;
    }

    private Parking hold(RequestContext context, String rule, long holdMillis, LongConsumer then, boolean serve) {
        if (!enabled || 0L >= holdMillis) {
            return Parking.NOT_HELD;
        }
        HttpServletRequest request = context.getRequest();
        if (null == request) {
            // No servlet request to suspend - answer at once.
            return Parking.NOT_HELD;
        }
        if (!request.isAsyncSupported()) {
            skip(rule, Skip.NO_ASYNC);
            if (warnedNoAsync.add(rule)) {
                logger.warn("Guard rule '" + rule + "' holds " + (serve ? "requests" : "its answer")
                        + ", but this container cannot hold a request without a thread - it is "
                        + (serve ? "served" : "answered") + " at once. Declare LanvaRenServlet or"
                        + " LanvaRenFilter, and every filter in front of it, <async-supported>true"
                        + "</async-supported> in web.xml");
            }
            return Parking.NOT_HELD;
        }
        // Released requests were seen not to come back through Lanvaren - serve at once.
        if (serve && dispatchUnreached) {
            skip(rule, Skip.NO_ASYNC);
            return Parking.NOT_HELD;
        }
        String client = context.getRateLimitKey();
        if (null == client) {
            client = "-";
        }
        Skip full = acquire(client);
        if (null != full) {
            skip(rule, full);
            return Parking.FULL;
        }
        final AsyncContext async;
        try {
            async = request.startAsync();
            async.setTimeout(holdMillis + CONTAINER_BACKSTOP_MILLIS);
        } catch (RuntimeException e) {
            releaseSlots(client);
            skip(rule, Skip.NO_ASYNC);
            logger.debug("Guard rule '" + rule + "': could not hold the request - answering at once: " + e);
            return Parking.NOT_HELD;
        }
        if (serve) {
            request.setAttribute(RELEASED_ATTRIBUTE, context);
        }
        Held parkedRequest = new Held(async, client, rule, then, serve);
        parked.add(parkedRequest);
        // The listener is installed before the timer, so an early release already finds it.
        async.addListener(parkedRequest);
        parkedRequest.cancel = timer.schedule(parkedRequest::release, holdMillis);
        return Parking.PARKED;
    }

    private Skip acquire(String client) {
        if (maxHeld < held.incrementAndGet()) {
            held.decrementAndGet();
            return Skip.NODE_FULL;
        }
        boolean[] over = {false};
        heldPerClient.compute(client, (key, count) -> {
            int now = (null == count) ? 0 : count;
            if (maxHeldPerClient <= now) {
                over[0] = true;
                return count;
            }
            return now + 1;
        });
        if (over[0]) {
            held.decrementAndGet();
            return Skip.CLIENT_FULL;
        }
        return null;
    }

    private void releaseSlots(String client) {
        heldPerClient.computeIfPresent(client, (key, count) -> (1 >= count) ? null : count - 1);
        held.decrementAndGet();
    }

    private void skip(String rule, Skip reason) {
        skipped.computeIfAbsent(rule + '\u0000' + reason.reason(), k -> new LongAdder()).increment();
    }

    void releaseAll() {
        for (Held parkedRequest : parked) {
            parkedRequest.releaseStopping();
        }
        timer.shutdown();
    }

    boolean isDispatchUnreached() {
        return dispatchUnreached;
    }

    public int getHeld() {
        return held.get();
    }

    int getHeld(String client) {
        Integer count = heldPerClient.get(client);
        return (null == count) ? 0 : count;
    }

    public double getHeldSeconds(String rule) {
        LongAdder millis = heldMillis.get(rule);
        return (null == millis) ? 0d : millis.sum() / 1000d;
    }

    public long getSkipped(String rule, Skip reason) {
        LongAdder count = skipped.get(rule + '\u0000' + reason.reason());
        return (null == count) ? 0L : count.sum();
    }

    /** One parked request; every teardown path works through {@code done}. */
    private final class Held implements AsyncListener {

        private final AsyncContext async;
        private final String client;
        private final String rule;
        private final LongConsumer answer;
        private final boolean serve;
        private final long parkedAt = System.nanoTime();
        private final AtomicBoolean done = new AtomicBoolean();

        /**
         * Set just before {@code async.dispatch()} is called, so {@code onComplete} can tell a
         * dispatched release even when it runs before {@code dispatch()} has returned.
         */
        private volatile boolean dispatched;

        volatile Runnable cancel;

        Held(AsyncContext async, String client, String rule, LongConsumer answer, boolean serve) {
            this.async = async;
            this.client = client;
            this.rule = rule;
            this.answer = answer;
            this.serve = serve;
        }

        /** Our scheduler's thread. */
        void release() {
            if (!end()) {
                return;
            }
            if (serve) {
                dispatch();
            } else {
                try {
                    // moves the answer onto a container thread - never ours
                    async.start(this::answer);
                } catch (RuntimeException e) {
                    answer();
                }
            }
        }

        /** Releases the request while stopping; a serving hold is answered with 503 instead. */
        void releaseStopping() {
            if (!serve) {
                release();
                return;
            }
            // 503 with a Retry-After: the client asks again.
            if (end()) {
                unavailable();
            }
        }

        /** Hands the SAME request back through the container. */
        private void dispatch() {
            try {
                answer.accept(heldMillis());
            } catch (RuntimeException e) {
                logger.debug("Guard rule '" + rule + "': error releasing a held request: " + e);
            }
            try {
                dispatched = true;
                async.dispatch();
            } catch (RuntimeException e) {
                dispatched = false;
                unavailable();
            }
        }

        private void unavailable() {
            try {
                try {
                    ServletResponse response = async.getResponse();
                    if (response instanceof HttpServletResponse httpResponse && !response.isCommitted()) {
                        httpResponse.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                        httpResponse.setHeader("Retry-After", "1");
                        httpResponse.setHeader("Cache-Control", "no-store");
                    }
                } catch (RuntimeException ignored) {
                } finally {
                    async.complete();
                }
            } catch (RuntimeException ignored) {
            }
        }

        /** Runs the answer and completes the response. */
        private void answer() {
            try {
                answer.accept(heldMillis());
            } catch (RuntimeException e) {
                logger.debug("Guard rule '" + rule + "': error answering a held request: " + e);
            } finally {
                try {
                    async.complete();
                } catch (RuntimeException ignored) {
                }
            }
        }

        /** The single end-of-life: accounting, slots, timer. False when another path ended it first. */
        private boolean end() {
            if (!done.compareAndSet(false, true)) {
                return false;
            }
            parked.remove(this);
            releaseSlots(client);
            heldMillis.computeIfAbsent(rule, key -> new LongAdder()).add(heldMillis());
            Runnable c = cancel;
            if (null != c) {
                c.run();
            }
            return true;
        }

        private long heldMillis() {
            return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - parkedAt);
        }

        public void onTimeout(AsyncEvent event) {
            if (!end()) {
                return;
            }
            if (serve) {
                dispatch();
            } else {
                answer();
            }
        }

        public void onError(AsyncEvent event) {
            if (!end()) {
                return;
            }
            skip(rule, Skip.DISCONNECTED);
            if (serve) {
                // A caller that went away has no answer to read.
                try {
                    async.complete();
                } catch (RuntimeException ignored) {
                }
            } else {
                answer();
            }
        }

        public void onStartAsync(AsyncEvent event) {
        }

        public void onComplete(AsyncEvent event) {
            end();
            // A dispatched release that still carries the attribute never came back through
            // Lanvaren: from now on serving holds serve at once.
            if (serve && dispatched && unclaimed(event)) {
                if (!dispatchUnreached) {
                    logger.warn("Guard rule '" + rule + "' held a request, and its release did not"
                            + " come back through Lanvaren - map LanvaRenFilter with"
                            + " <dispatcher>REQUEST</dispatcher> and <dispatcher>ASYNC</dispatcher> in"
                            + " web.xml. Until the node restarts, every delay: rule that serves the"
                            + " request serves it at once");
                }
                dispatchUnreached = true;
            }
        }

        /**
         * True when the completed request still carries {@link #RELEASED_ATTRIBUTE}; guarded, so a
         * throwing request class cannot escape the listener.
         */
        private boolean unclaimed(AsyncEvent event) {
            try {
                ServletRequest request = (null != event.getSuppliedRequest())
                        ? event.getSuppliedRequest() : async.getRequest();
                return null != request.getAttribute(RELEASED_ATTRIBUTE);
            } catch (RuntimeException e) {
                return false;
            }
        }
    }

    /** Injected so the tests can drive releases themselves. */
    interface Timer {

        /** @return cancels the scheduled task */
        Runnable schedule(Runnable task, long delayMillis);

        void shutdown();
    }

    private static final class ExecutorTimer implements Timer {

        private ScheduledThreadPoolExecutor executor;

        @Override
        public synchronized Runnable schedule(Runnable task, long delayMillis) {
            if (null == executor) {
                executor = new ScheduledThreadPoolExecutor(1, r -> {
                    Thread thread = new Thread(r, "fc-guard-hold");
                    thread.setDaemon(true);
                    return thread;
                });
                // Cancelled releases leave the queue at once instead of waiting out their delay.
                executor.setRemoveOnCancelPolicy(true);
            }
            ScheduledFuture<?> future = executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
            return () -> future.cancel(false);
        }

        @Override
        public synchronized void shutdown() {
            if (null != executor) {
                executor.shutdownNow();
            }
            executor = null;
        }
    }
}
