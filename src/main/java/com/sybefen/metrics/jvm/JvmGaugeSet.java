/*
 * Exposes the shared collector's memory, thread and gc readings as three gauges that sample afresh
 * on each read.
 */
package com.sybefen.metrics.jvm;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;
import com.google.common.collect.Maps;

import java.util.Map;

public class JvmGaugeSet implements MetricSet {

    @Override
    public Map<String, Metric> getMetrics() {
        Map<String, Metric> result = Maps.newHashMap();

        result.put("memory", (Gauge<MemoryValue>) () -> JvmCollector.getInstance().getMemoryValue());
        result.put("thread", (Gauge<ThreadValue>) () -> JvmCollector.getInstance().getThreadValue());
        // Reading this gauge moves the collector's GC baseline, so each read reports the change
        // since the previous one.
        result.put("gc", (Gauge<GcValue>) () -> JvmCollector.getInstance().getGcValue());

        return result;
    }
}
