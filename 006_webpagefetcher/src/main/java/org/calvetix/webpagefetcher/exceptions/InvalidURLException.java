/*
 * Unchecked exception for a URL string or URI that cannot be parsed, naming it in the message.
 */
package org.calvetix.webpagefetcher.exceptions;

import java.util.Locale;

public class InvalidURLException extends RuntimeException {

    public InvalidURLException(Throwable throwable, String url) {

        super(String.format(Locale.US, ExceptionMessages.INVALID_URL, url), throwable);
    }
}
