/*
 * Exposes one gauge named "sum" that, on each read, returns the LogbackSumValue from the appender
 * singleton's getAndReset call.
 */
package com.sybefen.metrics.logback;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class LogbackSumSet implements MetricSet {

    @Override
    public Map<String, Metric> getMetrics() {
        return ImmutableMap.of("sum", (Gauge<LogbackSumValue>) () -> Log2KafkaAppender.getInstance().getAndReset());
    }
}
