package org.calvetix.filestorage;

import java.io.File;
import java.io.InputStream;

import org.calvetix.filestorage.exceptions.FileNotFoundException;
import org.calvetix.filestorage.exceptions.OperationDeniedException;

/**
 * Allows for storage and retrieval of files. Both outgoing and incoming data uses {@link InputStream}'s for its
 * interfaces in order to avoid having to keep data in memory.
 *
 */
public interface FileStorageService {

    /**
     * Read a file into an {@link InputStream}.
     *
     * @param file pointing to the location from where to read
     * @return An {@link InputStream} containing the files content.
     * @throws FileNotFoundException if a file under the given path cannot be found.
     */
    InputStream readFile(File file) throws FileNotFoundException;

    /**
     * Read a file using the calculated hash of the file path into an {@link InputStream}.
     *
     * @param path the logical path where the file is stored.
     * @return An {@link InputStream} containing the files content.
     * @throws FileNotFoundException if a file under the given path cannot be found.
     */
    InputStream readFile(String path) throws FileNotFoundException;

    /**
     * Returns a file using a calculated hash of the file path into a file object for easier processing.
     *
     * @param filePath the logical path where the file is stored.
     * @return a {@link File} object for the found file.
     * @throws FileNotFoundException if a file under the given path cannot be found.
     */
    File getFile(String filePath) throws FileNotFoundException;

    /**
     * Returns a file using its ID (calculated hash of the original file path) into a file object for easier processing.
     *
     * @param fileId the calculated hash of the original file path.
     * @return a {@link File} object for the found file.
     * @throws FileNotFoundException if a file under the given path cannot be found.
     */
    File getFileById(String fileId) throws FileNotFoundException;

    /**
     * Return the file id representing the location the given file is stored.
     *
     * @param filePath file under which a given InputStream can be found later
     * @return A file ID (the hash of the file path)
     * @throws FileNotFoundException if file cannot be found for the given path
     */
    String getFileId(String filePath) throws FileNotFoundException;

    /**
     * Store an {@link InputStream} in the filestore using a hash of the given filePath file.
     *
     * @param filePath file under which a given InputStream will be found later
     * @param content  to store as a file
     * @return A file ID (the hash of the file path)
     */
    String saveFile(String filePath, InputStream content);

    /**
     * Delete a file from the storage location.
     *
     * @param filePath the logical path where the file is stored.
     * @throws OperationDeniedException if deleting an existing file is not allowed.
     * @throws FileNotFoundException    if a file under the given path cannot be found.
     */
    void deleteFile(String filePath) throws FileNotFoundException, OperationDeniedException;

    /**
     * Delete a file from the storage location.
     *
     * @param fileId the hash of the file path where the file is stored.
     * @throws OperationDeniedException if deleting an existing file is not allowed.
     * @throws FileNotFoundException    if a file under the given path cannot be found.
     */
    void deleteFileById(String fileId) throws FileNotFoundException, OperationDeniedException;
}
