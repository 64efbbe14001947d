/*
 * Turns core happenings into typed events and hands them to FcEventBus, stamping each with the
 * current time, the node id read from FCConfig and the site held in a shared static field. Every
 * public method first asks FcEventBus.wants whether its kind is wanted, so nothing is built or
 * read from the context when nobody listens. The request-bound events read their URI, client and
 * visitor fields from the RequestContext and drop any runtime failure. The operational ones, such
 * as circuit, config, plugin-state and invalidation events, let failures reach the caller. The
 * helpers at the end null-guard values and cut long strings to 512 characters.
 */
package org.lanvaren.plugin.host;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import org.lanvaren.FCConfig;
import org.lanvaren.core.RequestContext;
import org.lanvaren.plugin.event.CacheInvalidated;
import org.lanvaren.plugin.event.ChallengeIssued;
import org.lanvaren.plugin.event.ChallengeResult;
import org.lanvaren.plugin.event.CircuitStateChanged;
import org.lanvaren.plugin.event.ConfigReloaded;
import org.lanvaren.plugin.event.FallbackServed;
import org.lanvaren.plugin.event.GuardMatched;
import org.lanvaren.plugin.event.OriginError;
import org.lanvaren.plugin.event.PluginStateChanged;
import org.lanvaren.plugin.event.RateLimitExceeded;
import org.lanvaren.plugin.event.RequestCompleted;

/**
 * Builds the core's events and publishes them on the {@link FcEventBus}, each only when the bus wants its kind.
 *
 * <p>Events raised for a request swallow runtime failures, so that publishing never breaks the request itself.</p>
 */
public final class CoreEvents {

    /** The public domain put on every event. */
    private static volatile String site = null;

    private CoreEvents() {
    }

    /**
     * Written from outside, and volatile so later events on any thread see it; until it is set,
     * every event carries a null site.
     */
    static void setSite( final String publicDomain ) {
        site = publicDomain;
    }

    static String site() {
        return site;
    }

    /**
     * Read from configuration on every event rather than cached, so a changed front-cache.id shows
     * up in the next event.
     */
    static String node() {
        return FCConfig.getProperty( "front-cache.id" );
    }

    // ----------------------------------------------------------------------
    // RULES
    // ----------------------------------------------------------------------

    public static void guardMatched( final RequestContext context, final String rule, final String disposition, final int status ) {
        // A match without a delay is reported with a delay of zero milliseconds.
        guardMatched( context, rule, disposition, status, 0L );
    }

    public static void guardMatched( final RequestContext context, final String rule, final String disposition, final int status, final long delayMillis ) {
        // A null context is not guarded here: the NullPointerException from context.getRequestId()
        // is a RuntimeException, so the event is silently dropped.
        if ( !FcEventBus.wants( 1L ) ) return;
        try {
            FcEventBus.publish( new GuardMatched( System.currentTimeMillis(), node(), site, context.getRequestId(), rule, disposition, status,
                    uri( context ), context.getClientType(), context.getRateLimitKey(), context.getVisitorType(), delayMillis ) );
        } catch ( final RuntimeException exception ) {
            // deliberately empty
        }
    }

    public static void challengeIssued( final RequestContext context, final String rule, final String provider, final String plugin ) {
        if ( !FcEventBus.wants( 1024L ) ) return;
        try {
            // Only the challenge issue carries the URI and client type; the later challenge result
            // carries just the rate-limit key to tie it back.
            FcEventBus.publish( new ChallengeIssued( System.currentTimeMillis(), node(), site, context.getRequestId(), rule, provider,
                    plugin, uri( context ), context.getClientType(), context.getRateLimitKey(), context.getVisitorType() ) );
        } catch ( final RuntimeException exception ) {
            // deliberately empty
        }
    }

    static void challengeResult( final RequestContext context, final String provider, final String plugin, final String outcome ) {
        if ( !FcEventBus.wants( 2048L ) ) return;
        try {
            FcEventBus.publish( new ChallengeResult( System.currentTimeMillis(), node(), site, context.getRequestId(), provider,
                    plugin, outcome, context.getRateLimitKey() ) );
        } catch ( final RuntimeException exception ) {
            // deliberately empty
        }
    }

    public static void rateLimitExceeded( final RequestContext context, final String bucket, final String rule, final int limit, final long windowMillis,
            final String clientKey ) {
        if ( !FcEventBus.wants( 2L ) ) return;
        try {
            FcEventBus.publish( new RateLimitExceeded( System.currentTimeMillis(), node(), site, context.getRequestId(), bucket, rule,
                    limit, windowMillis, uri( context ), clientKey ) );
        } catch ( final RuntimeException exception ) {
            // deliberately empty
        }
    }

    // ----------------------------------------------------------------------
    // TOPOLOGY / OPERATIONS
    // ----------------------------------------------------------------------

    public static void circuitStateChanged( final String commandKey, final String from, final String to, final float failureRate ) {
        // Not wrapped in try, so a runtime failure from building or publishing reaches the caller,
        // as in configReloaded, pluginStateChanged and cacheInvalidated.
        if ( !FcEventBus.wants( 8L ) ) return;
        FcEventBus.publish( new CircuitStateChanged( System.currentTimeMillis(), node(), site, commandKey, from, to, failureRate ) );
    }

