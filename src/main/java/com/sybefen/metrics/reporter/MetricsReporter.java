/*
 * Turns each Dropwizard report into monitor log lines. Gauges whose names start with jvm. or
 * logback. have their values written as plain text to the JVM or logback log through J4LogManager.
 * Every other metric becomes one MetricBuilder JSON record in the metrics log. report builds a
 * field map per metric, using snapshot for histogram and timer distributions and rates for meter
 * and timer throughput, and write adds the tags and the shared stamp. The reporter holds the
 * Builder's tag map itself, not a copy, so withTag calls made after build still change what later
 * reports carry.
 */
package com.sybefen.metrics.reporter;

import com.alibaba.fastjson.JSON;
import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metered;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.sybefen.metrics.bean.MetricBuilder;
import com.sybefen.metrics.customer.J4LogManager;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

/**
 * 定时上报：jvm.* 写入jvm日志，logback.* 写入logback日志，其余指标以OssMetric JSON写入metrics日志
 */
public class MetricsReporter extends ScheduledReporter {

    private final Map<String, String> tags;

    private MetricsReporter(MetricRegistry registry, Map<String, String> tags) {
        // Seconds as the rate unit makes convertRate give events per second. Milliseconds as the
        // duration unit makes convertDuration turn the nanosecond timer values into milliseconds.
        super(registry, "metrics-reporter", MetricFilter.ALL, TimeUnit.SECONDS, TimeUnit.MILLISECONDS);
        this.tags = tags;
    }

    public static Builder forRegistry(MetricRegistry registry) {
        return new Builder(registry);
    }

    @Override
    public void report(SortedMap<String, Gauge> gauges, SortedMap<String, Counter> counters,
            SortedMap<String, Histogram> histograms, SortedMap<String, Meter> meters, SortedMap<String, Timer> timers) {
        // Taken once, so every record from one report carries the same timestamp.
        long stamp = System.currentTimeMillis();
        gauges.forEach((name, gauge) -> {
            if (name.startsWith("jvm.")) {
                // String.valueOf writes the gauge value's toString, or the text null for a null
                // value; a gauge returning probe|x produces exactly that line.
                J4LogManager.JVM.log(String.valueOf(gauge.getValue()));
            } else if (name.startsWith("logback.")) {
                J4LogManager.LOGBACK.log(String.valueOf(gauge.getValue()));
            } else {
                write(stamp, name, Collections.singletonMap("value", gauge.getValue()));
            }
        });
        counters.forEach((name, counter) -> write(stamp, name, Collections.singletonMap("count", counter.getCount())));
        // Histograms use factor 1, so their recorded values go out unscaled.
        histograms.forEach((name, histogram) -> write(stamp, name, snapshot(histogram.getCount(), histogram.getSnapshot(), 1)));
        meters.forEach((name, meter) -> write(stamp, name, rates(Maps.newHashMap(), meter)));
        timers.forEach((name, timer) ->
                write(stamp, name, rates(snapshot(timer.getCount(), timer.getSnapshot(), convertDuration(1)), timer)));
    }

    /**
     * Multiplies each distribution value by factor. count is left unscaled because it is a number
     * of samples, and p50 is the snapshot median.
     */
    private Map<String, Object> snapshot(long count, Snapshot snapshot, double factor) {
        Map<String, Object> fields = Maps.newHashMap();
        fields.put("count", count);
        fields.put("min", snapshot.getMin() * factor);
        fields.put("max", snapshot.getMax() * factor);
        fields.put("mean", snapshot.getMean() * factor);
        fields.put("p50", snapshot.getMedian() * factor);
        fields.put("p95", snapshot.get95thPercentile() * factor);
        fields.put("p99", snapshot.get99thPercentile() * factor);
        return fields;
    }

    /**
     * Adds throughput fields into the given map and returns it. m1 is the one-minute moving rate
     * and mean_rate the rate since the metric was created, both converted to per second.
     */
    private Map<String, Object> rates(Map<String, Object> fields, Metered metered) {
        fields.put("count", metered.getCount());
        fields.put("m1", convertRate(metered.getOneMinuteRate()));
        fields.put("mean_rate", convertRate(metered.getMeanRate()));
        return fields;
    }

    /**
     * Entries that MetricBuilder.isNullOrEmpty flags are left out, but the record is still logged
     * with its tags even when no field remains.
     */
    private void write(long stamp, String name, Map<String, Object> fields) {
        MetricBuilder builder = MetricBuilder.builder(stamp, name).tags(tags);
        fields.forEach((key, val) -> {
            if (!MetricBuilder.isNullOrEmpty(val)) {
                builder.field(key, val);
            }
        });
        J4LogManager.METRICS.log(JSON.toJSONString(builder.build()));
    }

    public static class Builder {

        private final MetricRegistry registry;

        /**
         * Passed to the reporter as is; a repeated key keeps the last value.
         */
        private final Map<String, String> tags = Maps.newHashMap();

        public Builder(MetricRegistry registry) {
            this.registry = registry;
        }

        public Builder withTag(String key, String value) {
            tags.put(key, value);
            return this;
        }

        public MetricsReporter build() {
            return new MetricsReporter(registry, tags);
        }
    }
}
