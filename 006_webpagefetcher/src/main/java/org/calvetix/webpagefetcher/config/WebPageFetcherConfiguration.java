/*
 * Holds the fetcher's tunables, bound from properties under the org.calvetix.webpagefetcher
 * prefix, with these defaults used when a property is absent.
 */
package org.calvetix.webpagefetcher.config;

import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.Setter;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Setter
@Getter
@Configuration
@EnableConfigurationProperties
@SuppressWarnings("unused")
@ConfigurationProperties(prefix = "org.calvetix.webpagefetcher")
public class WebPageFetcherConfiguration {

    private String userAgent = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/94.0.4606.61 Safari/537.36";
    /**
     * Milliseconds; used both as the Jsoup connection timeout and as the HEAD response timeout.
     */
    private int timeout = 5000;
    /**
     * Age in milliseconds, here one day, after which a cached page is rechecked.
     */
    private long updateThreshold = TimeUnit.DAYS.toMillis(1);
    private int maxRetries = 5;

}
