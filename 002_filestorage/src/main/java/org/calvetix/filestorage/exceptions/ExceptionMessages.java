package org.calvetix.filestorage.exceptions;

/**
 * Container class for debug, log and exception messages. Please add static definitions for re-use.
 *
 */
final class ExceptionMessages {

    /**
     * File not found at path '{@link String}'.
     */
    static final String FILE_NOT_FOUND = "The file with path '%1$s' was not found.";

    /**
     * {@link String} operation denied for file '{@link String}'.
     */
    static final String OPERATION_DENIED = "%1$s operation denied for file '%2$s'";

    /**
     * No write access to '{@link String}'.
     */
    static final String NO_WRITE_ACCESS = "No write access to '%1$s";
}
