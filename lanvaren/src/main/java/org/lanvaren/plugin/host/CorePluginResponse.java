/*
 * Collects what a plugin renders into an in-memory response and lets the host copy it onto the
 * servlet response afterwards. Writes go through allow-lists: only headers in HEADERS, only
 * cookies the manifest named, and only redirect targets the predicate accepts, with "/"
 * substituted for any other. The body goes into a capped Buffer, and writer() wraps the same
 * buffer, so overflowed() and writeTo() flush the writer before reading it. Caching is split in
 * two: cacheFor records the plugin's wish, and cacheControl decides from method, path, cookies and
 * status whether the host sends it or the no-store value.
 */
package org.lanvaren.plugin.host;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.lanvaren.plugin.serve.PluginResponse;

/**
 * The response a plugin writes into - status, body, and the handful of headers that are allowed for it to set.
 *
 * <p>The host writes it out to the {@code HttpServletResponse} with {@link #writeTo}.</p>
 *
 * <p>The body is capped ({@value #MAX_BODY} bytes). Past the cap further writes are dropped and the body is flagged
 * {@linkplain #overflowed}.</p>
 */
final class CorePluginResponse implements PluginResponse {

    /** 2 MB. */
    static final int MAX_BODY = 2_097_152;

    /**
     * The same set gates redirect() and lets a redirect keep a cache directive in cacheControl.
     */
    private static final Set<Integer> REDIRECT_STATUSES = Set.of( 301, 302, 303, 307, 308 );

    /** RFC 6265 {@code cookie-octets}, at most 4096 - no ';', no ',', no whitespace. */
    private static final Pattern COOKIE_VALUE = Pattern.compile( "[\\x21\\x23-\\x2B\\x2D-\\x3A\\x3C-\\x5B\\x5D-\\x7E]{0,4096}" );

    private final Set<String> cookies;

    private final boolean secure;

    /** Decides which redirect targets are written out. */
    private final Predicate<String> redirectAllowed;

    private int status = 200;

    private final Map<String, String[]> headers = new LinkedHashMap<>();

    private final List<String> setCookies = new ArrayList<>();

    private String location;

    /** How long what this renders may be cached - honoured only under {@code /static/}, see {@link #cacheControl}. */
    private Duration cacheFor;

    private boolean immutable;

    private final Buffer body = new Buffer();

    private PrintWriter writer;

    CorePluginResponse( final Set<String> cookies, final boolean secure, final Predicate<String> redirectAllowed ) {
        this.cookies = cookies;
        this.secure = secure;
        // By default only relative paths on this host are allowed.
        this.redirectAllowed = null == redirectAllowed ? target -> null != target && target.startsWith( "/" ) && !target.startsWith( "//" ) : redirectAllowed;
    }

    // ---- PluginResponse -------------------------------------------------------------------------------------------------------

    @Override
    public void status( final int status ) {
        // Outside 100–599 the call throws and the previous status is kept.
        if ( status < 100 || status > 599 ) throw new IllegalArgumentException( "not an HTTP status: " + status );
        this.status = status;
    }

    /** The status the plugin set. */
    int status() {
        return status;
    }

    @Override
    public void header( final String name, final String value ) {
        if ( null == name || !HEADERS.contains( name.toLowerCase( Locale.ROOT ) ) )
            throw new IllegalArgumentException( "a plugin may not set the header '" + name + "' - allowed: " + HEADERS );
        checkValue( name, value );
        // Keyed by the lower-case name, so setting "Content-Type" after "content-type" replaces
        // the value in its first position but sends the later spelling. The key is also what
        // writeTo checks for "content-type".
        headers.put( name.toLowerCase( Locale.ROOT ), new String[]{ name, value } );
    }

    @Override
    public String redirect( final int status, final String target ) {
        if ( !REDIRECT_STATUSES.contains( status ) ) throw new IllegalArgumentException( "a redirect's status is 301, 302, 303, 307 or 308, not " + status );
        this.status = status;
        // A null or refused target does not throw; the redirect goes to "/" and the plugin learns
        // the substitution from the return value.
        this.location = null != target && redirectAllowed.test( target ) ? target : "/";
        return this.location;
    }

    @Override
    public void cookie( final String name, final String value, final Duration maxAge ) {
        if ( null == name || !cookies.contains( name ) )
            throw new IllegalArgumentException( "the manifest does not name the cookie '" + name + "' - it names " + cookies );
        if ( null == value || !COOKIE_VALUE.matcher( value ).matches() ) throw new IllegalArgumentException( "not a cookie value (RFC 6265 cookie-octets, at most 4096)" );
        if ( null == maxAge || maxAge.isNegative() ) throw new IllegalArgumentException( "a cookie's max age is zero (delete it) or more" );

        // Max-Age is whole seconds, so a Duration of 1500 ms gives Max-Age=1 and Duration.ZERO
        // gives Max-Age=0. Repeated calls for the same name each add a separate header.
        setCookies.add( name + "=" + value + "; Path=/; Max-Age=" + maxAge.getSeconds() + "; HttpOnly; SameSite=Lax" + ( secure ? "; Secure" : "" ) );
    }

