/*
 * Unchecked exception carrying the HTTP status code of a failed response, with the code also
 * formatted into the message.
 */
package org.calvetix.webpagefetcher.exceptions;

import java.util.Locale;

public class HttpStatusException extends RuntimeException {

    private final int statusCode;

    public HttpStatusException(Throwable throwable, int statusCode) {

        super(String.format(Locale.US, ExceptionMessages.HTTP_STATUS, statusCode), throwable);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {

        return statusCode;
    }

}
