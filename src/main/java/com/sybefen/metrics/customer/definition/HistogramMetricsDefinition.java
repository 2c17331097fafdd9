/*
 * Describes one multi-dimensional metric and owns its current aggregation buffer. A Builder
 * collects the name, interval, row cap, dimension names, the fields to sum, max and min, and
 * optional JEXL output expressions. It validates the name and dimensions, then produces a
 * definition holding a fresh AggMap. Code elsewhere feeds records into getSnapshot(), and send
 * swaps in an empty AggMap and writes each row of the old one as one JSON line to the
 * business-metrics log. The interval is stored and exposed but not read here.
 */
package com.sybefen.metrics.customer.definition;

import com.alibaba.fastjson.JSON;
import com.sybefen.metrics.JexlEngineHolder;
import com.sybefen.metrics.customer.AggMap;
import com.sybefen.metrics.customer.J4LogManager;
import com.github.autoconf.helper.ConfigHelper;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 直方图指标定义，或者称为多维指标定义。
 * <p>
 * 可以根据某些维度（字段）来求和，最大值，最小值等，
 * 例如：维度：name,city  max：amount,cost sum：order   min:age
 * 表示在name，city基础上聚合amount,cost的最大值，order总和等
 * <p>
 * 输出时可通过JEXL表达式基于聚合结果计算额外的列
 */
public class HistogramMetricsDefinition extends MetricsDefinition {

    private static final Logger log = LoggerFactory.getLogger(HistogramMetricsDefinition.class);
    /**
     * 指标名称
     */
    private final String name;
    /**
     * 收集间隔時間，单位毫秒
     */
    private final long interval;
    /**
     * 最多保存多少组聚合信息
     */
    private final int maxRows;
    /**
     * 聚合的key分组
     */
    private final ImmutableSet<String> groupKeys;
    /**
     * Can be null when the matching builder method was never called, because build checks only the
     * group keys.
     */
    private final ImmutableSet<String> sumKeys;
    private final ImmutableSet<String> maxKeys;
    private final ImmutableSet<String> minKeys;
    /**
     * 用户输出时的表达式定义，用来从context中取值
     */
    private final ImmutableMap<String, JexlExpression> xValues;
    /**
     * 统计用的数据
     */
    private AggMap snapshot;

