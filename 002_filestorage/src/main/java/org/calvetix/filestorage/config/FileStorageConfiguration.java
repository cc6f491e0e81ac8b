package org.calvetix.filestorage.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Configure the filestore location and the depth of its subfolders.
 * <p>
 * To prevent too many files in one folder, a depth and a length can be defined, representing the number of folder
 * levels and the length of each folder name. Each folder name is taken from the start of the file's hash.
 * <ul>
 * <li>Depth 2, length 2<br>
 * <pre>
 * {ROOT}/8e/14/8e149f4953f58ec94c0ccbab93e1203c2541cc9bdc7e06d4a3ce2ed3ad2305c4
 * </pre>
 * </li>
 * <li>Depth 3, length 2<br>
 * <pre>
 * {ROOT}/8e/14/9f/8e149f4953f58ec94c0ccbab93e1203c2541cc9bdc7e06d4a3ce2ed3ad2305c4
 * </pre>
 * </li>
 * </ul>
 */
@Configuration
@EnableConfigurationProperties
@ConfigurationProperties(prefix = "org.calvetix.filestorage")
public class FileStorageConfiguration {

    /**
     * Location from where files are read and to where local files are written.
     */
    private String location = "lib/filestore";

    /**
     * Depth of a folder hierarchy in the file store.
     */
    private int depth = 2;

    /**
     * Length of a folder name.
     */
    private int length = 2;

    /**
     * A relative location resolves against the working directory.
     */
    public void setLocation(final String location) {
        this.location = location;
    }

    /**
     * Bound from org.calvetix.filestorage.depth. Zero puts every file directly under the location.
     * Folder names use the first depth * length hex characters of the 64-character hash, so that
     * product must not exceed 64.
     */
    public void setDepth(final int depth) {
        this.depth = depth;
    }

    /**
     * Bound from org.calvetix.filestorage.length. With depth 2 and length 2, the folders are
     * "8e/14".
     */
    public void setLength(final int length) {
        this.length = length;
    }

    public String getLocation() {
        return location;
    }

    public int getDepth() {
        return depth;
    }

    public int getLength() {
        return length;
    }

}