    public static void configReloaded( final String file, final boolean ok, final int entries, final List<String> reasons ) {
        if ( !FcEventBus.wants( 16L ) ) return;
        // A null reasons list becomes an empty immutable list, so the event never carries null
        // reasons.
        FcEventBus.publish( new ConfigReloaded( System.currentTimeMillis(), node(), site, file, ok, entries, null == reasons ? List.of() : reasons ) );
    }

    static void pluginStateChanged( final String plugin, final String state, final String reason ) {
        if ( !FcEventBus.wants( 32L ) ) return;
        FcEventBus.publish( new PluginStateChanged( System.currentTimeMillis(), node(), site, plugin, state, reason ) );
    }

    public static void originError( final RequestContext context, final String command, final String failure, final int status, final String uri,
            final Throwable cause, final long latencyMillis ) {
        if ( !FcEventBus.wants( 128L ) ) return;
        try {
            // Unlike the request events, the context may be null here, since requestId() returns
            // null for it; the URI comes from the caller and is cut to 512 characters.
            FcEventBus.publish( new OriginError( System.currentTimeMillis(), node(), site, requestId( context ), command, failure, status,
                    truncate( uri ), className( cause ), latencyMillis ) );
        } catch ( final RuntimeException exception ) {
            // deliberately empty
        }
    }

    public static void fallbackServed( final RequestContext context, final String command, final String failure, final String uri, final Throwable cause ) {
        if ( !FcEventBus.wants( 64L ) ) return;
        try {
            FcEventBus.publish( new FallbackServed( System.currentTimeMillis(), node(), site, requestId( context ), command, failure,
                    truncate( uri ), className( cause ) ) );
        } catch ( final RuntimeException exception ) {
            // deliberately empty
        }
    }

    public static void cacheInvalidated( final String scope, final String filter ) {
        if ( !FcEventBus.wants( 256L ) ) return;
        FcEventBus.publish( new CacheInvalidated( System.currentTimeMillis(), node(), site, scope, filter ) );
    }

    // ----------------------------------------------------------------------
    // REQUESTS
    // ----------------------------------------------------------------------

    public static void requestCompleted( final RequestContext context, final boolean cacheable, final String cache, final long runtimeMillis,
            final long lengthBytes ) {
        if ( !FcEventBus.wants( 512L ) ) return;
        try {
            // Only top-level requests are counted.
            if ( !"toplevel".equals( context.getRequestType() ) ) return;

            // Sampled at the source.
            final double draw = ThreadLocalRandom.current().nextDouble();
            // A draw in [0, 1) is kept only below the sample rate: with requestSample() at 0.25, a
            // draw of 0.1 is published and 0.3 is not. A rate of 1.0 keeps every request. The draw
            // is passed on with the event.
            if ( draw >= FcEventBus.requestSample() ) return;

            // A request counts as an error exactly when a fallback was served; only then is the
            // fallback reason attached, otherwise it is null.
            final boolean error = context.isFallbackUsed();
            // The HTTP method is null when the context holds no servlet request.
            final String method = null == context.getRequest() ? null : context.getRequest().getMethod();
            FcEventBus.publish( new RequestCompleted( System.currentTimeMillis(), node(), site, context.getRequestId(), method, uri( context ),
                    error ? "error" : "success", cacheable, cache, runtimeMillis, lengthBytes, context.getRateLimitKey(),
                    context.getClientType(), context.getClientTypeRule(), truncate( context.getUserAgent() ),
                    error ? context.getFallbackReason() : null, context.getVisitorType() ), draw );
        } catch ( final RuntimeException exception ) {
            // deliberately empty
        }
    }

    // ----------------------------------------------------------------------
    // helpers
    // ----------------------------------------------------------------------

    /** The enum constant name, lower-kebab-case - {@code FLOOD_LIMIT} becomes {@code flood-limit}. */
    public static String failureName( final Enum<?> failure ) {
        // Returns null for a null constant.
        return null == failure ? null : failure.name().toLowerCase( Locale.ROOT ).replace( '_', '-' );
    }

    private static String requestId( final RequestContext context ) {
        return null == context ? null : context.getRequestId();
    }

    private static String className( final Throwable cause ) {
        return null == cause ? null : cause.getClass().getName();
    }

    private static String truncate( final String value ) {
        if ( null == value ) return null;
        // A 600-character value keeps its first 512 characters; null stays null.
        return value.length() > 512 ? value.substring( 0, 512 ) : value;
    }

    public static String uri( final RequestContext context ) {
        // Missing host, path or query becomes an empty string, and the three are joined as they
        // stand before the result is cut to 512 characters.
        final String uri = Objects.toString( context.getLanvaRenHost(), "" )
                + Objects.toString( context.getRequestURI(), "" )
                + Objects.toString( context.getRequestQueryString(), "" );
        return uri.length() > 512 ? uri.substring( 0, 512 ) : uri;
    }
}
