/*
 * Unchecked exception raised when a server answers 404 or 410 for the named page.
 */
package org.calvetix.webpagefetcher.exceptions;

import java.util.Locale;

public class WebPageNotFoundException extends RuntimeException {

    public WebPageNotFoundException(Throwable throwable, String page) {

        super(String.format(Locale.US, ExceptionMessages.WEB_PAGE_NOT_FOUND, page), throwable);
    }
}
