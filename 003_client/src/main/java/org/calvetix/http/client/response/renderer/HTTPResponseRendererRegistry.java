/*
 * Maps media types to renderers and converts a response into the class a caller asks for. The
 * constructor registers JSON, two text types that share one string renderer, and three image types
 * that share one stream renderer. renderResponse strips parameters from the Content-Type, looks up
 * the renderer, checks the requested class against what that renderer produces, and casts the
 * result.
 */
package org.calvetix.http.client.response.renderer;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.calvetix.http.client.response.HTTPResponse;
import org.springframework.stereotype.Service;

@Service
public class HTTPResponseRendererRegistry {

    private final Map<String, HTTPResponseRenderer<?>> responseRenderers;

    public HTTPResponseRendererRegistry() {
        this.responseRenderers = new HashMap<>(8);
        this.responseRenderers.put("application/json",
                new JSONResponseRenderer());

        HTTPResponseRenderer<String> stringRenderer = new StringResponseRenderer();
        this.responseRenderers.put("text/plain", stringRenderer);
        this.responseRenderers.put("text/html", stringRenderer);

        HTTPResponseRenderer<InputStream> inputStreamRenderer = new InputStreamResponseRenderer();
        this.responseRenderers.put("image/jpeg", inputStreamRenderer);
        this.responseRenderers.put("image/png", inputStreamRenderer);
        this.responseRenderers.put("image/gif", inputStreamRenderer);
    }

    public <T> T renderResponse(HTTPResponse response, Class<T> clazz) {
        // For example, "Text/HTML; charset=UTF-8" becomes "text/html", which finds the string
        // renderer.
        String type = removeCharset(response.getContentType());
        HTTPResponseRenderer<?> renderer = responseRenderers.get(type);

        // A response without Content-Type also lands here, because the null key has no entry.
        if (renderer == null) {
            throw new IllegalArgumentException("No response renderer found for " +
                    "content-type '" + response.getContentType() + "'");
        } else if (clazz.equals(renderer.renders()) || clazz.isAssignableFrom(renderer.renders())) {
            return clazz.cast(renderer.render(response));
        } else {
            throw new IllegalArgumentException("Cannot render to '" + clazz.getSimpleName() +
                    "' with a renderer that renders '" + renderer.renders() + "'. " +
                    "Hint: the content-type is '" + type + "'");
        }
    }

    private String removeCharset(String contentType) {
        if (contentType == null) {
            return null;
        } else {
            // Keeps everything before the first ';', or the whole value when there is none, and
            // lower-cases it so the match ignores case.
            int charsetPos = contentType.contains(";") ? contentType.indexOf(';') : contentType.length();
            return contentType.substring(0, charsetPos).toLowerCase();
        }
    }
}
