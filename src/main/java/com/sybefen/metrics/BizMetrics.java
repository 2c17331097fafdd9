/*
 * Keeps a static registry of metric definitions by name and hands out reporters for them.
 * Registering a histogram definition also schedules its periodic send on one shared daemon thread,
 * which is created lazily. Callers must register a definition before asking for its reporter by
 * name, or the lookup fails.
 */
package com.sybefen.metrics;

import com.sybefen.metrics.customer.definition.HistogramMetricsDefinition;
import com.sybefen.metrics.customer.definition.MetricsDefinition;
import com.sybefen.metrics.customer.definition.PlainMetricsDefinition;
import com.sybefen.metrics.customer.reporter.HistogramMetricsReporter;
import com.sybefen.metrics.customer.reporter.PlainMetricsReporter;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BizMetrics {
    /**
     * Keyed by definition name, so registering the same name again replaces the stored definition.
     * Any send task already scheduled for the earlier one keeps running.
     */
    private static final Map<String, MetricsDefinition> registeredDefinitions = Maps.newHashMap();

    private static ScheduledExecutorService executorService;

    /**
     * Re-checks null under the class lock, so the unlocked check in register can race without
     * creating a second executor. With one daemon thread, all histogram sends run one after
     * another and do not keep the JVM alive.
     */
    private static synchronized void initExecutorService() {
        if (executorService == null) {
            final ThreadFactory tf = new ThreadFactoryBuilder().setDaemon(true).setNameFormat("histogram-reporter-%d").build();
            executorService = Executors.newSingleThreadScheduledExecutor(tf);
        }
    }

    public static void register(MetricsDefinition definition) {
        registeredDefinitions.put(definition.getName(), definition);
        if (definition instanceof HistogramMetricsDefinition) {
            HistogramMetricsDefinition def = (HistogramMetricsDefinition) definition;
            if (executorService == null) {
                initExecutorService();
            }
            // The interval is used as both the initial delay and the period, in milliseconds. For
            // example, 60000 means the first send comes after 60 seconds and then one every 60
            // seconds.
            executorService.scheduleAtFixedRate(def::send, def.getInterval(), def.getInterval(), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Each call wraps the shared registered definition in a new reporter. It throws
     * IllegalArgumentException when the name is unknown or is registered as a different kind, such
     * as a histogram.
     */
    public static PlainMetricsReporter plain(String name) {
        MetricsDefinition definition = registeredDefinitions.get(name);
        if (definition != null && definition instanceof PlainMetricsDefinition) {
            return new PlainMetricsReporter((PlainMetricsDefinition) definition);
        } else {
            throw new IllegalArgumentException(name + " definition is not registered");
        }
    }

    public static HistogramMetricsReporter histogram(String name) {
        MetricsDefinition definition = registeredDefinitions.get(name);
        if (definition != null && definition instanceof HistogramMetricsDefinition) {
            return new HistogramMetricsReporter((HistogramMetricsDefinition) definition);
        } else {
            throw new IllegalArgumentException(name + " definition is not registered");
        }
    }


}
