package org.calvetix.util;

import io.github.duckasteroid.progress.ProgressMonitor;
import io.github.duckasteroid.progress.base.format.CompoundFormat;
import io.github.duckasteroid.progress.base.format.ProgressFormat;
import io.github.duckasteroid.progress.base.format.elements.Spinner;
import io.github.duckasteroid.progress.base.format.elements.StaticString;
import io.github.duckasteroid.progress.base.format.elements.Status;
import io.github.duckasteroid.progress.base.format.elements.StringWrapper;
import io.github.duckasteroid.progress.base.format.elements.TaskName;
import io.github.duckasteroid.progress.console.Colourizer;
import io.github.duckasteroid.progress.console.ConsoleProgress;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles all utility-like thingies for I/O processed files.
 *
 */
public final class IOUtil {

    private static final Logger log = LoggerFactory.getLogger(IOUtil.class);

    /**
     * The default buffer size option.
     */
    private static final int DEFAULT_BUFFER_SIZE = 4096;

    /**
     * Closes all closeable resources quietly, including log outputs.
     *
     * @param closeables All closeables.
     */
    public static void closeQuietly(final AutoCloseable... closeables) {
        // An explicit null array is ignored, and null entries are skipped one by one.
        if (closeables == null) {
            return;
        }
        for (final AutoCloseable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (final Exception e) {
                    // Failures are swallowed and logged only at trace level, so one failing
                    // resource does not stop the remaining ones from being closed.
                    log.trace("{}", e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Reads the specified resource file from the resources.
     *
     * @param filename The filename of the resource to read.
     * @return The resource file content.
     * @throws IOException Thrown, when an I/O error occurs.
     */
    public static String readResource(final String filename) throws IOException {
        // The name is resolved through the class loader, so it is relative to the classpath root
        // and takes no leading slash. The content is decoded as UTF-8.
        return IOUtils.resourceToString(filename, StandardCharsets.UTF_8, IOUtil.class.getClassLoader());
    }

    /**
     * Reads the content of the file specified by the file path.
     *
     * @param filename The path.
     * @return The file content.
     * @throws java.io.FileNotFoundException when the file is not found.
     * @throws java.io.IOException           when an I/O error occurs.
     */
    public static String readFromFile(final String filename) throws IOException {
        // try-with-resources closes the file even when reading throws.
        try (final var inputStream = new FileInputStream(filename)) {
            return readFromInputStream(inputStream);
        }
    }

    /**
     * Reads the content of the specified file stream.
     *
     * @param inputStream The file stream.
     * @return The file content.
     * @throws java.io.IOException when an I/O error occurs.
     */
    private static String readFromInputStream(final InputStream inputStream) throws IOException {
        // Always decoded as UTF-8, independent of the platform default charset.
        return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
    }

    /**
     * Reads a property file from the specified classpath resource.
     *
     * @param filename The path to the property file including the extension.
     * @return The property.
     * @throws NullPointerException     Thrown when the resource cannot be found.
     * @throws IOException              Thrown in case of an I/O error.
     * @throws IllegalArgumentException Thrown when the input contains a malformed Unicode escape.
     */
    public static Properties readPropertiesFromFile(final String filename) throws IOException {
        final var properties = new Properties();
        // getResourceAsStream yields null for a missing resource, and load then throws the
        // NullPointerException documented above.
        try (final InputStream is = IOUtil.class.getClassLoader().getResourceAsStream(filename)) {
            // Properties.load(InputStream) reads ISO 8859-1, so other characters must be written
            // as Unicode escapes.
            properties.load(is);
        }
        return properties;
    }

    /**
     * Stores the specified file from the input stream to the specified absolute path and updates the specified console output line.
     *
     * @param inputStream The input stream to process.
     * @param absolutePath The absolute path to store the file in the file system of the underlying environment.
     * @throws IOException Thrown when the file stream could not be stored.
     */
    public static void storeFile(final InputStream inputStream, final String absolutePath) throws IOException {
        // A delay of -1 means no periodic progress task is scheduled.
        storeFile(inputStream, absolutePath, -1L);
    }

    /**
     * Stores the specified file from the input stream to the specified absolute path and updates the specified console output line.
     *
     * @param inputStream The input stream to process.
     * @param absolutePath The absolute path to store the file in the file system of the underlying environment.
     * @param progressDelay Triggers the progression output to the console line after each specified interval in milliseconds.
     * @throws IOException Thrown when the file stream could not be stored.
     */
    public static void storeFile(final InputStream inputStream, final String absolutePath, final long progressDelay) throws IOException {
        // These counters are atomics because the timer thread reads them while this thread updates
        // them during the copy.
        final var worked = new AtomicInteger();
        final var progress = new AtomicLong();
        final var startTime = new AtomicLong();
        final var endTime = new AtomicLong();
        // Console line: yellow spinner, task name and the download status.
        final ProgressFormat format = new CompoundFormat(
                        new Colourizer(Colourizer.Color.YELLOW.getCode(), new Spinner(Spinner.SPINNER_SLASHES)), StaticString.WHITESPACE, new TaskName(),
                                        StaticString.WHITESPACE, StringWrapper.prefix("Downloaded ", new Status()));
        final ProgressMonitor progressMonitor = ConsoleProgress.createConsoleMonitor(format, false);
        final var timer = new Timer();
        // Progress is reported only for a positive delay. Otherwise the Timer is never scheduled
        // but is still cancelled in the finally block.
        if (progressDelay > 0) {
            // A null link makes the report print an empty source, and a total of -1 selects the
            // unknown-size branch of the report.
            final var storeFile = new StoreFile.Builder()
                    .withLink(null)
                    .withAbsolutePath(absolutePath)
                    .withDownloaded(progress)
                    .withStartTime(startTime)
                    .withEndTime(endTime)
                    .withWorked(worked)
                    .withTotal(-1L)
                    .withProgressMonitor(progressMonitor)
                    .createStoreFile();
            timer.scheduleAtFixedRate(storeFile, 0L, progressDelay);
        }
        // Stays true unless the copy loop completes, so the finally block can tell success from an
        // exception without catching it.
        var error = true;
        int length;
        // Copy the input stream into the target file.
        try (final OutputStream outputStream = new FileOutputStream(absolutePath)) {
            final var bytes = new byte[DEFAULT_BUFFER_SIZE];
            // The real size is unknown, so Integer.MAX_VALUE serves as an effectively unbounded
            // size.
            progressMonitor.setSize(Integer.MAX_VALUE);
            // Set right before copying so the reported rate covers only transfer time.
            startTime.set(System.currentTimeMillis());
            while ((length = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, length);
                endTime.set(System.currentTimeMillis());
                // progress is the running total used for the rate and the summary. worked is the
                // delta since the last report, and the timer task resets it.
                progress.addAndGet(length);
                worked.addAndGet(length);
            }
            error = false;
        } finally {
            // Cancelled first so no report runs after the monitor is marked done and closed.
            timer.cancel();
            if (error) {
                log.warn("Failed to successfully store {}", absolutePath);
            } else {
                // update the progress monitor
                progressMonitor.done();
                log.info("Successfully stored {} for {}", FileUtils.byteCountToDisplaySize(progress.get()), absolutePath);
            }
            progressMonitor.close();
        }
    }

    /**
     * Downloads the file from the specified URL, saves it to the specified absolute path and writes information
     * about the download into the console.
     *
     * @param url             The URL to download from.
     * @param contentLength   The length of the content.
     * @param absolutePath    The absolute storage path.
     * @param progressMonitor The progress monitor to log the work.
     * @param progressDelay   Triggers the progression output to the console after the specified interval in milliseconds.
     * @throws IOException Thrown when the file could not be downloaded.
     */
    public static void downloadFile(final URL url, final long contentLength, final String absolutePath, final ProgressMonitor progressMonitor, final long progressDelay) throws IOException {
        final var downloaded = new AtomicLong();
        final var worked = new AtomicInteger();
        final var startTime = new AtomicLong();
        final var endTime = new AtomicLong();
        // The monitor is sized in bytes, so the worked deltas reported by the timer add up towards
        // contentLength.
        progressMonitor.setSize(contentLength);
        final var timer = new Timer();
        // Unlike storeFile, this always schedules the task. scheduleAtFixedRate rejects a period
        // that is not positive, so progressDelay must be greater than 0.
        timer.scheduleAtFixedRate(new StoreFile.Builder()
                .withLink(url)
                .withAbsolutePath(absolutePath)
                .withDownloaded(downloaded)
                .withStartTime(startTime)
                .withEndTime(endTime)
                .withWorked(worked)
                .withTotal(contentLength)
                .withProgressMonitor(progressMonitor)
                .createStoreFile(), 0, progressDelay);
        var error = true;
        int counter;
        // Open url and file stream.
        try (final var inputStream = new BufferedInputStream(url.openStream());
             final var outputStream = new FileOutputStream(absolutePath)) {
            final var buffer = new byte[DEFAULT_BUFFER_SIZE];
            startTime.set(System.currentTimeMillis());
            while ((counter = inputStream.read(buffer, 0, DEFAULT_BUFFER_SIZE)) != -1) {
                outputStream.write(buffer, 0, counter);
                endTime.set(System.currentTimeMillis());
                downloaded.addAndGet(counter);
                worked.addAndGet(counter);
            }
            error = false;
        } finally {
            timer.cancel();
            if (!error) {
                // The copy loop ran to the end of the stream, so 100 is logged as a constant
                // rather than computed.
                log.info("Downloaded {}% [{}/{}] from {} to {}", 100, FileUtils.byteCountToDisplaySize(downloaded.get()), FileUtils.byteCountToDisplaySize(contentLength), url,
                                absolutePath);
            } else {
                log.warn("Failed to download from {} to {}", url, absolutePath);
            }
            // The monitor is marked done on both paths but not closed here; it is left for the
            // caller to close.
            progressMonitor.done();
            // Ends the console line the monitor draws on, so later output starts on a fresh line.
            System.out.println();
        }
    }

    /**
     * Support class for file stores.
     *
     */
    private static class StoreFile extends TimerTask {

        private final URL link;

        private final String absolutePath;

        private final AtomicLong downloaded;

        private final AtomicLong startTime;

        private final AtomicLong endTime;

        private final AtomicInteger worked;

        private final long total;

        private final ProgressMonitor progressMonitor;

        /**
         * The atomics are shared by reference, so each run sees the copying thread's latest
         * counts.
         */
        private StoreFile(final Builder builder) {
            this.link = builder.link;
            this.absolutePath = builder.absolutePath;
            this.downloaded = builder.downloaded;
            this.startTime = builder.startTime;
            this.endTime = builder.endTime;
            this.worked = builder.worked;
            this.total = builder.total;
            this.progressMonitor = builder.progressMonitor;
        }

        @Override
        public void run() {
            // The rate uses the total bytes so far and the time of the last write, not the current
            // time.
            final var rate = NumberUtil.calculateRate(this.downloaded.get(), this.startTime.get(), this.endTime.get());
            if (this.total > 0) {
                // For example, 2,500,000 of 10,000,000 bytes gives 25.0.
                final float progress = Math.round((double) this.downloaded.get() / this.total * 100);
                log.info("Stored {}% [{}/{}] from {} to {}", progress, FileUtils.byteCountToDisplaySize(this.downloaded.get()),
                                FileUtils.byteCountToDisplaySize(this.total), this.link != null ? this.link : "",
                                this.absolutePath);
                // getAndSet(0) passes only the bytes copied since the previous run, so the sum of
                // worked calls equals the bytes copied.
                this.progressMonitor.worked(this.worked.getAndSet(0), FileUtils.byteCountToDisplaySize(this.downloaded.get()) + " out of " + FileUtils.byteCountToDisplaySize(total) + " ~ " + rate);
            } else {
                log.info("Stored {} for {}", FileUtils.byteCountToDisplaySize(this.downloaded.get()), this.absolutePath);
                this.progressMonitor.worked(this.worked.getAndSet(0), FileUtils.byteCountToDisplaySize(this.downloaded.get()) + " ~ " + rate);
            }
        }

        /**
         * Fields left unset stay null or 0.
         */
        private static class Builder {

            private URL link;

            private String absolutePath;

            private AtomicLong downloaded;

            private AtomicLong startTime;

            private AtomicLong endTime;

            private AtomicInteger worked;

            private long total;

            private ProgressMonitor progressMonitor;

            private Builder withLink(final URL link) {
                this.link = link;
                return this;
            }

            private Builder withAbsolutePath(final String absolutePath) {
                this.absolutePath = absolutePath;
                return this;
            }

            private Builder withDownloaded(final AtomicLong downloaded) {
                this.downloaded = downloaded;
                return this;
            }

            private Builder withStartTime(final AtomicLong startTime) {
                this.startTime = startTime;
                return this;
            }

            private Builder withEndTime(final AtomicLong endTime) {
                this.endTime = endTime;
                return this;
            }

            private Builder withWorked(final AtomicInteger worked) {
                this.worked = worked;
                return this;
            }

            private Builder withTotal(final long total) {
                this.total = total;
                return this;
            }

            private Builder withProgressMonitor(final ProgressMonitor progressMonitor) {
                this.progressMonitor = progressMonitor;
                return this;
            }

            StoreFile createStoreFile() {
                return new StoreFile(this);
            }
        }
    }
}
