/*
 * Backs the counter and gauge service interfaces with a Dropwizard MetricRegistry. Each counter
 * call looks up the named counter in the registry, which creates it on first use. Each gauge name
 * is registered once, as a gauge that reads a held reference, so it reports the last submitted
 * value until another submit replaces it.
 */
package com.sybefen.metrics.dropwizard;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.sybefen.metrics.CounterService;
import com.sybefen.metrics.GaugeService;
import com.google.common.collect.Maps;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

public class DropwizardMetricService implements CounterService, GaugeService {

    private final MetricRegistry registry;

    /**
     * One reference per gauge name; the registered gauge reads it, so later submits only need to
     * set it.
     */
    private final ConcurrentMap<String, AtomicReference<Object>> gauges = Maps.newConcurrentMap();

    public DropwizardMetricService(MetricRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void inc(String metric) {
        inc(metric, 1);
    }

    @Override
    public void inc(String metric, long delta) {
        registry.counter(metric).inc(delta);
    }

    @Override
    public void dec(String metric) {
        dec(metric, 1);
    }

    @Override
    public void dec(String metric, long delta) {
        registry.counter(metric).dec(delta);
    }

    @Override
    public void reset(String metric) {
        Counter counter = registry.counter(metric);
        // Resets by subtracting the count it just read, so an increment that lands between the
        // read and the dec is kept.
        counter.dec(counter.getCount());
    }

    /**
     * 首次提交时注册gauge，之后只更新其最新值
     */
    @Override
    public void submit(String metric, Object value) {
        gauges.computeIfAbsent(metric, name -> {
            AtomicReference<Object> latest = new AtomicReference<>();
            registry.register(name, (Gauge<Object>) latest::get);
            return latest;
        }).set(value);
    }
}
