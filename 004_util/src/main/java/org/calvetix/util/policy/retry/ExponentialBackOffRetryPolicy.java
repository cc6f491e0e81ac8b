package org.calvetix.util.policy.retry;

/**
 * Allows up to a maximum number of tries and waits before each retry, starting with a second and doubling the wait each time.
 *
 */
public class ExponentialBackOffRetryPolicy implements RetryPolicy {

    private static final long INITIAL_DELAY = 1000L;

    private final int maxTries;

    private int tries;

    /**
     * Constructs a policy allowing the specified number of tries.
     *
     * @param maxTries The maximum number of tries.
     */
    public ExponentialBackOffRetryPolicy(final int maxTries) {
        this.maxTries = maxTries;
    }

    @Override
    public boolean isRetryAllowed() {
        this.tries++;
        if (this.tries >= this.maxTries) {
            return false;
        }
        try {
            // A second before the first retry, twice as long before each further one
            Thread.sleep(INITIAL_DELAY << (this.tries - 1));
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }

    @Override
    public int retryCount() {
        return this.tries;
    }

    @Override
    public int getMaxTries() {
        return this.maxTries;
    }
}
