/*
 * A flat metric definition that holds only a name and a set of keys to compute over. Its builder
 * rejects an empty name or empty keys, then fills a new instance through the private constructor,
 * so instances come only from build.
 */
package com.sybefen.metrics.customer.definition;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

/**
 * 平面指标定义
 */
public class PlainMetricsDefinition extends MetricsDefinition {
    /**
     * 指标名称
     */
    private String name;
    /**
     * 指定对哪些keys进行计算
     */
    private ImmutableSet<String> keys;

    private PlainMetricsDefinition() {
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    @Override
    public String getName() {
        return name;
    }

    public ImmutableSet<String> getKeys() {
        return keys;
    }

    /**
     * 构建器，外界使用该类构造PlainMetricsDefinition
     */
    public static class Builder {

        private String name;

        private ImmutableSet<String> keys;

        public Builder(String name) {
            this.name = name;
        }

        /**
         * Replaces any earlier keys. Duplicates collapse and argument order is kept.
         */
        public Builder keys(String... keys) {
            ImmutableSet.Builder<String> builder = ImmutableSet.builder();
            this.keys = builder.add(keys).build();
            return this;
        }

        /**
         * The name is checked first, so builder("").build() reports the name even when keys are
         * also missing, while builder("qps").build() throws "keys can't be empty".
         */
        public PlainMetricsDefinition build() {
            if (Strings.isNullOrEmpty(this.name)) {
                throw new IllegalArgumentException("name can't be empty");
            } else if (null == this.keys || this.keys.size() == 0) {
                throw new IllegalArgumentException("keys can't be empty");
            } else {
                PlainMetricsDefinition plainMetricsDefinition = new PlainMetricsDefinition();
                plainMetricsDefinition.name = this.name;
                plainMetricsDefinition.keys = this.keys;
                return plainMetricsDefinition;
            }
        }
    }
}
