/*
 * Spring configuration that wires Dropwizard metrics through the metrics-spring adapter. Both
 * registries are static and shared. A reporter tagged with host, IP and app is started every
 * minute, and the registries are published into the servlet context for the Dropwizard servlets. A
 * DropwizardMetricService bean is exposed. After the root context refreshes, a background thread
 * optionally registers JVM and logback gauge sets and attaches the Kafka log appender.
 */
package com.sybefen.metrics;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.sybefen.metrics.dropwizard.DropwizardMetricService;
import com.sybefen.metrics.jvm.JvmGaugeSet;
import com.sybefen.metrics.logback.Log2KafkaAppender;
import com.sybefen.metrics.logback.LogbackSumSet;
import com.sybefen.metrics.reporter.MetricsReporter;
import com.github.autoconf.helper.ConfigHelper;
import com.github.trace.helper.TraceHelper;
import com.ryantenney.metrics.spring.config.annotation.EnableMetrics;
import com.ryantenney.metrics.spring.config.annotation.MetricsConfigurerAdapter;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.web.context.ServletContextAware;

@Configuration
@EnableMetrics(proxyTargetClass = true, exposeProxy = true)
public class MetricsConfiguration extends MetricsConfigurerAdapter implements ServletContextAware
        , ApplicationListener<ContextRefreshedEvent> {

    /**
     * Static, so every instance and any non-Spring code record into the same registry that
     * getMetricRegistry gives to the adapter.
     */
    public static final MetricRegistry METRIC_REGISTRY = new MetricRegistry();
    public static final HealthCheckRegistry HEALTH_CHECK_REGISTRY = new HealthCheckRegistry();

    /**
     * Both flags default to true and are read later on the refresh thread, so they take effect
     * only if set before the root context refresh.
     */
    private boolean reportJvm = true;

    private boolean reportLog = true;

    public boolean isReportJvm() {
        return reportJvm;
    }

    public void setReportJvm(boolean reportJvm) {
        this.reportJvm = reportJvm;
    }

    public boolean isReportLog() {
        return reportLog;
    }

    public void setReportLog(boolean reportLog) {
        this.reportLog = reportLog;
    }

    @Override
    public MetricRegistry getMetricRegistry() {
        return METRIC_REGISTRY;
    }

    @Override
    public HealthCheckRegistry getHealthCheckRegistry() {
        return HEALTH_CHECK_REGISTRY;
    }

    @Override
    public void configureReporters(MetricRegistry metricRegistry) {
        // The host, ip and app tags let reports from many processes be told apart. The reporter
        // returned by registerReporter is started with a one-minute period.
        String hostname = TraceHelper.getHostName();
        String serverIp = TraceHelper.getServerIp();
        String appName = ConfigHelper.getProcessInfo().getName();
        ScheduledReporter reporter = MetricsReporter.forRegistry(metricRegistry)
                .withTag("host", hostname)
                .withTag("ip", serverIp)
                .withTag("app", appName)
                .build();
        registerReporter(reporter).start(1, TimeUnit.MINUTES);
    }

    @Override
    public void setServletContext(ServletContext c) {
        // These attribute names are the keys the Dropwizard MetricsServlet and HealthCheckServlet
        // read their registries from. A null context, as outside a web container, is skipped.
        if (c != null) {
            c.setAttribute("com.codahale.metrics.servlets.MetricsServlet.registry", METRIC_REGISTRY);
            c.setAttribute("com.codahale.metrics.servlets.HealthCheckServlet.registry", HEALTH_CHECK_REGISTRY);
        }
    }

    @Bean
    public DropwizardMetricService getMetrics() {
        return new DropwizardMetricService(METRIC_REGISTRY);
    }


    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // Only a context without a parent runs this, so child contexts refreshing later do not
        // register "jvm" or "logback" again. MetricRegistry.register throws on a name that already
        // exists.
        if (event.getApplicationContext().getParent() == null) {
            // The work runs on a new thread, so the refresh listener returns without waiting for
            // registration or appender setup.
            new Thread(() -> {
                if (reportJvm) {
                    MetricsConfiguration.METRIC_REGISTRY.register("jvm", new JvmGaugeSet());
                }
                if (reportLog) {
                    MetricsConfiguration.METRIC_REGISTRY.register("logback", new LogbackSumSet());
                }
                // The factory is a LoggerContext only when SLF4J is bound to logback; otherwise no
                // appender is added.
                ILoggerFactory factory = LoggerFactory.getILoggerFactory();
                if (factory instanceof LoggerContext) {
                    addKafkaAppender((LoggerContext) factory);
                }
            }).start();
        }
    }

    /**
     * The appender is started before it is attached. Additive loggers already pass events up to
     * ROOT, so only ROOT and non-additive loggers need it. Loggers created after this loop do not
     * get it.
     */
    private void addKafkaAppender(LoggerContext context) {
        Log2KafkaAppender log2kafka = Log2KafkaAppender.getInstance();
        log2kafka.start();
        List<Logger> loggerList = context.getLoggerList();
        for (Logger logger : loggerList) {
            if ("ROOT".equals(logger.getName())) {
                logger.addAppender(log2kafka);
            } else if (!logger.isAdditive()) {
                logger.addAppender(log2kafka);
            }
        }
    }
}
