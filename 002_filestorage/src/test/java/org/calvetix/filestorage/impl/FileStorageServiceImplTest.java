/*
 * Exercises the file store end to end in a temporary folder, building a service from a location,
 * depth and length, then saving, finding, reading and deleting through both the path and the id
 * methods. A saved path is stored under its hash split into nested folders, and the id is that
 * relative path with a leading slash. Lookups that miss, or ids that point outside the store, must
 * raise the store's own FileNotFoundException. A location that cannot become a folder must fail at
 * construction with NoWriteAccessException.
 */
package org.calvetix.filestorage.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.calvetix.filestorage.FileStorageService;
import org.calvetix.filestorage.config.FileStorageConfiguration;
import org.calvetix.filestorage.exceptions.FileNotFoundException;
import org.calvetix.filestorage.exceptions.NoWriteAccessException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileStorageServiceImplTest {

    @TempDir
    Path folder;

    /**
     * Builds a new service on each call; the constructor already creates the location folder, as
     * the first test checks right after this returns.
     */
    private FileStorageService store(String location, int depth, int length) {
        FileStorageConfiguration configuration = new FileStorageConfiguration();
        configuration.setLocation(location);
        configuration.setDepth(depth);
        configuration.setLength(length);
        return new FileStorageServiceImpl(configuration);
    }

    private static String read(InputStream stream) throws IOException {
        // Try-with-resources on the existing variable closes the stream the store handed out, so
        // no file handle stays open in the temporary folder.
        try (stream) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void savesUnderTheHashOfThePathAndFindsItAgain() throws Exception {
        Path location = this.folder.resolve("store");
        FileStorageService store = store(location.toString(), 3, 2);
        assertTrue(Files.isDirectory(location));

        // SHA-256 of "example.com/page"
        String hash = "d641f3ecfa3d1007cb7e145a76a12b4d969513a43ec173d57480df068534f9b8";
        String id = store.saveFile("example.com/page", new ByteArrayInputStream("<html/>".getBytes(StandardCharsets.UTF_8)));
        // Depth 3 and length 2 give three folders of two characters each, taken in order from the
        // start of the hash: d6, 41, f3, then the full hash as the file name.
        assertEquals("/d6/41/f3/" + hash, id);
        // The id starts with a slash, so that slash is cut off to resolve the id relative to the
        // location instead of as an absolute path.
        assertTrue(Files.isRegularFile(location.resolve(id.substring(1))));

        assertEquals("<html/>", read(store.readFile("example.com/page")));
        File file = store.getFile("example.com/page");
        // The File overload must read the same bytes as the path overload, and getFileById must
        // yield an equal File.
        assertEquals("<html/>", read(store.readFile(file)));
        assertEquals(file, store.getFileById(id));
        assertEquals(id, store.getFileId("example.com/page"));

        store.deleteFile("example.com/page");
        assertThrows(FileNotFoundException.class, () -> store.getFile("example.com/page"));
        // An empty stream still creates a stored file, since deleting it by its id must succeed
        // before the read fails.
        store.saveFile("other", new ByteArrayInputStream(new byte[0]));
        store.deleteFileById(store.getFileId("other"));
        assertThrows(FileNotFoundException.class, () -> store.readFile("other"));
    }

    @Test
    void unknownPathsAndIdsOutsideTheStoreAreNotFound() throws IOException {
        Path location = this.folder.resolve("store");
        FileStorageService store = store(location.toString(), 2, 2);
        // The secret file really exists one level above the store, so the lookups below fail
        // because the id leaves the store, not because nothing is there.
        Files.writeString(this.folder.resolve("secret"), "outside");
        assertThrows(FileNotFoundException.class, () -> store.getFile("unknown"));
        assertThrows(FileNotFoundException.class, () -> store.getFileId("unknown"));
        assertThrows(FileNotFoundException.class, () -> store.getFileById("/../secret"));
        // An empty id resolves to no stored file either.
        assertThrows(FileNotFoundException.class, () -> store.getFileById(""));
        assertThrows(FileNotFoundException.class, () -> store.deleteFileById("/../secret"));
        // readFile with a File that does not exist also reports the store's exception rather than
        // the JDK's.
        assertThrows(FileNotFoundException.class, () -> store.readFile(this.folder.resolve("none").toFile()));
    }

    @Test
    void aStoreThatCannotBeCreatedHasNoWriteAccess() throws IOException {
        Path file = Files.writeString(this.folder.resolve("file"), "a file, not a folder");
        // A regular file sits where the store's parent folder should be, so no folder can be
        // created under it.
        assertThrows(NoWriteAccessException.class, () -> store(file.resolve("store").toString(), 2, 2));
    }
}
