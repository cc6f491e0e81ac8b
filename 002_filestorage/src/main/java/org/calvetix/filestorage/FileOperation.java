package org.calvetix.filestorage;

/**
 * Type of file operations which can be performed.
 *
 */
public enum FileOperation {

    /**
     * Write content to file, overwrites existing files.
     */
    WRITE,
    /**
     * Delete an existing file.
     */
    DELETE,
    /**
     * Read from file.
     */
    READ;

}
