/*
 * Contract for named counters that can be increased, decreased by one or a delta, and reset.
 */
package com.sybefen.metrics;

public interface CounterService {
    void inc(String metric);
    void inc(String metric, long delta);
    void dec(String metric);
    void dec(String metric, long delta);
    void reset(String metric);
}
