/*
 * Holds the per-group aggregation rows for one collection period: a concurrent map from a key
 * built from dimension values to a bundle of named running sums, maxima and minima. Callers fetch
 * a row with get, which creates the row the first time its key is seen while the map is under its
 * row cap, and then feed numbers into sum, max or min on the returned value. A reader later walks
 * getRows to emit the totals. Row and accumulator creation both use putIfAbsent followed by a
 * re-read, so callers racing on the same key share one instance.
 */
package com.sybefen.metrics.customer;

import com.sybefen.metrics.AtomicMaxDouble;
import com.sybefen.metrics.AtomicMinDouble;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.AtomicDouble;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggMap {
    private static final Logger log = LoggerFactory.getLogger(AggMap.class);

    /**
     * Upper bound on distinct rows, checked only when an unseen key arrives, so rows that already
     * exist keep updating after the cap is reached.
     */
    private final int max_rows;

    private final Map<AggKey, AggValue> rows;

    public AggMap(int max_rows) {
        this.max_rows = max_rows;
        this.rows = Maps.newConcurrentMap();
    }

    /**
     * Returns null for an unseen key once the cap is reached, so callers must handle null. For
     * example, with max_rows 2 and keys A and B stored, get(C) logs a warning and returns null,
     * while get(A) still returns A's row.
     */
    public AggValue get(AggKey key) {
        AggValue value = this.rows.get(key);
        if (value == null) {
            if (this.rows.size() < max_rows) {
                // putIfAbsent followed by get means a caller that loses the race reads back the
                // winner's instance instead of keeping its own.
                this.rows.putIfAbsent(key, new AggValue());
                value = this.rows.get(key);
            } else {
                log.warn("the groups exceed the max value");
            }
        }
        return value;
    }

    public int getMax_rows() {
        return max_rows;
    }

    /**
     * Returns the live map, so later changes to the rows are visible through the returned
     * reference.
     */
    public Map<AggKey, AggValue> getRows() {
        return rows;
    }


    /**
     * 用于保存聚合值
     */
    public static class AggValue {

        /**
         * Each map is keyed by field name and kept separate, so one name can hold a sum, a max and
         * a min at the same time.
         */
        private final Map<String, AtomicDouble> sumValues;
        private final Map<String, AtomicMaxDouble> maxValues;
        private final Map<String, AtomicMinDouble> minValues;

        public AggValue() {
            this.sumValues = Maps.newConcurrentMap();
            this.maxValues = Maps.newConcurrentMap();
            this.minValues = Maps.newConcurrentMap();
        }

        /**
         * Lazily creates a zero accumulator, then adds to it. For example, sum("order", 3)
         * followed by sum("order", 2) leaves 5.
         */
        public void sum(String key, double value) {
            AtomicDouble atomicDouble = this.sumValues.get(key);
            if (null == atomicDouble) {
                this.sumValues.putIfAbsent(key, new AtomicDouble(0));
                atomicDouble = this.sumValues.get(key);
            }
            atomicDouble.addAndGet(value);
        }

        public void max(String key, double value) {
            AtomicMaxDouble maxDouble = this.maxValues.get(key);
            if (null == maxDouble) {
                // The max accumulator is created seeded with 0 before the incoming value is
                // applied.
                this.maxValues.putIfAbsent(key, new AtomicMaxDouble(0));
                maxDouble = this.maxValues.get(key);
            }
            maxDouble.max(value);
        }

        public void min(String key, double value) {
            AtomicMinDouble minDouble = this.minValues.get(key);
            if (null == minDouble) {
                // The min accumulator is seeded with the first value itself, so the first call
                // records that value whatever its sign.
                this.minValues.putIfAbsent(key, new AtomicMinDouble(value));
                minDouble = this.minValues.get(key);
            }
            minDouble.min(value);
        }

        public Map<String, AtomicDouble> getSumValues() {
            return sumValues;
        }

        public Map<String, AtomicMaxDouble> getMaxValues() {
            return maxValues;
        }

        public Map<String, AtomicMinDouble> getMinValues() {
            return minValues;
        }
    }


    /**
     * 利用维度字段值唯一标志
     */
    public static class AggKey {

        /**
         * Dimension names that equals compares.
         */
        private final Set<String> allGroups;
        /**
         * Dimension name to value for this row.
         */
        private final Map<String, String> groups;

        public AggKey(Set<String> allGroups, Map<String, String> groups) {
            this.allGroups = allGroups;
            this.groups = groups;
        }

        /**
         * Hashes every entry of groups in the map's iteration order.
         */
        @Override
        public int hashCode() {
            HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
            groups.forEach((k, v) -> {
                hashCodeBuilder.append(k).append(v);
            });
            return hashCodeBuilder.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (null == obj) {
                return false;
            }
            if (obj instanceof AggKey) {
                EqualsBuilder equalsBuilder = new EqualsBuilder();
                // Compares only the names in this key's allGroups. A name missing on either side
                // reads as null, so two keys that both lack it still match on that name.
                allGroups.forEach(k -> {
                    equalsBuilder.append(groups.get(k), ((AggKey) obj).getGroups().get(k));
                });
                return equalsBuilder.isEquals();
            }
            return false;
        }

        public Set<String> getAllGroups() {
            return allGroups;
        }

        public Map<String, String> getGroups() {
            return groups;
        }
    }


}
