/*
 * Scrapes the listing pages of a podcast site and saves each episode's audio file into an output
 * folder. A listing page is fetched through the WebPageFetcherService. Each tile's link is fetched
 * as a podcast page, whose MP3 or WAV link is downloaded with progress shown on one shared console
 * monitor. A file already on disk with the same size as the remote content length is skipped.
 * Update mode walks only the front page and stops at the first podcast that is not downloaded.
 */
package org.calvetix.utilities.music.dogglounge;

import io.github.duckasteroid.progress.ProgressMonitor;
import io.github.duckasteroid.progress.base.format.CompoundFormat;
import io.github.duckasteroid.progress.base.format.ProgressFormat;
import io.github.duckasteroid.progress.base.format.elements.Percentage;
import io.github.duckasteroid.progress.base.format.elements.ProgressBar;
import io.github.duckasteroid.progress.base.format.elements.Spinner;
import io.github.duckasteroid.progress.base.format.elements.StaticString;
import io.github.duckasteroid.progress.base.format.elements.Status;
import io.github.duckasteroid.progress.base.format.elements.StringWrapper;
import io.github.duckasteroid.progress.base.format.elements.TaskName;
import io.github.duckasteroid.progress.console.Colourizer;
import io.github.duckasteroid.progress.console.ConsoleProgress;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Optional;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.calvetix.common.exceptions.InputOutputException;
import org.calvetix.filestorage.config.FileStorageConfiguration;
import org.calvetix.filestorage.impl.FileStorageServiceImpl;
import org.calvetix.http.client.HTTPClient;
import org.calvetix.http.client.HTTPRequest;
import org.calvetix.http.client.response.HTTPResponse;
import org.calvetix.util.ConsoleANSIColor;
import org.calvetix.util.ConsoleANSISymbol;
import org.calvetix.util.ConsoleUtil;
import org.calvetix.util.IOUtil;
import org.calvetix.util.policy.retry.ExponentialBackOffRetryPolicy;
import org.calvetix.util.policy.retry.RetryPolicy;
import org.calvetix.webpagefetcher.FetchedResult;
import org.calvetix.webpagefetcher.WebPageFetcherService;
import org.calvetix.webpagefetcher.config.WebPageFetcherConfiguration;
import org.calvetix.webpagefetcher.exceptions.HostNotFoundException;
import org.calvetix.webpagefetcher.exceptions.InvalidURLException;
import org.calvetix.webpagefetcher.exceptions.WebPageNotFoundException;
import org.calvetix.webpagefetcher.impl.WebPageFetcherServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DoggloungePodcastDownloader {
    private static final Logger log = LoggerFactory.getLogger(DoggloungePodcastDownloader.class);
    private static final String URL_PROPERTY = "org.calvetix.utilities.music.dogglounge.url";

    /**
     * Read from the system properties once, when the instance is created; the default is used when
     * the property is unset.
     */
    private final String siteUrl = System.getProperty(URL_PROPERTY, "https://dogglounge.com/podcasts-tiles/");
    /**
     * Template for listing pages after the first. For page 3 it becomes siteUrl +
     * "page/3/#wp_tiles_1".
     */
    private final String pageUrl = siteUrl + "page/##PAGE_NUMBER##/#wp_tiles_1";

    private final WebPageFetcherService webPageFetcherService;
    private final HTTPClient client;
    private final ProgressMonitor progressMonitor;

    public DoggloungePodcastDownloader() {
        this(new WebPageFetcherServiceImpl(new FileStorageServiceImpl(new FileStorageConfiguration()),
                        new WebPageFetcherConfiguration()),
                new HTTPClient());
    }

    /**
     * Takes the fetcher and HTTP client as given. It builds one console progress format: a green
     * ten-character bar between vertical lines, a yellow spinner, percentage, task name and "-
     * status".
     */
    public DoggloungePodcastDownloader(
            WebPageFetcherService webPageFetcherService,
            HTTPClient httpClient) {
        this.webPageFetcherService = webPageFetcherService;
        this.client = httpClient;
        final ProgressFormat format = new CompoundFormat(
                new Colourizer(
                        Colourizer.Color.GREEN.getCode(),
                        StringWrapper.wrap(
                                String.valueOf(ConsoleANSISymbol.BOX_DRAWINGS_LIGHT_VERTICAL.getUnicode()),
                                new ProgressBar(10, new char[]{ConsoleANSISymbol.FULL_BLOCK.getUnicode(), ConsoleANSISymbol.FULL_BLOCK.getUnicode(), ' '}),
                                String.valueOf(ConsoleANSISymbol.BOX_DRAWINGS_LIGHT_VERTICAL.getUnicode())
                        )
                ),
                StaticString.WHITESPACE,
                new Colourizer(Colourizer.Color.YELLOW.getCode(), new Spinner(Spinner.SPINNER_SLASHES)),
                StaticString.WHITESPACE,
                new Percentage(),
                StaticString.WHITESPACE,
                new TaskName(),
                StaticString.WHITESPACE,
                StringWrapper.prefix("- ", new Status())
        );
        // Single monitor for the instance; downloadFile adds one subtask per file to it.
        this.progressMonitor = ConsoleProgress.createConsoleMonitor(format, false);
    }

    /**
     * Fetches the front page once and uses it twice: to find the highest page number and to
     * download its own tiles. Pages 2 to that number follow. If the fetch yields nothing, no page
     * is processed at all.
     */
    public void downloadAllPodcasts(String outputFolder) {
        this.fetchAndCache(this.siteUrl)
                .ifPresent(document -> {
                    int lastPageNumber = this.getLastPage(document);
                    this.downloadMP3s(document, outputFolder);
                    this.downloadAllPodcasts(outputFolder, 2, lastPageNumber);
                });
    }

    public void downloadAllPodcasts(String outputFolder, int page) {
        log.info("Fetching page {}", page);
        // Page 1 is the site URL itself, so the page template is not used for it.
        if (page == 1) {
            this.downloadFrontPagePodcasts(outputFolder);
        } else {
            this.fetchAndCache(this.pageUrl.replace("##PAGE_NUMBER##", Integer.toString(page)))
                    .ifPresent(document -> this.downloadMP3s(document, outputFolder));
        }
    }

    /**
     * For the range 1-3, the front page is handled here, then pages 2 and 3 go through the
     * single-page overload. The loop never passes 1 to it.
     */
    public void downloadAllPodcasts(String outputFolder, int startPage, int endPage) {
        int start = startPage;
        if (startPage == 1) {
            this.downloadFrontPagePodcasts(outputFolder);
            start++;
        }

        for (int i = start; i <= endPage; i ++) {
            this.downloadAllPodcasts(outputFolder, i);
        }
    }

    /**
     * True only when the page was fetched and a file was actually downloaded. False covers an
     * unmodified page, a page without an audio link, an up-to-date file and any failed download.
     */
    public boolean downloadMP3(String link, String outputFolder) {
        return this.fetchAndCache(link)
                .filter(document -> this.downloadMP3(document, outputFolder))
                .isPresent();
    }

    /**
     * Walks only the front page's tiles, with early stop enabled. The closing message prints even
     * when the front page could not be fetched.
     */
    public void update(String outputFolder) {
        this.fetchAndCache(this.siteUrl)
                .ifPresent(document -> this.downloadMP3s(document, outputFolder, true));
        ConsoleUtil.printL(ConsoleUtil.colourise(ConsoleANSISymbol.BEAMED_SIXTEENTH_NOTES.getUnicode() + " All up-to-date! Enjoy the music!", ConsoleANSIColor.BRIGHT_GREEN));
    }

    /**
     * Returns the parsed page only when the fetcher reports it as modified. Fetch errors are
     * printed and logged, then turned into an empty result, so callers never see an exception.
     */
    private Optional<Document> fetchAndCache(String link) {
        try {
            ConsoleUtil.printL(ConsoleUtil.colourise(ConsoleANSISymbol.RIGHTWARDS_ARROWHEAD.getUnicode(), ConsoleANSIColor.YELLOW) + "  "
                    + ConsoleUtil.colourise("Extracting mp3 link from '%s'...", ConsoleANSIColor.CYAN), link);
            FetchedResult fetchedResult = this.webPageFetcherService.fetchAndCache(link);
            // An unmodified page is treated like a failure: callers skip it, and
            // downloadMP3(String, String) returns false, which ends update mode.
            if (!fetchedResult.wasModified()) {
                return Optional.empty();
            }

            ConsoleUtil.printRRL(ConsoleANSISymbol.WHITE_HEAVY_CHECK_MARK.getUnicode());
            return Optional.of(fetchedResult.getContent());
        } catch (InputOutputException e) {
            log.error("", e);
        } catch (InvalidURLException e) {
            ConsoleUtil.print(ConsoleUtil.colourise(" Invalid URL was specified", ConsoleANSIColor.BRIGHT_RED));
            ConsoleUtil.printRRL(ConsoleANSISymbol.CROSS_MARK.getUnicode());
            log.error("Web page '{}' not found", link, e);
        } catch (HostNotFoundException e) {
            ConsoleUtil.print(ConsoleUtil.colourise(" Host not found", ConsoleANSIColor.BRIGHT_RED));
            ConsoleUtil.printRRL(ConsoleANSISymbol.CROSS_MARK.getUnicode());
            log.error("Host not found '{}' not found", link, e);
        } catch (WebPageNotFoundException e) {
            ConsoleUtil.print(ConsoleUtil.colourise(" Page not found", ConsoleANSIColor.BRIGHT_RED));
            ConsoleUtil.printRRL(ConsoleANSISymbol.CROSS_MARK.getUnicode());
            log.error("Web page '{}' not found", link, e);
        }
        return Optional.empty();
    }

    private void downloadFrontPagePodcasts(String outputFolder) {
        this.fetchAndCache(this.siteUrl)
                .ifPresent(document -> this.downloadMP3s(document, outputFolder));
    }

    private void downloadMP3s(Document document, String outputFolder) {
        this.downloadMP3s(document, outputFolder, false);
    }

    private void downloadMP3s(Document document, String outputFolder, boolean stopAfterFirstCacheHit) {
        // Each tile's link is taken from its anchors' href attribute, in document order.
        Elements tiles = document.getElementsByClass("wp-tiles-tile");
        for (Element tile : tiles) {
            String link = tile.select("a").attr("href");
            // In update mode, stop at the first podcast that did not need downloading
            if (!this.downloadMP3(link, outputFolder)) {
                if (stopAfterFirstCacheHit) {
                    return;
                }
            }
        }
    }

    private boolean downloadMP3(Document podcastPage, String outputFolder) {
        // The MP3 link is preferred and the WAV link is the fallback; Jsoup returns an empty
        // string when no element matches, hence the isEmpty checks.
        String audioLink = podcastPage.select("div > div.entry-content > p.powerpress_links.powerpress_links_mp3 > a.powerpress_link_d").attr("href");
        if (audioLink.isEmpty()) {
            audioLink = podcastPage.select("div > div.entry-content > p.powerpress_links.powerpress_links_wav > a.powerpress_link_d").attr("href");
        }

        if (audioLink.isEmpty()) {
            ConsoleUtil.printL("No file found for %s", podcastPage.location());
            log.info("No file found for {}", podcastPage.location());
            return false;
        }

        // The text after the last '/' names the file: ".../show/ep12.mp3" gives "ep12.mp3". A link
        // with no '/' is used whole.
        String filename = audioLink.substring(audioLink.lastIndexOf('/') + 1);

        // Guarantees exactly one separator between folder and file name whether or not the folder
        // ends with one.
        String output = outputFolder;
        if (!output.endsWith(File.separator)) {
            output = output + File.separator;
        }

        // The title comes from the h1 at a fixed XPath, and falls back to the file name when that
        // element is absent.
        Element header = podcastPage.selectXpath("/html/body/div[2]/div/div/div/main/article/div/h1").first();
        String podcastTitle = filename;
        if (header != null) {
            podcastTitle = header.text();
        }

        File file = new File(output + filename);
        boolean retry;
        // Built anew for each file, so retry counts from one file never carry over to the next.
        RetryPolicy policy = new ExponentialBackOffRetryPolicy(3);
        // Only socket errors are retried, as long as the policy allows it
        do {
            try {
                // The result of downloadFile is passed straight back, so false here means the file
                // was already up to date or the fallback GET was not answered with 200.
                return this.downloadFile(podcastTitle, audioLink, file);
            } catch (FileNotFoundException e) {
                retry = false;
                log.info("MP3 '{}' not found on remote host.", audioLink);
            } catch (UnknownHostException e) {
                retry = false;
                log.info("The remote host '{}' was not found. MP3 link '{}'", e.getMessage(), audioLink);
            } catch (SocketException e) {
                // Whether another attempt follows is left to the policy; the log reports
                // retryCount() - 1 out of getMaxTries().
                retry = policy.isRetryAllowed();
                log.error("Failed to fetch mp3 from {}. Retrying in a sec ({}/{} retries before giving up)",
                        audioLink, policy.retryCount() - 1, policy.getMaxTries());
            } catch (IOException e) {
                retry = false;
                log.error("I/O error for {}", audioLink, e);
            } catch (URISyntaxException e) {
                retry = false;
                log.error("Invalid URL was specified for '{}'", audioLink);
            }
        } while (retry);

        // Reached only once a failure has stopped the loop.
        return false;
    }

    /**
     * Returns the largest numeric text among the pagination elements; non-numeric entries such as
     * "Next" are logged and skipped. Texts "1", "2", "37" and "Next" give 37, and no elements give
     * 0.
     */
    private int getLastPage(Document document) {
        Elements pages = document.getElementsByClass("page-numbers");
        int lastPageNumber = 0;
        for (Element page : pages) {
            String text = page.text();
            try {
                lastPageNumber = Math.max(lastPageNumber, Integer.parseInt(text));
            } catch (NumberFormatException e) {
                log.warn("Cannot parse integer from '{}'", text);
            }
        }

        return lastPageNumber;
    }

    /**
     * A contentLength of 0 means the length has not been asked for yet. An existing file is
     * checked first: a matching size skips it, and a negative length switches to a plain GET.
     * Otherwise the length is asked for if still unknown and the file is downloaded with a
     * progress subtask.
     */
    private boolean downloadFile(String title, String audioLink, File file) throws IOException, URISyntaxException {
        // Square brackets must be percent-encoded in URLs
        URL url = new URL(audioLink.replace("[", "%5B").replace("]", "%5D"));
        long contentLength = 0;
        String absolutePath = file.getAbsolutePath();
        if (file.exists()) {
            contentLength = this.getContentLength(url);
            // Zero or negative lengths never count as up to date, so such a file is always fetched
            // again.
            if (contentLength > 0 && file.length() == contentLength) {
                ConsoleUtil.printL(ConsoleANSISymbol.WHITE_HEAVY_CHECK_MARK.getUnicode()
                        + ConsoleUtil.colourise(" File %s already exists and is up-to-date.", ConsoleANSIColor.CYAN), absolutePath);
                log.info("File {} already exists for link {}. Skipping", absolutePath, url);
                return false;
            }

            if (contentLength < 0) {
                return this.downloadWithHTTPClient(url, absolutePath);
            }
        }

        if (contentLength == 0) {
            contentLength = this.getContentLength(url);
        }

        log.info("Fetching {} to {}", url, absolutePath);

        try {
            IOUtil.downloadFile(url, contentLength, absolutePath,
                    progressMonitor.newSubTask(ConsoleUtil.colourise(title, ConsoleANSIColor.CYAN)), 500);
        } catch (IOException e) {
            ConsoleUtil.printL(ConsoleUtil.colourise("Failed to download from %s to %s", ConsoleANSIColor.BRIGHT_RED), url, absolutePath);
            throw e;
        }

        return true;
    }

    /**
     * Sends a HEAD request to protocol, host and port, with URL.getFile() as the path, which keeps
     * any query string. It returns the length the response reports, and negative values are
     * handled by downloadFile. Build or request failures are printed, logged and rethrown.
     */
    private long getContentLength(URL url) throws IOException, URISyntaxException {
        ConsoleUtil.print(ConsoleUtil.colourise(ConsoleANSISymbol.RIGHTWARDS_ARROWHEAD.getUnicode(), ConsoleANSIColor.YELLOW) + "  "
                + ConsoleUtil.colourise("Fetching content length...", ConsoleANSIColor.CYAN));

        HTTPRequest request;
        try {
            request = new HTTPRequest.Builder()
                    .url(url.getProtocol(), url.getHost(), url.getPort())
                    .head(url.getFile())
                    .build();
        } catch (URISyntaxException e) {
            ConsoleUtil.print(ConsoleUtil.colourise(" " + e.getMessage(), ConsoleANSIColor.BRIGHT_RED));
            ConsoleUtil.printRRL(ConsoleANSISymbol.CROSS_MARK.getUnicode());
            log.error("", e);
            throw e;
        }

        try (HTTPResponse response = this.client.execute(request)) {
            long contentLength = response.getContentLength();
            ConsoleUtil.printRRL(ConsoleANSISymbol.WHITE_HEAVY_CHECK_MARK.getUnicode());
            return contentLength;
        } catch (Exception e) {
            ConsoleUtil.print(ConsoleUtil.colourise(" " + e.getMessage(), ConsoleANSIColor.BRIGHT_RED));
            ConsoleUtil.printRRL(ConsoleANSISymbol.CROSS_MARK.getUnicode());
            log.error("", e);
            throw e;
        }
    }

    /**
     * Used when the remote length is not known. A non-200 response returns false and nothing is
     * written. The body is stored while the response is still open, since try-with-resources
     * closes it only afterwards.
     */
    private boolean downloadWithHTTPClient(URL url, String absolutePath) throws IOException, URISyntaxException {
        HTTPRequest request = new HTTPRequest.Builder()
                .url(url.getProtocol(), url.getHost(), url.getPort())
                .get(url.getFile())
                .build();

        try (HTTPResponse response = this.client.execute(request)) {
            if (response.getCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }

            IOUtil.storeFile(response.getStreamBody(), absolutePath, 2);
        }

        return true;
    }
}
