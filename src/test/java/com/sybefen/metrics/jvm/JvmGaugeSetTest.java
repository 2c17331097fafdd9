/*
 * Reads the memory, thread and gc gauges of JvmGaugeSet directly and checks that their values are
 * plausible. It also checks that toString starts with the gauge's kind and |, the text
 * MetricsReporter writes unchanged to the jvm log.
 */
package com.sybefen.metrics.jvm;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;

import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class JvmGaugeSetTest {

    @Test
    public void memoryThreadAndGcValues() {
        Map<String, Metric> metrics = new JvmGaugeSet().getMetrics();
        MemoryValue memory = value(metrics, "memory");
        // Used heap can't exceed committed heap, so this holds on any JVM that has allocated.
        assertTrue(memory.getHeapUsed() > 0 && memory.getHeapUsed() <= memory.getHeapCommitted());
        assertTrue(memory.toString().startsWith("memory|"));
        ThreadValue thread = value(metrics, "thread");
        assertTrue(thread.getCount() > 0 && thread.getRunnableCount() > 0);

        // This first gc value is dropped; the one checked is read after System.gc(), which is only
        // a request the JVM may ignore.
        value(metrics, "gc");
        System.gc();
        GcValue gc = value(metrics, "gc");
        assertTrue(gc.toString().startsWith("gc|"));
        assertTrue(gc.getItems().stream().mapToLong(GcValue.GcItem::getCount).sum() >= 1);
    }

    /**
     * The unchecked cast trusts the caller's T; a wrong type surfaces as ClassCastException where
     * the value is assigned.
     */
    @SuppressWarnings("unchecked")
    private <T> T value(Map<String, Metric> metrics, String name) {
        return ((Gauge<T>) metrics.get(name)).getValue();
    }
}
