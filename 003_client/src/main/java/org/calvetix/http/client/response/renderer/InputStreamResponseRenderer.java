/*
 * Returns the response's body stream unread and converts any IOException, including the one for a
 * missing entity, into the unchecked InputOutputException.
 */
package org.calvetix.http.client.response.renderer;

import java.io.IOException;
import java.io.InputStream;

import org.calvetix.common.exceptions.InputOutputException;
import org.calvetix.http.client.response.HTTPResponse;

public class InputStreamResponseRenderer implements HTTPResponseRenderer<InputStream> {

    @Override
    public InputStream render(HTTPResponse response) {
        try {
            // The stream is not closed here, so the caller must close it or the HTTPResponse to
            // release the connection.
            return response.getStreamBody();
        } catch (IOException e) {
            throw new InputOutputException(e, e.getMessage());
        }
    }

    @Override
    public Class<InputStream> renders() {
        return InputStream.class;
    }
}
