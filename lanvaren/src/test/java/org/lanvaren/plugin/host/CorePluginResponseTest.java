/*
 * CorePluginResponse: the header, cookie and redirect allow-lists, the body cap, the
 * Cache-Control rules and writeTo onto a servlet response.
 */
package org.lanvaren.plugin.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CorePluginResponseTest {

    /**
     * Each test gets a fresh response whose only allowed cookie name is sid; the writeTo test
     * expects that cookie to carry Secure.
     */
    private static CorePluginResponse response() {
        return new CorePluginResponse( Set.of( "sid" ), true, null );
    }

    @Test
    void allowLists() {
        final CorePluginResponse r = response();
        // Set-Cookie is refused through header(), so cookies can only be set through cookie(),
        // which checks them against the allow-list.
        assertThrows( IllegalArgumentException.class, () -> r.header( "Set-Cookie", "a=b" ) );
        // A CR LF inside a header value is refused, so a value cannot add a header line of its
        // own.
        assertThrows( IllegalArgumentException.class, () -> r.header( "Vary", "a\r\nX-Evil: 1" ) );
        // A cookie name outside the constructor's set is refused, and so is a value holding ';',
        // which would end the name=value pair.
        assertThrows( IllegalArgumentException.class, () -> r.cookie( "other", "v", Duration.ZERO ) );
        assertThrows( IllegalArgumentException.class, () -> r.cookie( "sid", "a;b", Duration.ZERO ) );
        // Only redirect statuses are accepted; 200 is refused rather than turned into a redirect.
        assertThrows( IllegalArgumentException.class, () -> r.redirect( 200, "/x" ) );
        // redirect() returns the location it will send: a protocol-relative or absolute URL that
        // leaves the site falls back to "/".
        assertEquals( "/", r.redirect( 302, "//evil.example/x" ) );
        assertEquals( "/", r.redirect( 302, "https://evil.example/" ) );
        assertEquals( "/next", r.redirect( 303, "/next" ) );
        // A redirect also sets the response status to the status it was given.
        assertEquals( 303, r.status() );
        // The third constructor argument tests each target; "/no" does not end with "ok", so even
        // this local path falls back to "/".
        assertEquals( "/", new CorePluginResponse( Set.of(), false, t -> t.endsWith( "ok" ) ).redirect( 301, "/no" ) );
    }

    @Test
    void bodyCap() throws IOException {
        final CorePluginResponse r = response();
        // This fills the body to one byte under the cap, which does not yet overflow.
        r.outputStream().write( new byte[ CorePluginResponse.MAX_BODY - 1 ], 0, CorePluginResponse.MAX_BODY - 1 );
        assertFalse( r.overflowed() );
        // the writer holds the text until overflowed() flushes it; the 2-byte chunk is dropped whole
        r.writer().print( "ab" );
        assertTrue( r.overflowed() );
        // writeTo returns the body length: MAX_BODY - 1 zero bytes plus the one byte of "c" gives
        // MAX_BODY, so "ab" did not get in.
        r.writer().print( "c" );
        assertEquals( CorePluginResponse.MAX_BODY, r.writeTo( recorder( new ArrayList<>(), new ByteArrayOutputStream() ), "no-store" ) );
    }

    @Test
    void cacheControl() {
        final CorePluginResponse r = response();
        // Before cacheFor is called, the fallback passed as the third argument is returned
        // unchanged.
        assertEquals( "no-store", r.cacheControl( "GET", "/static/a.js", "no-store" ) );
        // A lifetime of zero or above 365 days is refused.
        assertThrows( IllegalArgumentException.class, () -> r.cacheFor( Duration.ZERO, false ) );
        assertThrows( IllegalArgumentException.class, () -> r.cacheFor( Duration.ofDays( 366 ), false ) );
        r.cacheFor( Duration.ofSeconds( 3600 ), true );
        // The lifetime goes out in seconds; the true flag adds immutable.
        assertEquals( "public, max-age=3600, immutable", r.cacheControl( "GET", "/static/a.js", "no-store" ) );
        assertEquals( "public, max-age=3600, immutable", r.cacheControl( "HEAD", "/static/a.js", "no-store" ) );
        // Only GET and HEAD on a path under /static/ are cached: POST, a path outside /static/,
        // one holding ".." and a null path all get the fallback.
        assertEquals( "no-store", r.cacheControl( "POST", "/static/a.js", "no-store" ) );
        assertEquals( "no-store", r.cacheControl( "GET", "/a.js", "no-store" ) );
        assertEquals( "no-store", r.cacheControl( "GET", "/static/../a.js", "no-store" ) );
        assertEquals( "no-store", r.cacheControl( "GET", null, "no-store" ) );
        // A 301 redirect keeps the public caching of a static path.
        r.redirect( 301, "/static/b.js" );
        assertEquals( "public, max-age=3600, immutable", r.cacheControl( "GET", "/static/a.js", "no-store" ) );
        // A 404 status falls back to the fallback, and so does a 200 that sets a cookie.
        r.status( 404 );
        assertEquals( "no-store", r.cacheControl( "GET", "/static/a.js", "no-store" ) );
        r.status( 200 );
        r.cookie( "sid", "v", Duration.ofSeconds( 1 ) );
        assertEquals( "no-store", r.cacheControl( "GET", "/static/a.js", "no-store" ) );
    }

    @Test
    void writeTo() {
        final CorePluginResponse r = response();
        // Status, a header, a cookie and a body are set here so that writeTo's order of calls can
        // be checked.
        r.status( 201 );
        r.header( "Vary", "Accept" );
        // 1500 ms goes out as Max-Age=1, whole seconds rounded down.
        r.cookie( "sid", "abc", Duration.ofMillis( 1500 ) );
        r.writer().print( "h\u00e9llo" );
        final List<String> calls = new ArrayList<>();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals( 6, r.writeTo( recorder( calls, out ), "no-store" ) );
        assertEquals( List.of( "setStatus[201]", "setHeader[Vary, Accept]",
                "addHeader[Set-Cookie, sid=abc; Path=/; Max-Age=1; HttpOnly; SameSite=Lax; Secure]",
                "setHeader[Cache-Control, no-store]", "setHeader[X-Content-Type-Options, nosniff]",
                "setContentType[text/plain; charset=UTF-8]", "setContentLength[6]", "getOutputStream" ), calls );
        assertEquals( "h\u00e9llo", out.toString( StandardCharsets.UTF_8 ) );
    }

    /** A servlet response recording its calls, whose body goes to {@code out}. */
    private static HttpServletResponse recorder( final List<String> calls, final ByteArrayOutputStream out ) {
        // The stream writes each byte into out, reports itself always ready and ignores write
        // listeners.
        final ServletOutputStream stream = new ServletOutputStream() {
            @Override public boolean isReady() { return true; }
            @Override public void setWriteListener( final WriteListener listener ) { }
            @Override public void write( final int b ) { out.write( b ); }
        };
        // A dynamic proxy stands in for the whole servlet interface, so only the calls that
        // writeTo makes need any handling.
        return (HttpServletResponse) Proxy.newProxyInstance( CorePluginResponseTest.class.getClassLoader(), new Class<?>[]{ HttpServletResponse.class },
                ( proxy, method, args ) -> {
                    // args is null for a call without arguments, which is why getOutputStream is
                    // recorded without brackets.
                    calls.add( method.getName() + ( null == args ? "" : Arrays.toString( args ) ) );
                    // Every other method returns null, which is enough for the void setters
                    // writeTo calls.
                    return "getOutputStream".equals( method.getName() ) ? stream : null;
                } );
    }
}
