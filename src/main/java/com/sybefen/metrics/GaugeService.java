/*
 * Contract for recording an arbitrary value as a reading under a metric name.
 */
package com.sybefen.metrics;

public interface GaugeService {
    void submit(String metric, Object value);
}
