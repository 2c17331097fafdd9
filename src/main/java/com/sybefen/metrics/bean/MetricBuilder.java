/*
 * Collects a time stamp, a measurement name, tag strings and field values through chainable calls,
 * then turns them into an OssMetric. A static helper tells whether a value counts as empty,
 * treating numeric zero and empty containers as empty.
 */
package com.sybefen.metrics.bean;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

public class MetricBuilder {
    private long stamp;
    private String measurement;
    private Map<String, String> tags = Maps.newHashMap();
    private Map<String, Object> fields = Maps.newHashMap();

    public MetricBuilder(long stamp, String measurement) {
        this.stamp = stamp;
        this.measurement = measurement;
    }

    /**
     * Only Long, Integer, Double and Float zeros count as empty, so 0L and 0.00005d give true
     * while a Short 0 gives false. Object arrays, collections and maps count as empty when they
     * hold no elements, while primitive arrays such as int[] never do.
     */
    public static boolean isNullOrEmpty(Object val) {
        if (val == null) {
            return true;
        } else if (val instanceof Long && ((long) val) == 0) {
            return true;
        } else if (val instanceof Integer && ((int) val) == 0) {
            return true;
        } else if (val instanceof Double && Math.abs((double) val) < 0.0001) {
            return true;
        } else if (val instanceof Float && Math.abs((float) val) < 0.0001) {
            return true;
        } else if (val instanceof String && ((String) val).length() == 0) {
            return true;
        } else if (val instanceof Object[] && ((Object[]) val).length == 0) {
            return true;
        } else if (val instanceof Collection && ((Collection) val).size() == 0) {
            return true;
        } else if (val instanceof Map && ((Map) val).size() == 0) {
            return true;
        } else {
            return false;
        }
    }

    public static MetricBuilder builder(long stamp, String measurement) {
        return new MetricBuilder(stamp, measurement);
    }

    /**
     * Entries are merged into the existing tags, and a repeated key takes the later value, as it
     * does in tag.
     */
    public MetricBuilder tags(Map<String, String> tags) {
        this.tags.putAll(tags);
        return this;
    }

    public MetricBuilder tag(String key, String val) {
        this.tags.put(key, val);
        return this;
    }

    public MetricBuilder field(String key, Object val) {
        this.fields.put(key, val);
        return this;
    }

    /**
     * Passes the builder's current stamp, measurement, tags and fields to the OssMetric
     * constructor.
     */
    public OssMetric build() {
        return new OssMetric(stamp, measurement, tags, fields);
    }
}