    /**
     * Private, so instances come only through Builder.build.
     */
    private HistogramMetricsDefinition(String name, long interval, int maxRows, ImmutableSet<String> groupKeys,
            ImmutableSet<String> sumKeys, ImmutableSet<String> maxKeys,
            ImmutableSet<String> minKeys, ImmutableMap<String, JexlExpression> xValues) {
        this.name = name;
        this.interval = interval;
        this.maxRows = maxRows;
        this.groupKeys = groupKeys;
        this.sumKeys = sumKeys;
        this.maxKeys = maxKeys;
        this.minKeys = minKeys;
        this.xValues = xValues;
        this.snapshot = new AggMap(maxRows);
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public static Builder builder(String name, long interval) {
        return new Builder(name, interval);
    }

    public static Builder builder(String name, long interval, int maxRows) {
        return new Builder(name, interval, maxRows);
    }

    /**
     * Swaps the buffer before iterating, so later updates go to the fresh AggMap while the old
     * rows are written out.
     */
    public void send() {
        AggMap buffer = this.snapshot;
        this.snapshot = new AggMap(maxRows);
        Map<AggMap.AggKey, AggMap.AggValue> rows = buffer.getRows();

        if (rows != null) {
            rows.forEach((k, v) -> {
                // Puts are ordered: group values, then app, serverIp and name, then sums, maxes,
                // mins and stamp. A later put with the same key overwrites an earlier one, so a
                // field named "name" would replace the metric name. For example, {city=Beijing}
                // with order summed to 5 yields city, app, serverIp, name, order=5.0 and stamp.
                Map<String, Object> data = Maps.newHashMap();
                data.putAll(k.getGroups());
                data.put("app", ConfigHelper.getProcessInfo().getName());
                data.put("serverIp", ConfigHelper.getProcessInfo().getIp());
                data.put("name", name);
                v.getSumValues().forEach((k2, v2) -> {
                    data.put(k2, v2.get());
                });
                v.getMaxValues().forEach((k3, v3) -> {
                    data.put(k3, v3.get());
                });
                v.getMinValues().forEach((k4, v4) -> {
                    data.put(k4, v4.get());
                });
                data.put("stamp", System.currentTimeMillis());
                // Each expression gets a new context over the same data map, so it can read
                // results added by earlier expressions. Null results are dropped, and failures are
                // logged without blocking the row. For example, xValue("avg", "cost/order") with
                // cost 10 and order 5 adds avg=2.
                if (xValues != null) {
                    xValues.forEach((k1, v1) -> {
                        JexlContext jc = new MapContext(data);
                        try {
                            Object value = v1.evaluate(jc);
                            if (null != value) {
                                data.put(k1, value);
                            }
                        } catch (Exception e) {
                            log.warn("jexl execute error.", e);
                        }
                    });
                }
                // Each row is written as one JSON line.
                J4LogManager.BIZ_METRICS.log(JSON.toJSONString(data));
            });
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public long getInterval() {
        return interval;
    }

    public int getMaxRows() {
        return maxRows;
    }

    public ImmutableSet<String> getGroupKeys() {
        return groupKeys;
    }

    public ImmutableSet<String> getSumKeys() {
        return sumKeys;
    }

    public ImmutableSet<String> getMaxKeys() {
        return maxKeys;
    }

    public ImmutableSet<String> getMinKeys() {
        return minKeys;
    }

    public ImmutableMap<String, JexlExpression> getXValues() {
        return xValues;
    }

    /**
     * Returns whichever buffer is current at call time, and send replaces it.
     */
    public AggMap getSnapshot() {
        return snapshot;
    }

    /**
     * 构建器，外界使用该类构造HistogramMetricsDefinition
     */
    public static class Builder {

        private static final Logger log = LoggerFactory.getLogger(Builder.class);

        /**
         * 60 seconds, in milliseconds.
         */
        public static final int DEFAULT_INTERVAL = 60 * 1000;

        public static final int DEFAULT_MAX_ROWS = 1_000;

        private String name;

        private long interval = DEFAULT_INTERVAL;

        /**
         * Every constructor overwrites this, so through the chain it ends up as DEFAULT_MAX_ROWS
         * unless given.
         */
        private int maxRows = 100;

        private ImmutableSet<String> groupKeys;

        private ImmutableSet<String> maxKeys;

        private ImmutableSet<String> minKeys;

        private ImmutableSet<String> sumKeys;

        private final Map<String, JexlExpression> xValues = Maps.newHashMap();

        /**
         * builder("x") gives interval 60000 and maxRows 1000.
         */
        public Builder(String name) {
            this(name, DEFAULT_INTERVAL);
        }

        public Builder(String name, long interval) {
            this(name, interval, DEFAULT_MAX_ROWS);
        }

        public Builder(String name, long interval, int maxRows) {
            this.name = name;
            this.interval = interval;
            this.maxRows = maxRows;
        }

        /**
         * Each call replaces the previous set. Duplicates collapse and insertion order is kept.
         */
        public Builder groups(String... groupKeys) {
            ImmutableSet.Builder<String> builder = ImmutableSet.builder();
            this.groupKeys = builder.add(groupKeys).build();
            return this;
        }

        public Builder sums(String... sumKeys) {
            ImmutableSet.Builder<String> builder = ImmutableSet.builder();
            this.sumKeys = builder.add(sumKeys).build();
            return this;
        }

        public Builder maxs(String... maxKeys) {
            ImmutableSet.Builder<String> builder = ImmutableSet.builder();
            this.maxKeys = builder.add(maxKeys).build();
            return this;
        }

        public Builder minKeys(String... minKeys) {
            ImmutableSet.Builder<String> builder = ImmutableSet.builder();
            this.minKeys = builder.add(minKeys).build();
            return this;
        }

        /**
         * 保存计算表达式，供输出时使用；表达式解析失败时仅记录警告
         *
         * @param key        表达式结果的key
         * @param expression 表达式
         */
        public Builder xValue(String key, String expression) {
            // Parsing happens here rather than at send. A bad expression is logged and its key
            // skipped, so the metric still builds without that column.
            try {
                JexlExpression jexlExpression = JexlEngineHolder.ENGINE.createExpression(expression);
                xValues.put(key, jexlExpression);
            } catch (Exception e) {
                log.warn("expression parse error", e);
            }
            return this;
        }

        /**
         * Only the name and group keys are validated. xValues is copied, so later xValue calls on
         * this builder do not change a definition already built.
         */
        public HistogramMetricsDefinition build() {
            if (Strings.isNullOrEmpty(this.name)) {
                throw new IllegalArgumentException("name can't be empty");
            }
            if (null == this.groupKeys || this.groupKeys.size() == 0) {
                throw new IllegalArgumentException("group keys can't be empty");
            }
            return new HistogramMetricsDefinition(this.name, this.interval, this.maxRows, this.groupKeys,
                    this.sumKeys,
                    this.maxKeys, this.minKeys, ImmutableMap.copyOf(this.xValues));
        }
    }
}
