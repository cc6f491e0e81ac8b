/*
 * Calls Main.main in this JVM against a local podcast site built from seven generated mp3 files,
 * then checks which files land in the output folder and that each equals its source byte for byte.
 * The site URL reaches Main through a system property set before each test and cleared after it.
 * Tests cover downloading all pages, one page, a range, one link and an update, whether existing
 * files are kept or fetched again, and a download cut by a connection reset on a hand-written
 * socket server.
 */
package org.calvetix.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.calvetix.stubs.dogglounge.PodcastSite;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each mode of the program against a local stand-in of the site, three podcasts a page, ep1 the newest of seven.
 * Each test has a site path of its own, since the page cache in lib/filestore stays between runs.
 */
class MainTest {

    /**
     * Package-visible so that MainIT can pass the same property to its child process.
     */
    static final String URL_PROPERTY = "org.calvetix.utilities.music.dogglounge.url";

    @TempDir
    Path folder;

    private Path audio;
    private Path out;
    private PodcastSite site;

    @BeforeEach
    void start() throws IOException {
        this.audio = Files.createDirectory(this.folder.resolve("audio"));
        this.out = this.folder.resolve("out");
        this.site = startSite(this.audio);
        System.setProperty(URL_PROPERTY, this.site.url());
    }

    /**
     * Episode i holds 1000 × i seeded random bytes, so ep1 has 1000 and ep2 has 2000, and its
     * modified time lies i minutes before a fixed instant; MainIT reuses this to build its own
     * site.
     */
    static PodcastSite startSite(Path audio) throws IOException {
        for (int i = 1; i <= 7; i++) {
            byte[] content = new byte[1000 * i];
            new Random(i).nextBytes(content);
            Files.setLastModifiedTime(Files.write(audio.resolve("ep" + i + ".mp3"), content), FileTime.fromMillis(1_000_000_000_000L - i * 60_000L));
        }
        return new PodcastSite(audio.toFile(), 0, "/" + UUID.randomUUID() + "/podcasts-tiles/");
    }

    @AfterEach
    void stop() {
        this.site.stop();
        System.clearProperty(URL_PROPERTY);
    }

    private Set<String> run(String... args) throws Exception {
        // Every run gets -o first; the names go into a TreeSet so comparisons with episodes do not
        // depend on listing order, and each file is compared with the source of the same name.
        Main.main(Stream.concat(Stream.of("-o", this.out.toString()), Stream.of(args)).toArray(String[]::new));
        Set<String> files = new TreeSet<>();
        try (Stream<Path> list = Files.list(this.out)) {
            list.forEach(file -> files.add(file.getFileName().toString()));
        }
        for (String file : files) {
            assertArrayEquals(Files.readAllBytes(this.audio.resolve(file)), Files.readAllBytes(this.out.resolve(file)), file);
        }
        return files;
    }

    private static Set<String> episodes(int... numbers) {
        Set<String> names = new TreeSet<>();
        for (int number : numbers) {
            names.add("ep" + number + ".mp3");
        }
        return names;
    }

    @Test
    void withoutAModeEveryPageIsDownloaded() throws Exception {
        // Seven episodes at three a page span three pages, and all of them arrive.
        assertEquals(episodes(1, 2, 3, 4, 5, 6, 7), run());
    }

    @Test
    void pageDownloadsOnePage() throws Exception {
        // Page 2 holds the fourth to sixth newest, ep4 to ep6.
        assertEquals(episodes(4, 5, 6), run("-p", "2"));
    }

    @Test
    void rangeDownloadsItsPages() throws Exception {
        // Pages 2 and 3 give ep4 to ep6 plus ep7, the only episode on page 3.
        assertEquals(episodes(4, 5, 6, 7), run("-r", "2-3"));
    }

    @Test
    void linkDownloadsOnePodcast() throws Exception {
        assertEquals(episodes(3), run("-l", this.site.url() + "podcast/ep3.mp3/"));
    }

    @Test
    void updateStopsAtTheFirstPodcastPageAlreadyFetched() throws Exception {
        // Fetching ep2 by link caches its page; the update then takes the newer ep1 and stops on
        // reaching ep2's page, so the set holds ep1 plus ep2 from this first run.
        run("-l", this.site.url() + "podcast/ep2.mp3/");
        assertEquals(episodes(1, 2), run("-u"));
    }

