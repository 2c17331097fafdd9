/*
 * Shows, with limit 2 and a 500 ms period, that CountLimiter runs at most two calls per period and
 * counts the rest as skipped. On the first call of the next period it hands that count to the skip
 * callback before resetting.
 */
package com.sybefen.metrics.logback;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CountLimiterTest {

    @Test
    public void skipsOverLimitAndReportsSkippedInNextPeriod() throws Exception {
        CountLimiter limiter = new CountLimiter(2, 500L);
        AtomicInteger calls = new AtomicInteger();
        AtomicInteger reportedSkips = new AtomicInteger(-1);
        for (int i = 0; i < 3; i++) {
            // The callback may be null here, since skips are reported only once a period has
            // ended.
            limiter.limitCall(calls::incrementAndGet, null);
        }
        assertEquals(2, calls.get());
        assertEquals(1, limiter.getSkipCount());

        // 600 ms is past the 500 ms period, so the next call starts a new one.
        Thread.sleep(600);
        limiter.limitCall(calls::incrementAndGet, skipped -> {
            // The callback receives the previous period's skip count as an AtomicInteger, 1 here.
            reportedSkips.set(((AtomicInteger) skipped).get());
            return null;
        });
        assertEquals(3, calls.get());
        assertEquals(1, reportedSkips.get());
        // The new period starts from zero skips and counts this call as 1.
        assertEquals(0, limiter.getSkipCount());
        assertEquals(1, limiter.getCount());
    }
}
