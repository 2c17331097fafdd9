/*
 * Checks that DropwizardMetricService writes counters and gauges into the registry it is given.
 */
package com.sybefen.metrics.dropwizard;

import com.codahale.metrics.MetricRegistry;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DropwizardMetricServiceTest {

    @Test
    public void countersAndGaugesShowInRegistry() {
        MetricRegistry registry = new MetricRegistry();
        DropwizardMetricService service = new DropwizardMetricService(registry);
        // 1 + 5 - 1 - 2 leaves the counter at 3, and reset brings it back to 0.
        service.inc("orders");
        service.inc("orders", 5);
        service.dec("orders");
        service.dec("orders", 2);
        assertEquals(3, registry.counter("orders").getCount());
        service.reset("orders");
        assertEquals(0, registry.counter("orders").getCount());

        // A second submit under the same name replaces the value, so the gauge reads 9.
        service.submit("queue.size", 7);
        service.submit("queue.size", 9);
        assertEquals(9, registry.getGauges().get("queue.size").getValue());
    }
}
