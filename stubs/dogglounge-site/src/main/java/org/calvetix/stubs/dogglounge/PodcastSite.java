/*
 * Stand-in for the podcast site dogglounge.com, which these machines can't reach: a small local server that serves the
 * audio files (.mp3, .wav) of a folder as podcasts, newest first, in the page layout that DoggloungePodcastDownloader
 * reads. Start it with: java -jar dogglounge-site.jar <folder> [port]
 */
package org.calvetix.stubs.dogglounge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class PodcastSite {

    static final int PODCASTS_PER_PAGE = 3;

    private final File folder;
    private final String base;
    private final HttpServer server;

    /**
     * Serves the podcasts of the folder on the loopback address.
     *
     * @param folder the folder holding the audio files
     * @param port   the port, 0 for any free one
     * @param base   the path of the front page, such as "/podcasts-tiles/"
     */
    public PodcastSite(File folder, int port, String base) throws IOException {
        this.folder = folder;
        this.base = base;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext(base, this::handle);
        this.server.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || !new File(args[0]).isDirectory()) {
            System.err.println("usage: java -jar dogglounge-site.jar <folder of audio files> [port]");
            System.exit(1);
        }
        PodcastSite site = new PodcastSite(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080, "/podcasts-tiles/");
        System.out.println("Serving the podcasts of " + args[0] + " at " + site.url());
    }

    public String url() {
        return "http://localhost:" + this.server.getAddress().getPort() + this.base;
    }

    public void stop() {
        this.server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().substring(this.base.length());
            String site = "http://" + exchange.getRequestHeaders().getFirst("Host") + this.base;
            List<File> podcasts = podcasts();
            if (path.isEmpty() || path.matches("page/\\d{1,9}/")) {
                int pages = Math.max(1, (podcasts.size() + PODCASTS_PER_PAGE - 1) / PODCASTS_PER_PAGE);
                int page = path.isEmpty() ? 1 : Integer.parseInt(path.replaceAll("\\D", ""));
                if (page >= 1 && page <= pages) {
                    long lastModified = this.folder.lastModified();
                    for (File podcast : podcasts) {
                        lastModified = Math.max(lastModified, podcast.lastModified());
                    }
                    sendPage(exchange, lastModified, listing(site, podcasts, page, pages));
                    return;
                }
            } else if (path.startsWith("podcast/") || path.startsWith("files/")) {
                String name = path.substring(path.indexOf('/') + 1).replaceAll("/$", "");
                for (File podcast : podcasts) {
                    if (!podcast.getName().equals(name)) {
                        continue;
                    }
                    if (path.startsWith("files/")) {
                        send(exchange, podcast.lastModified(), "mp3".equals(extension(podcast)) ? "audio/mpeg" : "audio/wav", podcast.length(), () -> Files.newInputStream(podcast.toPath()));
                    } else {
                        sendPage(exchange, podcast.lastModified(), podcastPage(site, podcast));
                    }
                    return;
                }
            }
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private List<File> podcasts() {
        File[] files = this.folder.listFiles(file -> file.isFile() && file.getName().toLowerCase().matches(".*\\.(mp3|wav)"));
        return Arrays.stream(files == null ? new File[0] : files)
                .sorted(Comparator.comparingLong(File::lastModified).reversed().thenComparing(File::getName))
                .toList();
    }

    private static String listing(String site, List<File> podcasts, int page, int pages) {
        StringBuilder html = new StringBuilder("<html><head><title>Podcasts</title></head><body><div class=\"wp-tiles-container\">");
        for (File podcast : podcasts.subList((page - 1) * PODCASTS_PER_PAGE, Math.min(podcasts.size(), page * PODCASTS_PER_PAGE))) {
            html.append("<div class=\"wp-tiles-tile\"><a href=\"").append(site).append("podcast/").append(encode(podcast.getName()))
                    .append("/\">").append(escape(title(podcast))).append("</a></div>");
        }
        html.append("</div><nav>");
        for (int number = 1; number <= pages; number++) {
            html.append("<a class=\"page-numbers\" href=\"").append(site).append("page/").append(number).append("/\">").append(number).append("</a>");
        }
        return html.append("</nav></body></html>").toString();
    }

    private static String podcastPage(String site, File podcast) {
        String title = escape(title(podcast));
        return "<html><head><title>" + title + "</title></head><body><div></div><div><div><div><div><main><article><div>"
                + "<h1>" + title + "</h1><div class=\"entry-content\"><p class=\"powerpress_links powerpress_links_" + extension(podcast) + "\">"
                + "<a class=\"powerpress_link_d\" href=\"" + site + "files/" + encode(podcast.getName()) + "\">Download</a>"
                + "</p></div></div></article></main></div></div></div></div></body></html>";
    }

    private void sendPage(HttpExchange exchange, long lastModified, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        send(exchange, lastModified, "text/html; charset=UTF-8", body.length, () -> new ByteArrayInputStream(body));
    }

    // Answers 304 when the content has not changed since If-Modified-Since, and no body to a HEAD request
    private void send(HttpExchange exchange, long lastModified, String type, long length, Body body) throws IOException {
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        try {
            if (since != null && lastModified / 1000 <= ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond()) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
        } catch (DateTimeParseException e) {
            // An unreadable date asks for the content
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Last-Modified",
                DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(lastModified).atZone(ZoneOffset.UTC)));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, length);
        try (InputStream in = body.open(); OutputStream out = exchange.getResponseBody()) {
            in.transferTo(out);
        }
    }

    private interface Body {
        InputStream open() throws IOException;
    }

    private static String title(File podcast) {
        return podcast.getName().substring(0, podcast.getName().lastIndexOf('.'));
    }

    private static String extension(File podcast) {
        return podcast.getName().substring(podcast.getName().lastIndexOf('.') + 1).toLowerCase();
    }

    private static String encode(String name) {
        return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
