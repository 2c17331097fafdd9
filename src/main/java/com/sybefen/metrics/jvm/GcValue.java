/*
 * Collects GC counts and times per collector for one interval and renders them as a single
 * pipe-separated line.
 */
package com.sybefen.metrics.jvm;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
public class GcValue {
    private final List<GcItem> items = Lists.newArrayList();

    public void add(GcItem item) {
        items.add(item);
    }

    @Override
    public String toString() {
        // Example: one item (young, 3, 40) renders "gc|young|3|40"; with no items the result is
        // just "gc".
        List<Object> values = Lists.newArrayList("gc");
        for (GcItem item : items) {
            values.add(item.getName());
            values.add(item.getCount());
            values.add(item.getTime());
        }
        return Joiner.on('|').join(values);
    }

    @Data
    @AllArgsConstructor
    public static class GcItem {
        private String name;
        private long count;//区间内gc次数
        private long time;//区间内gc耗时(毫秒)
    }
}
