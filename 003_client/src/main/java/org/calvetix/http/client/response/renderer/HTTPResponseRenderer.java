/*
 * Turns an HTTPResponse into a T and reports T's class so the registry can match the caller's
 * requested type.
 */
package org.calvetix.http.client.response.renderer;

import org.calvetix.http.client.response.HTTPResponse;

public interface HTTPResponseRenderer<T> {

    T render(HTTPResponse response);

    Class<T> renders();
}
