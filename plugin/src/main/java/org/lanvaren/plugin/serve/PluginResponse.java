/*
 * Defines what a plugin can set on its reply: status, headers, cookies, a redirect and an optional
 * cache request. The body is written through a byte stream or a text writer.
 */
package org.lanvaren.plugin.serve;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.Set;

/**
 * The response a plugin writes to.
 */
public interface PluginResponse {

    /**
     * The allow-listed response header names, in lower case.
     */
    Set<String> HEADERS = Set.of(
            "content-type", "content-language", "retry-after", "vary", "etag", "last-modified",
            "content-security-policy", "referrer-policy", "x-frame-options", "permissions-policy",
            "cross-origin-opener-policy", "cross-origin-resource-policy", "link");

    /**
     * Takes the raw HTTP status code to send.
     */
    void status(int status);

    /**
     * Set a response header.
     */
    void header(String name, String value);

    /**
     * Set the {@code Content-Type} header; a convenience over {@link #header}.
     */
    default void contentType(String contentType) {
        // Goes through header, so any handling header applies to names covers this too. The name
        // is passed capitalised here, while HEADERS holds lower case names.
        header("Content-Type", contentType);
    }

    /**
     * Issue a redirect with the given status to {@code location}.
     */
    String redirect(int status, String location);

    /**
     * Set a response cookie with the given max age.
     */
    void cookie(String name, String value, Duration maxAge);

    /**
     * Request caching of this response for {@code maxAge}; does nothing by default.
     */
    default void cacheFor(Duration maxAge, boolean immutable) {}

    /**
     * The longest cache age, 365 days.
     */
    Duration MAX_CACHE_AGE = Duration.ofDays(365);

    /**
     * Byte-oriented body output, for binary content.
     */
    OutputStream outputStream();

    /**
     * Character-oriented body output, for text content.
     */
    PrintWriter writer();
}
