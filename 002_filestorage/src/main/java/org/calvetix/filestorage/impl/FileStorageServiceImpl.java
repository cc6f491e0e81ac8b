package org.calvetix.filestorage.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.calvetix.common.exceptions.InputOutputException;
import org.calvetix.common.exceptions.UnexpectedException;
import org.calvetix.filestorage.FileOperation;
import org.calvetix.filestorage.FileStorageService;
import org.calvetix.filestorage.config.FileStorageConfiguration;
import org.calvetix.filestorage.exceptions.FileNotFoundException;
import org.calvetix.filestorage.exceptions.NoWriteAccessException;
import org.calvetix.filestorage.exceptions.OperationDeniedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Default implementation of the module's {@link FileStorageService}. The file store and its folder hierarchy is configured using {@link FileStorageConfiguration}.
 * <p>
 * The logical file paths are hashed using the sha-256 algorithm. This is to prevent having all files in a single directory.
 * <p>
 * Assume a depth of 2 and a length of 2: <br>
 * <pre>
 *     {ROOT}/
 *      8e/14/8e149f4953f58ec94c0ccbab93e1203c2541cc9bdc7e06d4a3ce2ed3ad2305c4
 *     {ROOT}/
 *      a6/66/a666ab2c680ddb293adc4c9da22a6a65d0f53c6ca74d4c4eafe59e680406ab66
 *     {ROOT}/
 *      58/a2/58a24292a6ad386e1c196678433392257d5e23c4d2d9bdc7c1c96a7309ef7ad4
 * </pre>
 * <br>
 * Assume a depth of 3 and a length of 2: <br>
 * <pre>
 *     {ROOT}/
 *      8e/14/9f/8e149f4953f58ec94c0ccbab93e1203c2541cc9bdc7e06d4a3ce2ed3ad2305c4
 *     {ROOT}/
 *      a6/66/ab/a666ab2c680ddb293adc4c9da22a6a65d0f53c6ca74d4c4eafe59e680406ab66
 *     {ROOT}/
 *      58/a2/42/58a24292a6ad386e1c196678433392257d5e23c4d2d9bdc7c1c96a7309ef7ad4
 * </pre>
 *
 */
@Service
public class FileStorageServiceImpl implements FileStorageService {

    private static final Logger log = LoggerFactory.getLogger(FileStorageServiceImpl.class);

    /**
     * Buffer size for reading and writing input/output stream.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Algorithm used for hashing.
     */
    private static final String SHA_256 = "SHA-256";

    /**
     * Platform specific file separator.
     *
     * @see File#separator
     */
    private static final String SEPARATOR = File.separator;

    /**
     * The location of the filestore.
     */
    private final File fileStore;

    /**
     * The configured location of the filestore as a string.
     */
    private final String fileStoreLocation;

    /**
     * The configured depth of the folder hierarchy.
     */
    private final int depth;

    /**
     * The configured length of a folder name.
     */
    private final int length;

    /**
     * Constructor injecting the configuration for the file storage service.
     *
     * @param fileStorageConfiguration the configuration holding the locations and other values.
     */
    public FileStorageServiceImpl(final FileStorageConfiguration fileStorageConfiguration) {
        this.fileStoreLocation = fileStorageConfiguration.getLocation();
        this.fileStore = new File(this.fileStoreLocation);
        // A missing store is created at startup. If mkdirs fails, the unchecked
        // NoWriteAccessException stops construction of the service.
        if (!fileStore.exists()) {
            log.warn("The file storage location '{}' does no exist! Creating a new one", fileStoreLocation);
            if (!fileStore.mkdirs()) {
                throw new NoWriteAccessException(this.fileStoreLocation);
            }
        }
        // Depth and length are not checked here. Since hash() slices the 64-character hex string,
        // depth * length above 64 fails with StringIndexOutOfBoundsException on first use.
        this.depth = fileStorageConfiguration.getDepth();
        this.length = fileStorageConfiguration.getLength();
    }

