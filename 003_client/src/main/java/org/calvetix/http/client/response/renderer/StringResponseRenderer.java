/*
 * Reads the whole body as a string through getStringBody, which also consumes the entity, and
 * turns the two checked exceptions into unchecked ones.
 */
package org.calvetix.http.client.response.renderer;

import java.io.IOException;

import org.apache.hc.core5.http.ParseException;
import org.calvetix.common.exceptions.InputOutputException;
import org.calvetix.common.exceptions.UnexpectedException;
import org.calvetix.http.client.response.HTTPResponse;

public class StringResponseRenderer implements HTTPResponseRenderer<String> {

    @Override
    public String render(HTTPResponse response) {
        try {
            return response.getStringBody();
        } catch (IOException e) {
            // This also covers a response with no entity, which getStringBody reports as
            // IOException.
            throw new InputOutputException(e, e.getMessage());
        } catch (ParseException e) {
            // ParseException comes from EntityUtils when the entity's content type cannot be
            // parsed.
            throw new UnexpectedException(e, e.getMessage());
        }
    }

    @Override
    public Class<String> renders() {
        return String.class;
    }
}
