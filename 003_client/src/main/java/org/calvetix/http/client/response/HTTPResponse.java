/*
 * Wraps an Apache CloseableHttpResponse and reads Content-Type and Content-Length once, in the
 * constructor. It gives the body either as a decoded string or as the raw stream. Each instance
 * owns the underlying response, and close drains the entity and then closes it. The renderers call
 * one of the two body accessors.
 */
package org.calvetix.http.client.response;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.ProtocolException;
import org.apache.hc.core5.http.io.entity.EntityUtils;

public class HTTPResponse implements Closeable {

    private static final String HEADER_CONTENT_LENGTH = "Content-Length";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";

    /**
     * The response stays open until close is called, and the body accessors read from it.
     */
    final CloseableHttpResponse response;

    private final String contentType;
    private final long contentLength;

    public HTTPResponse(CloseableHttpResponse response) {
        this.response = response;
        this.contentType = getContentType(response);
        this.contentLength = getContentLength(response);
    }

    /**
     * getHeader throws ProtocolException when the header appears more than once, so the fallback
     * reads the first copy. A missing or non-numeric value such as "abc" gives -1.
     */
    private static long getContentLength(CloseableHttpResponse response) {
        try {
            Header header = response.getHeader(HEADER_CONTENT_LENGTH);
            return (header == null) ? -1L : Long.parseLong(header.getValue());
        } catch (NumberFormatException e) {
            return -1L;
        } catch (ProtocolException e) {
            try {
                Header header = response.getFirstHeader(HEADER_CONTENT_LENGTH);
                return (header == null) ? -1L : Long.parseLong(header.getValue());
            } catch (NumberFormatException e2) {
                return -1L;
            }
        }
    }

    /**
     * Same fallback for repeated headers. The result is null when the header is absent, and the
     * registry then finds no renderer.
     */
    private static String getContentType(CloseableHttpResponse response) {
        try {
            Header header = response.getHeader(HEADER_CONTENT_TYPE);
            return (header == null) ? null : header.getValue();
        } catch (ProtocolException e) {
            Header header = response.getFirstHeader(HEADER_CONTENT_TYPE);
            return (header == null) ? null : header.getValue();
        }
    }

    public String getContentType() {
        return this.contentType;
    }

    public long getContentLength() {
        return this.contentLength;
    }

    public int getCode() {
        return this.response.getCode();
    }

    public String getStatusLine() {
        // Returns only the reason phrase, such as "Not Found", not the full status line.
        return this.response.getReasonPhrase();
    }

    /**
     * UTF-8 is used only when the entity declares no charset. The finally block consumes the
     * entity even when decoding fails.
     */
    public String getStringBody() throws IOException, ParseException {
        HttpEntity entity = getEntity();
        try {
            return EntityUtils.toString(entity, StandardCharsets.UTF_8);
        } finally {
            EntityUtils.consumeQuietly(entity);
        }
    }

    /**
     * The caller gets the live stream, which stays tied to the connection until it is read or
     * close is called.
     */
    public InputStream getStreamBody() throws IOException {
        return getEntity().getContent();
    }

    @Override
    public void close() throws IOException {
        // Draining the entity before closing lets the pooled connection be reused instead of
        // discarded.
        EntityUtils.consumeQuietly(this.response.getEntity());
        this.response.close();
    }

    /**
     * Shared by both body accessors, so a response without a body fails with IOException rather
     * than NullPointerException.
     */
    private HttpEntity getEntity() throws IOException {
        HttpEntity entity = this.response.getEntity();

        if (entity == null) {
            throw new IOException("Response entity is null");
        }

        return entity;
    }
}
