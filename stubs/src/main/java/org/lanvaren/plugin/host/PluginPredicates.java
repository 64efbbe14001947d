/*
 * Stand-in for the plugin host, which this slice of the node does not hold: the ext: predicates
 * plugins offer to guard rules. No plugin is started here, so validate() refuses every such
 * predicate (a rule with one still loads) and it is left undecided at request time.
 */
package org.lanvaren.plugin.host;

import org.lanvaren.core.RequestContext;
import org.lanvaren.guard.ExtPredicate;
import org.lanvaren.guard.PredicateUndecided;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers the guard rules' {@code ext:plugin.name} predicates.
 */
public final class PluginPredicates {

    private static final Logger logger = LoggerFactory.getLogger( PluginPredicates.class );

    /** Whether plugin predicates are served - never here. */
    public static boolean isRunning() {
        return false;
    }

    /**
     * Why the predicate cannot load, or null when it can - here always the refusal, since no
     * plugin is started.
     */
    public static String validate( final ExtPredicate ext ) {
        return "no started plugin offers " + ext.describe();
    }

    /** Warns, naming where the predicate stands, that it cannot load. */
    public static void check( final ExtPredicate ext, final String location ) {
        logger.warn( "{}: {}", location, validate( ext ) );
    }

    /** Never decides: no plugin can answer, so the rule counts an error and does not match. */
    public static boolean decide( final ExtPredicate ext, final RequestContext ctx ) {
        throw new PredicateUndecided( "no plugin can decide " + ext.describe() );
    }
}
