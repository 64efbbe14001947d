/*
 * Stand-in for the plugin host, which this slice of the node does not hold: the loaded plugins,
 * of which there are none here, and the state labels the core reports.
 */
package org.lanvaren.plugin.host;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import org.lanvaren.io.PluginStats;

/**
 * The plugins the host loaded.
 */
public final class LanvarenPlugins {

    /** A plugin's state. */
    public enum State {
        STARTED;

        /** The lower-case name, as events and stats carry it - {@code started}. */
        public String label() {
            return name().toLowerCase( Locale.ROOT );
        }
    }

    /** Lets the plugins bind their own meters - nothing to bind, no plugin is loaded here. */
    public static void bindMeters( final MeterRegistry registry ) {
    }

    /** The ids of the loaded plugins - none here. */
    public static Collection<String> loadedIds() {
        return Collections.emptyList();
    }

    /** The stats of a loaded plugin, or null when there is no such plugin - always null here. */
    public static PluginStats stats( final String id ) {
        return null;
    }
}
