/*
 * Checks the BizMetrics entry points by writing through them and reading the bizmetrics monitor
 * log back with MonitorLog. Plain metrics keep only the keys their definition declares and gain
 * name and app. Looking up an unregistered name, or building a definition with no keys, throws
 * IllegalArgumentException. Histogram metrics are aggregated per group value and written one row
 * per group when send is called.
 */
package com.sybefen.metrics;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sybefen.metrics.customer.definition.HistogramMetricsDefinition;
import com.sybefen.metrics.customer.definition.PlainMetricsDefinition;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

public class BizMetricsTest {

    /**
     * The nanoTime suffix makes this run's names unique, since the log file keeps lines from
     * earlier runs and MonitorLog filters by substring.
     */
    private final String run = "run" + System.nanoTime();

    @Test
    public void plainMetricIsWrittenWithDeclaredKeys() throws Exception {
        BizMetrics.register(PlainMetricsDefinition.builder(run).keys("user", "amount").build());
        BizMetrics.plain(run).put("user", "u1").put("amount", 3).put("undeclared", "x").report();

        // Exactly one line is expected because only this run's name is matched.
        List<String> lines = MonitorLog.lines("bizmetrics", run);
        assertEquals(1, lines.size());
        JSONObject row = JSON.parseObject(lines.get(0));
        assertEquals("u1", row.getString("user"));
        assertEquals(3, row.getIntValue("amount"));
        assertEquals(run, row.getString("name"));
        assertEquals("metrics-test", row.getString("app"));
        assertFalse(row.containsKey("undeclared"));

        // Registration has to come before lookup, so a name never registered is rejected.
        assertThrows(IllegalArgumentException.class, () -> BizMetrics.plain("not-registered"));
        assertThrows(IllegalArgumentException.class, () -> PlainMetricsDefinition.builder("no-keys").build());
    }

    @Test
    public void histogramAggregatesEachGroup() throws Exception {
        HistogramMetricsDefinition definition = HistogramMetricsDefinition.builder("hist-" + run, 3_600_000L)
                .groups("city").sums("amount").maxs("cost").minKeys("age").xValue("half", "amount / 2").build();
        // send is called directly below so the aggregated rows are written now.
        BizMetrics.register(definition);
        // For the bj group, amount is summed to 10 + 20 = 30, cost keeps the max 7 and age keeps
        // the min 20. half is evaluated on the summed amount, 30 / 2 = 15. The sh group has a
        // single report, so its age is 50.
        report(run + "-bj", 10, 5, 30);
        report(run + "-bj", 20, 7, 20);
        report(run + "-sh", 4, 1, 50);
        definition.send();

        // Collectors.toMap throws on a duplicate city, so this also checks that there is one row
        // per group.
        Map<String, JSONObject> rows = MonitorLog.lines("bizmetrics", run).stream().map(JSON::parseObject)
                .collect(Collectors.toMap(row -> row.getString("city"), row -> row));
        assertEquals(2, rows.size());
        JSONObject bj = rows.get(run + "-bj");
        assertEquals(30.0, bj.getDoubleValue("amount"), 0.001);
        assertEquals(7.0, bj.getDoubleValue("cost"), 0.001);
        assertEquals(20.0, bj.getDoubleValue("age"), 0.001);
        assertEquals(15.0, bj.getDoubleValue("half"), 0.001);
        assertEquals("hist-" + run, bj.getString("name"));
        assertEquals(50.0, rows.get(run + "-sh").getDoubleValue("age"), 0.001);
    }

    /**
     * Each call reports one event to the histogram registered above.
     */
    private void report(String city, int amount, int cost, int age) {
        BizMetrics.histogram("hist-" + run).group("city", city).sum("amount", amount).max("cost", cost).min("age", age).report();
    }
}
