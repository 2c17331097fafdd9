/*
 * Lets a callable run at most countLimit times per window of period milliseconds. The window opens
 * at the first call and reopens at the first call after it expires. Calls over the limit are
 * dropped and counted, and that count is handed to a callback when the next window opens.
 */
package com.sybefen.metrics.logback;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public class CountLimiter {

    private AtomicInteger count = new AtomicInteger(0);

    private AtomicInteger skipCount = new AtomicInteger(0);

    private long lastCallTime = 0;

    private int countLimit;

    private long period;

    public CountLimiter(int countLimit, long period) {
        this.countLimit = countLimit;
        this.period = period;
    }

    public void limitCall(Callable<?> callable, Function overLimitFunction) {
        long now = System.currentTimeMillis();
        if (lastCallTime == 0) {
            lastCallTime = now;
        }
        // With limit 1000 and period 60000, calls 1 to 1000 inside the window run and later ones
        // are only counted.
        if (now - lastCallTime <= period) {
            if (count.incrementAndGet() > countLimit) {
                skipCount.incrementAndGet();
                return;
            } else {
                doCall(callable);
            }
        } else {
            if (skipCount.get() > 0) {
                if (overLimitFunction != null) {
                    // Runs before the reset, so the callback still reads the old window's count,
                    // skips and start time through the getters.
                    overLimitFunction.apply(skipCount);
                }
                skipCount.set(0);
            }
            lastCallTime = now;
            count.set(1);
            doCall(callable);
        }
    }

    private <V> V doCall(Callable<V> callable) {
        try {
            return callable.call();
        } catch (Exception e) {
            throw new RuntimeException("Call failed ", e);
        }
    }

    public int getCount() {
        return this.count.get();
    }

    public int getSkipCount() {
        return this.skipCount.get();
    }

    public long getLastCallTime() {
        return this.lastCallTime;
    }

}
