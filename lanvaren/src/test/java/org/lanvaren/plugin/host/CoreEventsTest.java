/*
 * CoreEvents through FcEventBus: nothing built without a listener, the fields of a published
 * event, request events cut to 512 characters and their failures dropped.
 */
package org.lanvaren.plugin.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lanvaren.core.RequestContext;
import org.lanvaren.plugin.event.FcEvent;
import org.lanvaren.plugin.event.GuardMatched;
import org.lanvaren.plugin.event.RateLimitExceeded;
import org.lanvaren.plugin.event.RequestCompleted;

class CoreEventsTest {

    /**
     * Filled by the listener that tests register with FcEventBus.listen.
     */
    private final List<FcEvent> events = new ArrayList<>();

    /**
     * The site and the front-cache.id property are static settings, so they are reset for the next
     * test.
     */
    @AfterEach
    void tearDown() {
        CoreEvents.setSite( null );
        System.clearProperty( "front-cache.id" );
    }

    private static RequestContext context( final String uri ) {
        final RequestContext context = new RequestContext();
        context.setRequestId( "r1" );
        context.setLanvaRenHost( "www.example.org" );
        context.setRequestURI( uri );
        context.setRequestQueryString( "?q=1" );
        context.setRequestType( "toplevel" );
        context.setRateLimitKey( "10.0.0.1" );
        context.setClientType( "bot" );
        context.setVisitorType( "crawler" );
        return context;
    }

    @Test
    void nothingIsBuiltWithoutListener() {
        // Each read of the request id is counted. Zero reads after both calls shows that no event
        // was built while nobody listened.
        final AtomicInteger reads = new AtomicInteger();
        final RequestContext context = new RequestContext() {
            @Override
            public String getRequestId() {
                reads.incrementAndGet();
                return "r1";
            }
        };
        CoreEvents.guardMatched( context, "rule", "block", 403 );
        CoreEvents.rateLimitExceeded( context, "b", "rule", 10, 1000L, "k" );
        assertEquals( 0, reads.get() );
    }

    @Test
    void guardMatchedCarriesTheContext() {
        // The node id comes from the front-cache.id property and the site from setSite, and both
        // appear in the published event.
        System.setProperty( "front-cache.id", "node-1" );
        CoreEvents.setSite( "example.org" );
        // listen returns the Runnable that removes the listener, and finally always runs it.
        final Runnable unlisten = FcEventBus.listen( events::add );
        try {
            CoreEvents.guardMatched( context( "/a" ), "flood", "block", 429 );
            // a null context is dropped, not thrown
            CoreEvents.guardMatched( null, "flood", "block", 429 );
        } finally {
            unlisten.run();
        }
        // This call comes after the listener was removed, so it must not reach events.
        CoreEvents.guardMatched( context( "/b" ), "flood", "block", 429 );
        assertEquals( List.of( new GuardMatched( ( (GuardMatched) events.get( 0 ) ).time(), "node-1", "example.org", "r1", "flood", "block", 429,
                "www.example.org/a?q=1", "bot", "10.0.0.1", "crawler", 0L ) ), events );
    }

    @Test
    void requestEventsCutLongValues() {
        // The host and this URI together make 616 characters, more than the 512 kept.
        final String longUri = "/" + "x".repeat( 600 );
        final RequestContext context = context( longUri );
        context.setUserAgent( "u".repeat( 600 ) );
        context.setFallbackUsed( true );
        context.setFallbackReason( "timeout" );
        final Runnable unlisten = FcEventBus.listen( events::add );
        try {
            // With a fallback in use, the outcome is reported as "error" and the fallback reason
            // is carried along. The method is null because the context holds no request.
            CoreEvents.requestCompleted( context, true, "hit", 5L, 100L );
            CoreEvents.rateLimitExceeded( context, "b", "rule", 10, 1000L, "k" );
            // An include request publishes no completed event, so only two events arrive: the
            // toplevel completion and the rate-limit event.
            context.setRequestType( "include" );
            CoreEvents.requestCompleted( context, true, "hit", 5L, 100L );
        } finally {
            unlisten.run();
        }
        assertEquals( 2, events.size() );
        final String cut = ( "www.example.org" + longUri ).substring( 0, 512 );
        final RequestCompleted completed = (RequestCompleted) events.get( 0 );
        assertEquals( cut, completed.uri() );
        // The 600-character user agent is cut to 512 like the URI.
        assertEquals( 512, completed.userAgent().length() );
        assertEquals( "error", completed.outcome() );
        assertEquals( "timeout", completed.fallbackReason() );
        assertNull( completed.method() );
        assertEquals( cut, ( (RateLimitExceeded) events.get( 1 ) ).uri() );
    }
}
