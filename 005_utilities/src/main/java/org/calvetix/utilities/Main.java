/*
 * Command-line entry point that parses options with Apache Commons CLI and runs one podcast
 * download mode. Help and version requests are answered before any settings are read. Otherwise
 * the output folder comes from a properties file and then from the arguments, which override it,
 * and the remaining arguments pick the mode. The output folder is checked and, if missing, created
 * before the downloader runs, and a failure at any check ends the process with status 1.
 */
package org.calvetix.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.calvetix.utilities.music.dogglounge.DoggloungePodcastDownloader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
    private static final Logger log = LoggerFactory.getLogger(Main.class);
    /**
     * Key looked up in the properties file for the output folder; it is also quoted in the error
     * shown when no folder is set.
     */
    private static final String OUTPUT_FOLDER_PROPERTY = "org.calvetix.utilities.music.dogglounge.outputFolder";
    /**
     * Relative path, so it is resolved against the process's working directory, not the jar
     * location.
     */
    private static final String PROPERTIES_PATH = "conf/dogglounge.properties";

    public static void main(String[] args) throws ParseException {
        new Main().doIt(args);
    }

    private final Options options;

    private String outputFolder;
    private String link;
    private boolean update;
    private int pageNumber;
    private int startPage;
    private int endPage;

    private Main() {
        this.options = new Options();
        createOptions();
    }

    /**
     * Steps run in a fixed order: parse, answer -h or -v and stop, load properties, apply
     * arguments, prepare the folder, then download.
     */
    private void doIt(String[] args) throws ParseException {
        CommandLine cmd = parse(args);
        if (cmd == null) {
            return;
        }

        if (cmd.hasOption('h')) {
            printUsage();
            return;
        }

        if (cmd.hasOption('v')) {
            System.out.println(Main.class.getPackage().getImplementationVersion());
            return;
        }

        // Properties are loaded before arguments so that an -o value replaces the folder read from
        // the file.
        this.readProperties();
        this.readArguments(cmd);
        this.preExecute();
        this.execute();
    }

    private void preExecute() {
        // A folder that is null or only whitespace counts as missing, whether or not the
        // properties file supplied it.
        if (this.outputFolder == null || this.outputFolder.isBlank()) {
            this.err("No output folder defined! Either use the '-o' argument or define the property '" + Main.OUTPUT_FOLDER_PROPERTY + "' in the '" + Main.PROPERTIES_PATH + "' file.");
            this.printUsage();
            this.exit(1);
        }

        File file = new File(this.outputFolder);
        // An existing path is accepted as is; only a missing one is created.
        if (file.exists()) {
            return;
        }

        try {
            // File.mkdir creates only the last path element, so a missing parent directory makes
            // it return false and the process exits.
            if (!file.mkdir()) {
                this.err("The output folder '" + file.getAbsolutePath() + "' was not created!");
                log.warn("The output folder '{}' was not created!", file.getAbsolutePath());
                this.exit(1);
            }
        } catch (Exception e) {
            this.err("Unable to create output folder in '" + file.getAbsolutePath() + "': " + e.getMessage());
            log.error("Unable to create output folder in '{}': {}", file.getAbsolutePath(), e.getMessage());
            this.exit(1);
        }
    }

    private void execute() {
        // At most one of these fields is set, because readArguments stops at the first of -p, -r,
        // -l, -u that it finds. With none of them, the final branch downloads every listing page.
        if (this.pageNumber > 0) {
            new DoggloungePodcastDownloader().downloadAllPodcasts(this.outputFolder, this.pageNumber);
        } else if (this.startPage > 0) {
            // Reaching here implies endPage > startPage, which readArguments enforces before
            // execution.
            new DoggloungePodcastDownloader().downloadAllPodcasts(this.outputFolder, this.startPage, this.endPage);
        } else if (this.link != null) {
            new DoggloungePodcastDownloader().downloadMP3(this.link, this.outputFolder);
        } else if (this.update) {
            new DoggloungePodcastDownloader().update(this.outputFolder);
        } else {
            new DoggloungePodcastDownloader().downloadAllPodcasts(this.outputFolder);
        }

        log.info("All done! Enjoy the music!");
    }

    private void createOptions() {
        this.options.addOption("h", "help", false, "Prints out the help");
        this.options.addOption("o", "output-directory", true, "Output folder (i.e. where the podcasts will be downloaded)");
        this.options.addOption("p", "page", true, "Page number download all podcasts (Mutually exclusive with -u and -r)");
        this.options.addOption("l", "link", true, "The link for a single MP3 podcast to download (Mutually exclusive with -p and -r)");
        this.options.addOption("r", "range-page", true, "Page range to download all podcasts (Mutually exclusive with -u and -p");
        this.options.addOption("v", "version", false, "Displays the application's version");
        this.options.addOption("u", "update", false, "Checks if there are any new podcasts for downloading and downloads them");
    }

    private void printUsage() {
        HelpFormatter formatter = new HelpFormatter();
        // Line width, in characters, of the printed help text.
        int width = 120;
        formatter.printHelp(width,
                "dogglounge-podcast-downloader [-h | -v] | [[-o] [-p <pageNumber> | -r <startPage-endPage> | -l <link> | -u]]",
                null,
                this.options, null);
    }

    private void err(String error) {
        System.err.println(error);
    }

    private void exit(int statusCode) {
        System.exit(statusCode);
    }

    /**
     * Only MissingOptionException is handled here. Any other ParseException, such as an
     * unrecognised option, propagates out of main.
     */
    private CommandLine parse(String[] args) throws ParseException {
        try {
            CommandLineParser parser = new DefaultParser();
            return parser.parse(this.options, args);
        } catch (MissingOptionException e) {
            this.err(e.getMessage());
            this.printUsage();
            this.exit(1);
            // Needed for compilation, since System.exit does not return normally; doIt still
            // checks for null.
            return null;
        }
    }

    private void readProperties() {
        // A missing or unreadable file is reported but is not fatal, because -o can still supply
        // the folder; preExecute decides whether a folder exists.
        try (InputStream input = new FileInputStream(PROPERTIES_PATH)) {
            Properties prop = new Properties();
            prop.load(input);

            String property = prop.getProperty(OUTPUT_FOLDER_PROPERTY);
            if (property != null) {
                this.outputFolder = property;
            }
        } catch (IOException e) {
            this.err("Could not read properties from " + PROPERTIES_PATH + ": " + e.getMessage());
            log.error("Could not read properties from {}: ", PROPERTIES_PATH, e);
        }
    }

    /**
     * -o is always read. Then only the first present option in the order -p, -r, -l, -u is
     * applied, because each branch returns. For example, "-p 3 -u" sets pageNumber to 3 and leaves
     * update false.
     */
    private void readArguments(CommandLine cmd) {
        if (cmd.hasOption('o')) {
            this.outputFolder = cmd.getOptionValue('o');
        }

        if (cmd.hasOption('p')) {
            try {
                this.pageNumber = Integer.parseInt(cmd.getOptionValue('p'));
            } catch (NumberFormatException e) {
                this.err("The page must be a number");
                this.exit(1);
            }

            return;
        }

        if (cmd.hasOption('r')) {
            String range = cmd.getOptionValue('r');
            // "2-5" splits into ["2", "5"]; "5" or "2-5-7" give a different length and are
            // rejected.
            String[] split = range.split("-");
            if (split.length != 2) {
                this.err("Invalid page range was provided " + range + ". A valid range would be '2-5' (without the quotes).");
                this.exit(1);
            }

            try {
                this.startPage = Integer.parseInt(split[0]);
            } catch (NumberFormatException e) {
                this.err("Invalid start range " + split[0] + ". Only digits are allowed");
                this.exit(1);
            }

            try {
                this.endPage = Integer.parseInt(split[1]);
            } catch (NumberFormatException e) {
                this.err("Invalid end range " + split[1] + ". Only digits are allowed");
                this.exit(1);
            }

            // "2-5" yields startPage 2 and endPage 5; "5-5" and "5-2" are both rejected.
            if (this.endPage <= this.startPage) {
                this.err("Invalid range was provided. The end range cannot be less than or equal to start range.");
                this.printUsage();
                this.exit(1);
            }

            return;
        }

        if (cmd.hasOption('l')) {
            this.link = cmd.getOptionValue('l');
            return;
        }

        if (cmd.hasOption('u')) {
            this.update = true;
        }
    }
}
