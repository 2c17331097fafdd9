/*
 * Runs one report() right away on a fresh registry, with no schedule started, and reads the
 * metrics and jvm monitor logs back. A timer updated with 20 ms comes out with max 20.0 after the
 * nanosecond-to-millisecond conversion. A gauge named jvm.probe goes to the jvm log as its raw
 * string, not to the metrics log.
 */
package com.sybefen.metrics.reporter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.sybefen.metrics.MonitorLog;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MetricsReporterTest {

    @Test
    public void reportsMetricsAndJvmGauges() throws Exception {
        String run = "run" + System.nanoTime();
        MetricRegistry registry = new MetricRegistry();
        registry.counter("orders-" + run).inc(3);
        registry.timer("latency-" + run).update(20, TimeUnit.MILLISECONDS);
        registry.register("jvm.probe", (Gauge<String>) () -> "probe|" + run);

        // report() with no arguments reports the whole registry once, on this thread.
        MetricsReporter.forRegistry(registry).withTag("app", "metrics-test").build().report();

        JSONObject orders = JSON.parseObject(MonitorLog.lines("metrics", "orders-" + run).get(0));
        assertEquals("metrics-test", orders.getJSONObject("tags").getString("app"));
        assertEquals(3, orders.getJSONObject("fields").getIntValue("count"));
        JSONObject latency = JSON.parseObject(MonitorLog.lines("metrics", "latency-" + run).get(0)).getJSONObject("fields");
        assertEquals(1, latency.getIntValue("count"));
        assertEquals(20.0, latency.getDoubleValue("max"), 0.001);

        assertEquals("probe|" + run, MonitorLog.lines("jvm", run).get(0));
        // The jvm. prefix sends the gauge only to the jvm log.
        assertTrue(MonitorLog.lines("metrics", "probe|" + run).isEmpty());
    }
}
