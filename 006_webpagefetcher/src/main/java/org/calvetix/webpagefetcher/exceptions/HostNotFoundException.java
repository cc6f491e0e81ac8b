/*
 * Unchecked exception whose message names a host that could not be resolved.
 */
package org.calvetix.webpagefetcher.exceptions;

import java.util.Locale;

public class HostNotFoundException extends RuntimeException {

    public HostNotFoundException(Throwable throwable, String page) {

        super(String.format(Locale.US, ExceptionMessages.HOST_NOT_FOUND, page), throwable);
    }
}
