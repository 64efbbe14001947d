/*
 * Stand-in for the plugin host, which this slice of the node does not hold: its event bus,
 * reduced to what the slice needs. Listeners handed in by the host get every event published;
 * while none is in, no kind is wanted, so CoreEvents builds nothing.
 */
package org.lanvaren.plugin.host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.lanvaren.plugin.event.FcEvent;

/**
 * Hands the core's events to the listeners the host put in.
 */
public final class FcEventBus {

    /** Copy-on-write, so publishing iterates a snapshot while listeners come and go. */
    private static final List<Consumer<FcEvent>> LISTENERS = new CopyOnWriteArrayList<>();

    /** Whether events of this kind (a bit mask) are wanted - true while any listener is in. */
    public static boolean wants( final long kind ) {
        return !LISTENERS.isEmpty();
    }

    /** Hands the event to every listener; a listener that throws does not stop the others. */
    public static void publish( final FcEvent event ) {
        for ( final Consumer<FcEvent> listener : LISTENERS ) {
            try {
                listener.accept( event );
            } catch ( final RuntimeException exception ) {
                // deliberately empty: a listener's failure stays with it
            }
        }
    }

    /**
     * The same, for a request event sampled with {@code draw}; every listener here takes every
     * sampled request, so the draw changes nothing.
     */
    public static void publish( final FcEvent event, final double draw ) {
        publish( event );
    }

    /** The share of request events published - 1.0, every request. */
    public static double requestSample() {
        return 1.0;
    }

    /** Puts a listener in; running the returned Runnable takes it out again. */
    static Runnable listen( final Consumer<FcEvent> listener ) {
        LISTENERS.add( listener );
        return () -> LISTENERS.remove( listener );
    }
}