    @Test
    void aFileWithTheServersLengthIsKeptAndOneOfAnotherLengthFetchedAgain() throws Exception {
        // ep1 on the server has 1000 bytes, the same length as this local file, whose zero bytes
        // differ from the server's, so keeping them shows no download; ep2 has 2000 bytes there
        // against 5 here and must be fetched again.
        Files.createDirectory(this.out);
        byte[] sameLength = new byte[1000];
        Files.write(this.out.resolve("ep1.mp3"), sameLength);
        Files.write(this.out.resolve("ep2.mp3"), new byte[5]);
        // Called directly rather than through run, whose byte comparison would fail on the kept
        // ep1.
        Main.main(new String[]{"-o", this.out.toString(), "-p", "1"});
        assertArrayEquals(sameLength, Files.readAllBytes(this.out.resolve("ep1.mp3")));
        assertArrayEquals(Files.readAllBytes(this.audio.resolve("ep2.mp3")), Files.readAllBytes(this.out.resolve("ep2.mp3")));
        assertArrayEquals(Files.readAllBytes(this.audio.resolve("ep3.mp3")), Files.readAllBytes(this.out.resolve("ep3.mp3")));
    }

    @Test
    void aDownloadCutByAConnectionResetIsTriedAgain() throws Exception {
        byte[] content = Files.readAllBytes(this.audio.resolve("ep1.mp3"));
        AtomicInteger gets = new AtomicInteger();
        // A raw ServerSocket is used because the reply must be cut off halfway through the body.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            String site = "http://localhost:" + server.getLocalPort() + "/";
            // Serves a podcast page and its audio file, and resets the connection halfway through the first download
            Thread thread = new Thread(() -> {
                while (!server.isClosed()) {
                    try (Socket socket = server.accept()) {
                        // ISO-8859-1 maps each byte to one char, so the request line is read byte
                        // for byte.
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                        String request = in.readLine();
                        while (!in.readLine().isEmpty()) {
                            // skip the headers
                        }
                        // Any request naming ep1.mp3 gets the audio; every other path, including
                        // the random link below, gets a podcast page whose download link points at
                        // ep1.mp3 on this server.
                        boolean audioFile = request.contains("ep1.mp3");
                        byte[] body = audioFile ? content : ("<html><body><div><div class=\"entry-content\"><p class=\"powerpress_links powerpress_links_mp3\">"
                                + "<a class=\"powerpress_link_d\" href=\"" + site + "ep1.mp3\">Download</a></p></div></div></body></html>").getBytes(StandardCharsets.UTF_8);
                        OutputStream out = socket.getOutputStream();
                        // The header announces the full length even for the cut reply, so that
                        // reply falls short of its declared size; Connection: close gives each
                        // request a new socket.
                        out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + (audioFile ? "audio/mpeg" : "text/html") + "\r\nContent-Length: " + body.length
                                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                        // Only the first GET of the audio is cut; other GETs get the whole body,
                        // and any other method gets only the headers.
                        if (request.startsWith("GET") && audioFile && gets.incrementAndGet() == 1) {
                            out.write(body, 0, body.length / 2);
                            out.flush();
                            // The pause lets the client read the first half before the reset.
                            Thread.sleep(300);
                            // Linger with a timeout of 0 makes the close at the end of the try
                            // block reset the connection instead of ending it normally.
                            socket.setSoLinger(true, 0);
                        } else if (request.startsWith("GET")) {
                            out.write(body);
                        }
                    } catch (IOException | InterruptedException e) {
                        // the server was closed
                    }
                }
            });
            thread.start();
            // Main.main runs to completion here; leaving the try then closes the server socket, so
            // accept throws in the thread and its loop ends.
            Main.main(new String[]{"-o", this.out.toString(), "-l", site + UUID.randomUUID() + "/"});
        }
        assertArrayEquals(content, Files.readAllBytes(this.out.resolve("ep1.mp3")));
        // Two audio GETs: the one reset halfway and the retry that completed the file.
        assertEquals(2, gets.get());
    }
}
