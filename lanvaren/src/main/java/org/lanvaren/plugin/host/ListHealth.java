/*
 * Tracks, per plugin and per list, the list writes that are failing, and turns lasting or refused
 * failures into a degraded plugin state. failed() records or updates a failure and decides, under
 * the class lock, whether to announce, re-log or stay quiet. written() clears one list and
 * restores the plugin once none of its lists is still degrading. Logging and events are emitted
 * after the lock is released, from values captured inside it. The clock is injectable, so the
 * timing thresholds can be driven by hand.
 */
package org.lanvaren.plugin.host;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Whether the lists a plugin maintains under {@code conf/lists/} are still being written.
 *
 * <p>A list that cannot be written makes its plugin degraded once the write was refused, or once it has kept failing for
 * {@link #DEGRADED_AFTER_MILLIS}. The degradation is logged once, logged again every {@link #RELOG_MILLIS} while it lasts, and
 * announced as a plugin state change; it ends when no list of the plugin is degrading any more.</p>
 *
 * <p>It is kept per plugin <em>and</em> per list.</p>
 */
final class ListHealth
{
    private static final Logger logger = LoggerFactory.getLogger( ListHealth.class );

    /** The state label of a degraded plugin. */
    static final String DEGRADED = "degraded";

    /** How long a list must keep failing before its plugin is degraded, unless the write was refused. */
    static final long DEGRADED_AFTER_MILLIS = TimeUnit.SECONDS.toMillis( 60 );

    /** How often a plugin that is still degraded is logged again. */
    static final long RELOG_MILLIS = TimeUnit.MINUTES.toMillis( 10 );

    /** A list whose writes are failing. */
    private static final class Failing
    {
        /** When the list first failed. */
        final long since;

        /** What is wrong, and since when. */
        String reason;

        /** Whether this has gone on long enough to degrade the plugin - {@link #DEGRADED_AFTER_MILLIS}. */
        boolean degrading;

        /** When the degradation was last logged, for {@link #RELOG_MILLIS}. */
        long loggedAt;

        Failing( final long since )
        {
            this.since = since;
        }
    }

    /** Keyed by plugin, then by list. */
    private static final Map<String, Map<String, Failing>> FAILING = new HashMap<>();

    /** The plugins that are degraded, and the reason announced. */
    private static final Map<String, String> DEGRADED_PLUGINS = new HashMap<>();

    /** The clock, overridable. */
    private static volatile LongSupplier clock = System::currentTimeMillis;

    private ListHealth()
    {
    }

    static void written( final String plugin, final String list )
    {
        final String back;
        synchronized ( ListHealth.class )
        {
            final Map<String, Failing> lists = FAILING.get( plugin );
            // A success for a list that was not failing changes nothing and emits nothing.
            if ( null == lists || null == lists.remove( list ) ) return;

            // Empty inner maps are removed, so failingLists() and degradingReason see only plugins
            // with live failures.
            if ( lists.isEmpty() ) FAILING.remove( plugin );
            // The plugin recovers only once no other list of it is still degrading.
            if ( !DEGRADED_PLUGINS.containsKey( plugin ) || null != degradingReason( plugin ) ) return;

            DEGRADED_PLUGINS.remove( plugin );
            back = "conf/lists/" + list + ".txt is written again";
        }
        logger.info( "Plugin '{}' is no longer degraded: {}", plugin, back );
        CoreEvents.pluginStateChanged( plugin, LanvarenPlugins.State.STARTED.label(), back );
    }

    static void failed( final String plugin, final String list, final boolean permanent, final String reason )
    {
        // Read before taking the lock, so the first failure's since is this call's time.
        final long now = clock.getAsLong();
        final String logged;
        final String relog;
        synchronized ( ListHealth.class )
        {
            final Failing failing = FAILING.computeIfAbsent( plugin, key -> new HashMap<>() ).computeIfAbsent( list, key -> new Failing( now ) );
            // Rewritten on every failure with the newest reason, but the since stays the time of
            // the first failure.
            failing.reason = "conf/lists/" + list + ".txt cannot be written since " + Instant.ofEpochMilli( failing.since ).truncatedTo( ChronoUnit.SECONDS ) + ": " + reason;

            if ( !failing.degrading )
            {
                // A refused write degrades at once. Otherwise a list failing from t=0 s stays
                // quiet at t=30 s and degrades at t=60 s, since 60,000 − 0 is no longer below
                // DEGRADED_AFTER_MILLIS.
                if ( !permanent && ( now - failing.since < DEGRADED_AFTER_MILLIS ) ) return;
                failing.degrading = true;
            }

            // Announced once per degradation, then logged again at most every RELOG_MILLIS.
            if ( !DEGRADED_PLUGINS.containsKey( plugin ) )
            {
                DEGRADED_PLUGINS.put( plugin, failing.reason );
                failing.loggedAt = now;
                logged = failing.reason;
                relog = null;
            }
            else if ( now - failing.loggedAt >= RELOG_MILLIS )
            {
                // Continuing the example, after an announcement at t=60 s a failure at t=5 min
                // stays quiet and one at t=11 min is logged again. A second list of an already
                // degraded plugin has loggedAt 0, so its first degrading failure is logged at
                // once.
                failing.loggedAt = now;
                logged = null;
                relog = failing.reason;
            }
            else
            {
                logged = null;
                relog = null;
            }
        }

        // The announcement also sends a plugin state change; a re-log only writes to the log.
        if ( null != logged )
        {
            logger.error( "Plugin '{}' is degraded - what it writes is not reaching the rules that read it (logged again every {} minutes while it lasts): {}",
                          plugin, TimeUnit.MILLISECONDS.toMinutes( RELOG_MILLIS ), logged );
            CoreEvents.pluginStateChanged( plugin, DEGRADED, logged );
        }
        else if ( null != relog )
        {
            logger.error( "Plugin '{}' is still degraded: {}", plugin, relog );
        }
    }

    /**
     * Why the plugin is degraded, or {@code null} when it is not.
     */
    static synchronized String degradedReason( final String plugin )
    {
        // Returns null while the plugin is not marked degraded, even if one of its lists has begun
        // failing.
        return DEGRADED_PLUGINS.containsKey( plugin ) ? degradingReason( plugin ) : null;
    }

    /**
     * The reason of the first degrading list of this plugin, or {@code null}.
     */
    private static String degradingReason( final String plugin )
    {
        // Callers hold the class lock. "First" follows the HashMap's iteration order, so with two
        // degrading lists either reason may be returned.
        final Map<String, Failing> lists = FAILING.get( plugin );
        if ( null == lists ) return null;

        for ( final Failing failing : lists.values() )
            if ( failing.degrading ) return failing.reason;

        return null;
    }

    /**
     * Forgets everything.
     */
    static synchronized void clear()
    {
        FAILING.clear();
        DEGRADED_PLUGINS.clear();
    }

    /**
     * Overrides the clock; {@code null} restores the system clock.
     */
    static void clock( final LongSupplier value )
    {
        clock = null == value ? System::currentTimeMillis : value;
    }

    /**
     * The number of lists that are failing, over all plugins.
     */
    static synchronized int failingLists()
    {
        // Counts failing lists whether or not they have yet degraded their plugin.
        return FAILING.values().stream().mapToInt( Map::size ).sum();
    }
}