    /**
     * Read a file into an {@link InputStream}.
     *
     * @param file pointing to the location from where to read
     * @return An {@link InputStream} containing the files content.
     * @throws FileNotFoundException if a file under the given path cannot be found.
     */
    @Override
    public InputStream readFile(final File file) throws FileNotFoundException {
        log.debug("Reading file '{}'", file.getAbsolutePath());
        try {
            // The caller must close the returned stream. FileInputStream also reports a directory
            // or an unreadable file as not found, so those map to the same exception.
            return new FileInputStream(file);
        } catch (final java.io.FileNotFoundException e) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
    }

    /**
     * Read a file using the calculated hash of the file path into an {@link InputStream}.
     *
     * @param path the logical path where the file is stored.
     * @return An {@link InputStream} containing the files content.
     * @throws FileNotFoundException if a file under the given path cannot be found.
     */
    @Override
    public InputStream readFile(final String path) throws FileNotFoundException {
        return readFile(getFile(path));
    }

    @Override
    public File getFile(final String filePath) throws FileNotFoundException {
        try {
            return getFileById(hash(filePath));
        } catch (final NoSuchAlgorithmException e) {
            throw new UnexpectedException(e, e.getMessage());
        }
    }

    @Override
    public File getFileById(final String id) throws FileNotFoundException {
        // The id is appended to the location as raw text. Ids from hash() begin with the
        // separator, so the result lands below the location. isInFileStore then rejects ids that
        // climb out with "..", and also the root itself.
        final File file = new File(fileStoreLocation + id);
        if (!isInFileStore(file) || !file.exists()) {
            throw new FileNotFoundException(fileStoreLocation + id);
        }
        log.debug("Retrieving file '{}' from '{}'", file.getName(), id);
        return file;
    }

    /**
     * Return the file id representing the location the given file is stored.
     *
     * @param filePath file under which a given InputStream can be found later
     * @return A file ID (the hash of the file path)
     * @throws FileNotFoundException if file cannot be found for the given path
     */
    @Override
    public String getFileId(final String filePath) throws FileNotFoundException {
        try {
            final String fileId = hash(filePath);
            // This will trigger exception if no file exists
            getFileById(fileId);
            return fileId;
        } catch (NoSuchAlgorithmException e) {
            throw new UnexpectedException(e, e.getMessage());
        }
    }

    /**
     * Store an {@link InputStream} in the filestore using a hash of the given filePath file.
     *
     * @return A file ID (the hash of the file path)
     * @param filePath file under which a given InputStream will be found later
     * @param content to store as a file
     * @throws UnexpectedException if directory could not be created
     * @throws InputOutputException if writing to file does not work
     */
    @Override
    public String saveFile(final String filePath, final InputStream content) {
        try {
            File folder = fileStore;
            final String hash = hash(filePath);
            // We don't need to create the filestore.
            final int prefixedLength = this.length + 1;
            for (int l = 0; l < depth; l++) {
                final int lastPosition = l * prefixedLength;
                // The hash string holds separators, so each level is length + 1 characters. With
                // length 2 the slices are [0,3) "/8e" and [3,6) "/14". This relies on the
                // separator being a single character.
                final File level = new File(folder.getAbsolutePath() + hash.substring(lastPosition, lastPosition + prefixedLength));
                if (!level.exists()) {
                    // mkdir also fails when another writer created the folder first. It is only an
                    // error if no directory exists afterwards.
                    if (!level.mkdir() && !level.isDirectory()) {
                        throw new UnexpectedException("Unable to create directory " + level.getAbsolutePath());
                    }
                }
                folder = level;
            }
            log.debug("Storing file '{}' under '{}'", filePath, hash);
            // Folders exist now. storeStream overwrites any file already stored under the same
            // hash.
            return storeStream(content, hash);
        } catch (final UnsupportedEncodingException | NoSuchAlgorithmException e) {
            throw new UnexpectedException(e, e.getMessage());
        } catch (final IOException e) {
            throw new InputOutputException(e, e.getMessage());
        }
    }

