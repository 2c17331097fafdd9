/*
 * Collects group values and per-key sum, max and min numbers, keeping only keys that the
 * definition declares. report() pairs the definition's group keys with the collected group values
 * into an aggregation key and looks that key up in the definition's snapshot. It then passes every
 * collected number to the found value's sum, max or min. If the snapshot has no entry for that
 * key, nothing is recorded. Every setter returns this, so calls can be chained, and setting the
 * same key twice keeps only the last value.
 */
package com.sybefen.metrics.customer.reporter;

import com.sybefen.metrics.customer.AggMap;
import com.sybefen.metrics.customer.definition.HistogramMetricsDefinition;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * 汇总数据上报类
 */
public class HistogramMetricsReporter implements Reporter {

    private final HistogramMetricsDefinition definition;

    /**
     * Holds only keys that appear in the definition's group keys; any other key passed to group()
     * is silently dropped.
     */
    private final Map<String,String> groups;
    private final Map<String, Double> sums;
    private final Map<String, Double> maxs;
    private final Map<String, Double> mins;

    public HistogramMetricsReporter(HistogramMetricsDefinition definition) {
        this.definition = definition;
        this.groups = Maps.newHashMap();
        this.sums = Maps.newHashMap();
        this.maxs = Maps.newHashMap();
        this.mins = Maps.newHashMap();
    }

    public HistogramMetricsReporter group(String key, String value) {
        if (definition.getGroupKeys().contains(key)) {
            groups.put(key, value);
        }
        return this;
    }

    /**
     * The int and long overloads here, and for max and min, widen the value to double and delegate
     * to the double overload.
     */
    public HistogramMetricsReporter sum(String key, int value) {
        return sum(key, (double) value);
    }

    public HistogramMetricsReporter sum(String key, long value) {
        return sum(key, (double) value);
    }

    public HistogramMetricsReporter sum(String key, double value) {
        // A null sum-key list means no sum is ever recorded. A repeated key replaces the stored
        // value rather than adding to it, so the addition happens only in the aggregation value
        // during report().
        if (null != definition.getSumKeys() && definition.getSumKeys().contains(key)) {
            sums.put(key, value);
        }
        return this;
    }

    public HistogramMetricsReporter max(String key, int value) {
        return max(key, (double) value);
    }

    public HistogramMetricsReporter max(String key, long value) {
        return max(key, (double) value);
    }

    public HistogramMetricsReporter max(String key, double value) {
        if (null != definition.getMaxKeys() && definition.getMaxKeys().contains(key)) {
            maxs.put(key, value);
        }
        return this;
    }

    public HistogramMetricsReporter min(String key, int value) {
        return min(key, (double) value);
    }

    public HistogramMetricsReporter min(String key, long value) {
        return min(key, (double) value);
    }

    public HistogramMetricsReporter min(String key, double value) {
        if (null != definition.getMinKeys() && definition.getMinKeys().contains(key)) {
            mins.put(key, value);
        }
        return this;
    }

    public void report() {
        // The lookup succeeds only for a key the snapshot already holds; a report whose group
        // values produce an unknown key is dropped without error.
        AggMap.AggKey key = new AggMap.AggKey(definition.getGroupKeys(), groups);
        final AggMap.AggValue aggValue = definition.getSnapshot().get(key);
        if (aggValue != null) {
            if (sums != null) {
                sums.forEach((k, v) -> {
                    aggValue.sum(k, v);
                });
            }
            if (maxs != null) {
                maxs.forEach((k, v) -> {
                    aggValue.max(k, v);
                });
            }
            if (mins != null) {
                mins.forEach((k, v) -> {
                    aggValue.min(k, v);
                });
            }
        }
    }

}
