/*
 * Stand-in for the plugin host, which this slice of the node does not hold: the figures it keeps
 * per plugin, reduced to the getters the metrics export reads.
 */
package org.lanvaren.io;

import java.util.Set;

/**
 * What the host counts for one loaded plugin.
 */
public interface PluginStats {

    /** Exceptions the plugin threw into the node. */
    long getErrors();

    /** Events its listeners did not receive because their queue was full. */
    long getEventsDropped();

    /** What the plugin offers, such as {@code decide} and {@code serve}. */
    Set<String> getKinds();

    long getServed();

    long getServeRefused();

    long getServeFailed();

    long getDecideCalls();

    long getDecideErrors();

    long getDecideSwitchedOff();

    /** The p99 of its {@code ext:} predicates in microseconds; negative when there is no reading. */
    long getDecideP99Micros();

    /** {@code over-budget} while it is switched off for going over its decide budget. */
    String getDecideState();

    /** The plugin's state label, such as {@code started}. */
    String getState();
}
