package org.calvetix.filestorage.exceptions;

import java.util.Locale;

/**
 * Thrown if a file cannot be found.
 *
 */
public class FileNotFoundException extends Exception {

    /**
     * Construct the exception using the given path.
     *
     * @param path path for which no file could be found
     */
    public FileNotFoundException(final String path) {
        // Locale.US keeps formatting independent of the default locale. The path is inserted as
        // given.
        super(String.format(Locale.US, ExceptionMessages.FILE_NOT_FOUND, path));
    }
}
