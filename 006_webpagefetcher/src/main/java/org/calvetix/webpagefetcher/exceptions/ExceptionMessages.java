/*
 * Message templates for the package's exceptions; each takes the offending page, host, status code
 * or URL as its one positional argument.
 */
package org.calvetix.webpagefetcher.exceptions;

final class ExceptionMessages {

    static final String WEB_PAGE_NOT_FOUND = "The requested web page '%1$s' was not found";
    static final String HOST_NOT_FOUND = "The requested host '%1$s' is unknown.";
    static final String  HTTP_STATUS= "The server responded with status code '%1$s'";
    static final String INVALID_URL = "The specified URL '%1$s' is invalid";
}