    @Override
    public void deleteFile(final String filePath) throws FileNotFoundException, OperationDeniedException {
        try {
            deleteFileById(hash(filePath));
        } catch (final NoSuchAlgorithmException e) {
            throw new UnexpectedException(e, e.getMessage());
        }
    }

    @Override
    public void deleteFileById(final String id) throws FileNotFoundException, OperationDeniedException {
        try {
            final File file = getFileById(id);
            // Unwritable files are refused before any delete attempt. getFileById has already
            // thrown for ids outside the store or for files that do not exist.
            if (!file.canWrite()) {
                throw new OperationDeniedException(FileOperation.DELETE, file.getAbsolutePath());
            }
            // Any IOException here surfaces as the unchecked InputOutputException.
            Files.delete(file.toPath());
        } catch (final IOException e) {
            throw new InputOutputException(e, e.getMessage());
        }
    }

    /**
     * Check whether the given file lies below the filestore location.
     *
     * @param file the file to check
     * @return true if the normalized path of the file is inside the filestore.
     */
    private boolean isInFileStore(final File file) {
        try {
            final Path base = fileStore.toPath().toAbsolutePath().normalize();
            final Path target = file.toPath().toAbsolutePath().normalize();
            // The root itself is excluded, so an id resolving to it is never returned as a file.
            // Path.startsWith compares whole name elements, so a sibling folder such as
            // "filestore2" does not match.
            return !target.equals(base) && target.startsWith(base);
        } catch (final InvalidPathException e) {
            // An unparsable path counts as outside the store, so callers report it as
            // FileNotFoundException.
            return false;
        }
    }

    /**
     * Helper method to store an {@link InputStream} as a file in the filestore using a buffered read.
     *
     * @param content to store as a file
     * @param hash of a filePath path where this file can be found
     * @return The file id.
     * @throws IOException if a reading/writing error occurs.
     */
    private String storeStream(final InputStream content, final String hash) throws IOException {
        final File targetFile = new File(fileStoreLocation + hash);

        try (final OutputStream outStream = new FileOutputStream(targetFile)) {
            int bytesRead;
            final byte[] buffer = new byte[BUFFER_SIZE];
            // Content is read to its end but not closed here, so the caller keeps ownership. An
            // empty stream produces an empty file.
            while ((bytesRead = content.read(buffer)) != -1) {
                outStream.write(buffer, 0, bytesRead);
            }
            return hash;
        }
    }

    /**
     * Calculate the relative storage path of the given {@link String}: its sha-256 hex-representation, preceded by
     * the folder levels taken from the start of that hash.
     *
     * @param name of the file path for which a hash should be calculated.
     * @return The folder levels and the hex-representation of the given {@link String} hashed with sha-256.
     * @throws NoSuchAlgorithmException if the algorithm SHA-256 cannot be found.
     */
    private String hash(final String name) throws NoSuchAlgorithmException {
        final MessageDigest md = MessageDigest.getInstance(SHA_256);
        // UTF-8 fixes the bytes that are hashed, so the same path gives the same id whatever the
        // platform default charset is.
        md.update(name.getBytes(StandardCharsets.UTF_8));
        // Signum 1 keeps the digest positive, and %064x pads with leading zeros. The hex is
        // therefore always 64 characters, and the folder slices stay aligned even when a digest
        // starts with zero bytes.
        final String hp = String.format("%064x", new BigInteger(1, md.digest()));
        final StringBuilder builder = new StringBuilder();
        // With depth 2, length 2 and hex "8e149f..." this builds "/8e/14/8e149f...": folders
        // first, full hash last.
        for (int d = 0; d < this.depth; d++) {
            final int lastPos = d * this.length;
            builder.append(SEPARATOR).append(hp, lastPos, lastPos + this.length);
        }
        builder.append(SEPARATOR).append(hp);
        return builder.toString();
    }
}
