/*
 * Stand-in for the bot classifier, which this slice of the node does not hold: the visitor types
 * in force, of which none is declared here.
 */
package org.lanvaren.bots;

import java.util.Collections;
import java.util.Map;

/**
 * The visitor types the classifier declares.
 */
public class VisitorTypes {

    private static final VisitorTypes ACTIVE = new VisitorTypes();

    /** The visitor types in force. */
    public static VisitorTypes active() {
        return ACTIVE;
    }

    /** The declared types, keyed by type name - empty, no bots.conf is read here. */
    public Map<String, String> declared() {
        return Collections.emptyMap();
    }
}
