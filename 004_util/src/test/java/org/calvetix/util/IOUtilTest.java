/*
 * Checks the I/O helpers against real files in a temporary folder. It covers quiet closing,
 * reading files, classpath resources and properties, storing a stream, and downloading a URL while
 * a console progress monitor prints its percentage. Copied content is pseudo-random bytes from a
 * seeded Random, compared byte for byte with the source.
 */
package org.calvetix.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.duckasteroid.progress.base.format.CompoundFormat;
import io.github.duckasteroid.progress.base.format.elements.Percentage;
import io.github.duckasteroid.progress.console.ConsoleProgress;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IOUtilTest {

    @TempDir
    Path folder;

    @Test
    void closeQuietlyClosesAllAndSwallowsFailures() {
        boolean[] closed = new boolean[1];
        // The first closeable fails, the second is null and the third records its call; reaching
        // the flag shows that neither a failure nor a null stops the closes after it, and nothing
        // is thrown.
        IOUtil.closeQuietly(() -> {
            throw new IOException("broken");
        }, null, () -> closed[0] = true);
        // A null array as a whole is accepted too; the cast makes the null the varargs array
        // itself.
        IOUtil.closeQuietly((AutoCloseable[]) null);
        assertTrue(closed[0]);
    }

    @Test
    void readsFilesResourcesAndProperties() throws IOException {
        // Files.writeString writes UTF-8, so reading ä back intact shows that readFromFile decodes
        // UTF-8.
        Path file = Files.writeString(this.folder.resolve("a.txt"), "äb");
        assertEquals("äb", IOUtil.readFromFile(file.toString()));
        // The JDK's exception is named in full; a missing file raises it here.
        assertThrows(java.io.FileNotFoundException.class, () -> IOUtil.readFromFile(this.folder.resolve("none").toString()));
        assertEquals("greeting=hello\n", IOUtil.readResource("util-test.properties"));
        assertEquals("hello", IOUtil.readPropertiesFromFile("util-test.properties").getProperty("greeting"));
    }

    @Test
    void storeFileCopiesTheStream() throws IOException {
        byte[] content = randomBytes(10_000);
        Path target = this.folder.resolve("stored.bin");
        IOUtil.storeFile(new ByteArrayInputStream(content), target.toString());
        assertArrayEquals(content, Files.readAllBytes(target));
        // The overload with an extra int argument, writing over the file from the first call, must
        // leave the same bytes.
        IOUtil.storeFile(new ByteArrayInputStream(content), target.toString(), 1);
        assertArrayEquals(content, Files.readAllBytes(target));
    }

    @Test
    void downloadFileCopiesTheUrlAndReportsProgress() throws IOException {
        byte[] content = randomBytes(50_000);
        Path source = Files.write(this.folder.resolve("source.bin"), content);
        Path target = this.folder.resolve("target.bin");
        // The progress monitor writes to System.out, so printed captures it, and the last
        // percentage shown must be 100%.
        String printed = UtilTest.printed(() -> {
            try {
                IOUtil.downloadFile(source.toUri().toURL(), content.length, target.toString(),
                        ConsoleProgress.createConsoleMonitor(new CompoundFormat(new Percentage()), false), 1);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        assertArrayEquals(content, Files.readAllBytes(target));
        assertTrue(printed.contains("100%"), printed);
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        // Seeding with the length makes every run produce the same bytes.
        new Random(length).nextBytes(bytes);
        return bytes;
    }
}
