/*
 * Parses the response body as a single JSON object, reading it straight from the stream and
 * closing the stream afterwards.
 */
package org.calvetix.http.client.response.renderer;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.calvetix.common.exceptions.InputOutputException;
import org.calvetix.http.client.response.HTTPResponse;

public class JSONResponseRenderer implements HTTPResponseRenderer<JSONObject> {

    @Override
    public JSONObject render(HTTPResponse response) {
        // try-with-resources closes the body stream on every path. A body that is not a JSON
        // object, such as a top-level array, raises JSONException, which is rethrown as
        // IllegalArgumentException.
        try (InputStream stream = response.getStreamBody()) {
            return new JSONObject(new JSONTokener(stream));
        } catch (IOException e) {
            throw new InputOutputException(e, e.getMessage());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public Class<JSONObject> renders() {
        return JSONObject.class;
    }
}