    @Override
    public void cacheFor( final Duration maxAge, final boolean immutable ) {
        // Zero, negative, null or anything longer than MAX_CACHE_AGE throws and leaves the earlier
        // setting in place.
        if ( null == maxAge || maxAge.isNegative() || maxAge.isZero() || 0 < maxAge.compareTo( MAX_CACHE_AGE ) )
            throw new IllegalArgumentException( "a cache max age is more than zero and at most " + MAX_CACHE_AGE.toDays() + " days" );
        this.cacheFor = maxAge;
        this.immutable = immutable;
    }

    /**
     * The {@code Cache-Control} this response is sent with. A caching directive is honoured only for a {@code GET} or {@code HEAD} under {@code /static/},
     * without cookies set and with a {@code 200} or redirect status; otherwise {@code noStore} is returned.
     *
     * @param path either {@code null} or the relative URI of the request
     */
    String cacheControl( final String method, final String path, final String noStore ) {
        // For example, a GET of "/static/app.js" with status 200, no cookies and cacheFor(3600 s,
        // true) gives "public, max-age=3600, immutable". A POST, a path containing "..", a 404 or
        // any cookie returns noStore instead.
        if ( null == cacheFor || ( !"GET".equals( method ) && !"HEAD".equals( method ) ) || null == path || !path.startsWith( "/static/" ) || path.contains( ".." )
                || !setCookies.isEmpty() || !( 200 == status || REDIRECT_STATUSES.contains( status ) ) ) {
            return noStore;
        }

        return "public, max-age=" + cacheFor.getSeconds() + ( immutable ? ", immutable" : "" );
    }

    @Override
    public OutputStream outputStream() {
        return body;
    }

    @Override
    public PrintWriter writer() {
        // Created once and without auto-flush, so characters can sit in the writer until
        // overflowed() or writeTo() flushes them into the buffer.
        if ( null == writer ) writer = new PrintWriter( new OutputStreamWriter( body, StandardCharsets.UTF_8 ), false );
        return writer;
    }

    // ---- the host's side ------------------------------------------------------------------------------------------------------

    boolean overflowed() {
        // Flushing first lets text still held in the writer reach the buffer and trip the cap.
        if ( null != writer ) writer.flush();
        return body.overflowed;
    }

    /**
     * @param cacheControl the directive the host decided for this response - see {@link #cacheControl}
     * @return the number of body bytes
     */
    long writeTo( final HttpServletResponse response, final String cacheControl ) {
        if ( null != writer ) writer.flush();

        try {
            response.setStatus( status );
            // Headers go out in the order they were first set, before Location and the cookies;
            // Cache-Control and nosniff are always set by the host and cannot be overridden.
            for ( final String[] header : headers.values() ) response.setHeader( header[ 0 ], header[ 1 ] );
            if ( null != location ) response.setHeader( "Location", location );
            for ( final String setCookie : setCookies ) response.addHeader( "Set-Cookie", setCookie );

            response.setHeader( "Cache-Control", cacheControl );
            response.setHeader( "X-Content-Type-Options", "nosniff" );

            // A body without a content type the plugin named is sent as plain text.
            if ( !headers.containsKey( "content-type" ) && 0 < body.size() ) response.setContentType( "text/plain; charset=UTF-8" );

            response.setContentLength( body.size() );
            // Bytes dropped at the cap are not counted, so the content length always matches the
            // bytes that are written.
            if ( 0 < body.size() ) body.writeTo( response.getOutputStream() );
        } catch ( final IOException | RuntimeException ignored ) {
            // The client closed the connection, or the response was already committed - there is nobody left to tell.
        }

        // Returned even when the write failed, so the count reflects the buffer, not what reached
        // the client.
        return body.size();
    }

    /** Rejects a missing value and one with a line break. */
    private static void checkValue( final String name, final String value ) {
        if ( null == value ) throw new IllegalArgumentException( "the header '" + name + "' needs a value" );
        for ( int i = 0; i < value.length(); i++ ) {
            final char c = value.charAt( i );
            if ( '\r' == c || '\n' == c ) throw new IllegalArgumentException( "the header '" + name + "' has a line break" );
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------------

    /** A {@link ByteArrayOutputStream} that stops growing past the cap and flags the overflow. */
    private static final class Buffer extends ByteArrayOutputStream {

        boolean overflowed;

        @Override
        public synchronized void write( final int b ) {
            // With count at 2,097,152 any further byte is refused and only the flag changes.
            if ( count + 1 > MAX_BODY ) {
                overflowed = true;
                return;
            }
            super.write( b );
        }

        @Override
        public synchronized void write( final byte[] b, final int off, final int len ) {
            // The whole chunk is dropped, not the part that would fit: with 2,097,150 bytes
            // buffered, a 4-byte write is refused while a later 2-byte write still lands.
            if ( count + len > MAX_BODY ) {
                overflowed = true;
                return;
            }
            super.write( b, off, len );
        }
    }
}
