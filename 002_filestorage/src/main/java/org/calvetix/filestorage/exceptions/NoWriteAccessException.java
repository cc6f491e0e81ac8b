package org.calvetix.filestorage.exceptions;

import java.util.Locale;

/**
 * Indicate that the application is trying to perform an operation which it does not have the required permissions for.
 *
 */
public class NoWriteAccessException extends RuntimeException {

    /**
     * Construct the exception using the given path for which this is thrown.
     *
     * @param path for which no operation can be performed
     */
    public NoWriteAccessException(final String path) {
        // Unchecked, so the service constructor can raise it without a throws clause when the
        // store folder cannot be created.
        super(String.format(Locale.US, ExceptionMessages.NO_WRITE_ACCESS, path));
    }
}
