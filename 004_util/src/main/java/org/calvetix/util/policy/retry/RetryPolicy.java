package org.calvetix.util.policy.retry;

/**
 * Decides whether a failed attempt may be tried again.
 *
 */
public interface RetryPolicy {

    /**
     * Counts a failed try and tells whether another try is allowed, waiting as long as the policy demands before it answers.
     *
     * @return <code>true</code>, if another try is allowed.
     */
    boolean isRetryAllowed();

    /**
     * Returns the number of failed tries counted so far.
     *
     * @return The number of failed tries.
     */
    int retryCount();

    /**
     * Returns the maximum number of tries.
     *
     * @return The maximum number of tries.
     */
    int getMaxTries();
}
