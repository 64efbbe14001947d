/*
 * ListHealth: a plugin degraded after 60 s of failing list writes or at once when refused,
 * logged again every 10 minutes, and recovered once none of its lists still degrades.
 */
package org.lanvaren.plugin.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lanvaren.plugin.event.FcEvent;
import org.lanvaren.plugin.event.PluginStateChanged;

class ListHealthTest
{
    /**
     * A fake clock in milliseconds; tests hand it to ListHealth through clock(now::get) and move
     * it in failAt.
     */
    private final AtomicLong now = new AtomicLong();

    private final List<FcEvent> events = new ArrayList<>();

    /**
     * JUnit makes a new instance for each test, so each test registers its own listener and
     * collects only its own events.
     */
    private final Runnable unlisten = FcEventBus.listen( events::add );

    @AfterEach
    void tearDown()
    {
        // The listener, the list state and the clock are all static, so they are undone after each
        // test or the next test would see them.
        unlisten.run();
        ListHealth.clear();
        ListHealth.clock( null );
    }

    /** Fails the list at {@code millis} and returns what was logged to standard error. */
    private String failAt( final long millis, final String plugin, final String list, final boolean permanent )
    {
        now.set( millis );
        // System.err is swapped for a buffer and put back in finally, even when failed() throws.
        final PrintStream err = System.err;
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr( new PrintStream( captured, true ) );
        try
        {
            ListHealth.failed( plugin, list, permanent, "disk full" );
        }
        finally
        {
            System.setErr( err );
        }
        return captured.toString();
    }

    @Test
    void degradedAfterSixtySecondsAndLoggedAgainEveryTenMinutes()
    {
        ListHealth.clock( now::get );
        // A non-permanent failure logs nothing at first, and still nothing at 59,999 ms, one
        // millisecond short of 60 s.
        assertEquals( "", failAt( 0, "p", "a", false ) );
        assertEquals( "", failAt( 59_999, "p", "a", false ) );
        assertNull( ListHealth.degradedReason( "p" ) );
        // The list counts as failing though the plugin is not degraded yet.
        assertEquals( 1, ListHealth.failingLists() );

        // At exactly 60,000 ms the plugin degrades; the reason gives the time of the first
        // failure, 0 ms, as an ISO instant.
        assertTrue( failAt( 60_000, "p", "a", false ).contains( "is degraded" ) );
        assertEquals( "conf/lists/a.txt cannot be written since 1970-01-01T00:00:00Z: disk full", ListHealth.degradedReason( "p" ) );
        // 300,000 ms is inside the ten minutes after 60,000, so it stays silent; 660,000 is 60,000
        // + 600,000 and logs "still degraded".
        assertEquals( "", failAt( 300_000, "p", "a", false ) );
        assertTrue( failAt( 660_000, "p", "a", false ).contains( "still degraded" ) );
        assertEquals( "", failAt( 700_000, "p", "a", false ) );

        // Once a list is written again, the plugin recovers and the list no longer counts as
        // failing.
        ListHealth.written( "p", "a" );
        assertNull( ListHealth.degradedReason( "p" ) );
        assertEquals( 0, ListHealth.failingLists() );
        // announced once, re-logs are not events
        assertEquals( 2, events.size() );
        final PluginStateChanged degraded = (PluginStateChanged) events.get( 0 );
        assertEquals( "p", degraded.plugin() );
        assertEquals( ListHealth.DEGRADED, degraded.state() );
        assertEquals( "started", ( (PluginStateChanged) events.get( 1 ) ).state() );
        assertEquals( "conf/lists/a.txt is written again", ( (PluginStateChanged) events.get( 1 ) ).reason() );
    }

    @Test
    void refusedDegradesAtOnceAndRecoversWhenNoListDegrades()
    {
        ListHealth.clock( now::get );
        // A permanent failure degrades the plugin at 0 ms, with no 60 s wait.
        failAt( 0, "q", "a", true );
        assertTrue( ListHealth.degradedReason( "q" ).startsWith( "conf/lists/a.txt" ) );
        failAt( 1_000, "q", "b", true );
        failAt( 1_000, "q", "c", false );
        ListHealth.written( "q", "a" );
        // With a written again, the reason moves to b, the next degraded list.
        assertTrue( ListHealth.degradedReason( "q" ).startsWith( "conf/lists/b.txt" ) );
        // c fails but has not degraded yet, so it does not hold the plugin back
        ListHealth.written( "q", "b" );
        assertNull( ListHealth.degradedReason( "q" ) );
        assertEquals( 1, ListHealth.failingLists() );
        // Writing x, which never failed, publishes nothing; the two events are the one degrade and
        // the one recovery, b's refusal adding none while q was already degraded.
        ListHealth.written( "q", "x" );
        assertEquals( 2, events.size() );
    }
}
