/*
 * The common type of every event the node hands to plugins. Each event names its kind through
 * type(), so a listener can tell the events apart without testing their classes.
 */
package org.lanvaren.plugin.event;

/**
 * An event published to plugins; {@code type()} is its kind, such as {@code guard.matched}.
 */
public interface FcEvent {

    /** The kind of this event, the same for every instance of one event class. */
    String type();
}
