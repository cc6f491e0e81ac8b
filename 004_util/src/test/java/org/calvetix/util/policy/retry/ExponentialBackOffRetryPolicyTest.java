/*
 * Times three calls to a policy that allows three tries. The first two must wait about 1 and 2
 * seconds and allow a retry, and the third refuses at once because the count has reached the
 * maximum.
 */
package org.calvetix.util.policy.retry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ExponentialBackOffRetryPolicyTest {

    @Test
    void retriesUntilMaxTriesWithADoublingWait() {
        RetryPolicy policy = new ExponentialBackOffRetryPolicy(3);
        long start = System.nanoTime();
        assertTrue(policy.isRetryAllowed());
        long first = System.nanoTime();
        assertTrue(policy.isRetryAllowed());
        long second = System.nanoTime();
        assertFalse(policy.isRetryAllowed());
        long third = System.nanoTime();
        // 1000 << 0 is 1000 ms for the first wait and 1000 << 1 is 2000 ms for the second, while
        // the third call does not sleep at all.
        assertTrue(first - start >= 1_000_000_000L && first - start < 1_900_000_000L);
        assertTrue(second - first >= 2_000_000_000L);
        assertTrue(third - second < 500_000_000L);
        assertEquals(3, policy.retryCount());
        assertEquals(3, policy.getMaxTries());
    }
}
