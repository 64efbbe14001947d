/*
 * Stand-in for the plugin host, which this slice of the node does not hold: the plugins' own
 * endpoints under /fc-x/. No plugin runs here, so none serves a challenge; the reserved path
 * stays reserved all the same.
 */
package org.lanvaren.plugin.host;

import java.util.List;

/**
 * The endpoints plugins serve under {@code /fc-x/<plugin>/}, and the challenges among them.
 */
public final class PluginEndpoints {

    /** A challenge served by {@code plugin}; holding any of {@code cookies} passes it. */
    public record Challenge( String plugin, List<String> cookies ) {
    }

    /** The challenge a started plugin serves for the provider, or null - always null here. */
    public static Challenge challenge( final String provider ) {
        return null;
    }

    /** Whether the URI is under {@code /fc-x/}, the plugins' own endpoints. */
    public static boolean isReserved( final String uri ) {
        return null != uri && uri.startsWith( "/fc-x/" );
    }

    /** Whether plugin endpoints are served - never here. */
    public static boolean isRunning() {
        return false;
    }
}
