/*
 * Launches the packaged jar as a separate java process in a temporary working folder and checks
 * its exit code, standard output and standard error. The java executable comes from the running
 * JDK, and the jar path and expected version come from the jar and version system properties.
 * Tests cover help and version output, a missing output folder, an output folder taken from a
 * properties file under conf, and rejected page and range arguments.
 */
package org.calvetix.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.calvetix.stubs.dogglounge.PodcastSite;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the packaged jar in a working folder of its own, as its users do.
 */
class MainIT {

    @TempDir
    Path folder;

    private record Run(int exitCode, String out, String err) {
    }

    private Run run(List<String> javaOptions, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(javaOptions);
        // The path is made absolute because the child runs in the temporary folder, where a
        // relative jar path would not resolve.
        command.addAll(List.of("-jar", new File(System.getProperty("jar")).getAbsolutePath()));
        command.addAll(List.of(args));
        Path out = this.folder.resolve("out.txt");
        Path err = this.folder.resolve("err.txt");
        // Output goes to files rather than pipes, so the child never blocks on a full pipe while
        // waitFor waits; both files are read only after it exits.
        Process process = new ProcessBuilder(command).directory(this.folder.toFile())
                .redirectOutput(out.toFile()).redirectError(err.toFile()).start();
        int exitCode = process.waitFor();
        return new Run(exitCode, Files.readString(out, StandardCharsets.UTF_8), Files.readString(err, StandardCharsets.UTF_8));
    }

    @Test
    void helpPrintsTheUsageAndVersionTheManifestsVersion() throws Exception {
        Run help = run(List.of(), "-h");
        assertEquals(0, help.exitCode());
        assertTrue(help.out().startsWith("usage: dogglounge-podcast-downloader [-h | -v]"), help.out());
        assertTrue(help.out().contains("-u,--update"), help.out());
        Run version = run(List.of(), "-v");
        // The version flag prints only the version, compared after trimming the line ending.
        assertEquals(System.getProperty("version"), version.out().trim());
    }

    @Test
    void withoutAnOutputFolderItFails() throws Exception {
        // A page is given but no -o, so the run fails with code 1 and still shows the usage on
        // standard output.
        Run run = run(List.of(), "-p", "1");
        assertEquals(1, run.exitCode());
        assertTrue(run.err().contains("No output folder defined!"), run.err());
        assertTrue(run.out().startsWith("usage:"), run.out());
    }

    @Test
    void theOutputFolderComesFromThePropertiesFile() throws Exception {
        Path audio = Files.createDirectory(this.folder.resolve("audio"));
        PodcastSite site = MainTest.startSite(audio);
        try {
            Files.createDirectory(this.folder.resolve("conf"));
            // The relative folder podcasts resolves in the child's working folder, the temporary
            // folder, where the assertion below looks for the file.
            Files.writeString(this.folder.resolve("conf/dogglounge.properties"), "org.calvetix.utilities.music.dogglounge.outputFolder=podcasts\n");
            // The site URL must go to the child JVM as -D, since a system property set in this JVM
            // would not reach it.
            Run run = run(List.of("-D" + MainTest.URL_PROPERTY + "=" + site.url()), "-l", site.url() + "podcast/ep1.mp3/");
            assertEquals(0, run.exitCode(), run.err());
            assertArrayEquals(Files.readAllBytes(audio.resolve("ep1.mp3")), Files.readAllBytes(this.folder.resolve("podcasts/ep1.mp3")));
        } finally {
            site.stop();
        }
    }

    @Test
    void badPagesAndRangesFail() throws Exception {
        // 3 lacks a dash, a and b are not numbers, and in 3-2 the end lies below the start.
        String[][] cases = {
                {"-p", "one", "The page must be a number"},
                {"-r", "3", "Invalid page range was provided 3."},
                {"-r", "a-3", "Invalid start range a."},
                {"-r", "1-b", "Invalid end range b."},
                {"-r", "3-2", "The end range cannot be less than or equal to start range."}};
        for (String[] test : cases) {
            // -o is given, so only the page or range argument can be at fault; each case must exit
            // with 1 and print its message to standard error.
            Run run = run(List.of(), "-o", "out", test[0], test[1]);
            assertEquals(1, run.exitCode(), test[1]);
            assertTrue(run.err().contains(test[2]), run.err());
        }
    }
}
