/*
 * Loads MetricsConfiguration into a Spring context and checks its side effects. These are the
 * Log2KafkaAppender singleton on the root logger, the jvm and logback gauges in the static
 * METRIC_REGISTRY, and the DropwizardMetricService bean. Both registries must also be published as
 * servlet context attributes under the names the Dropwizard metrics and health check servlets
 * read. waitUntilAttached is reused by MetricsExample.
 */
package com.sybefen.metrics;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.sybefen.metrics.dropwizard.DropwizardMetricService;
import com.sybefen.metrics.logback.Log2KafkaAppender;

import java.util.Arrays;

import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockServletContext;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MetricsConfigurationTest {

    @Test
    public void refreshedContextWiresGaugesAppenderBeanAndServlet() throws Exception {
        // The cast assumes logback is the SLF4J binding.
        Logger root = ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger(Logger.ROOT_LOGGER_NAME);
        Log2KafkaAppender appender = Log2KafkaAppender.getInstance();
        // The context is closed by try-with-resources, but the appender is a singleton on the
        // global root logger, so finally detaches it to keep it from reaching later tests.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(MetricsConfiguration.class)) {
            waitUntilAttached(root, appender);
            assertTrue(MetricsConfiguration.METRIC_REGISTRY.getGauges().keySet()
                    .containsAll(Arrays.asList("jvm.memory", "jvm.thread", "jvm.gc", "logback.sum")));
            assertNotNull(context.getBean(DropwizardMetricService.class));

            MockServletContext servletContext = new MockServletContext();
            // No servlet container runs here, so the bean is handed a mock context directly.
            context.getBean(MetricsConfiguration.class).setServletContext(servletContext);
            assertSame(MetricsConfiguration.METRIC_REGISTRY,
                    servletContext.getAttribute("com.codahale.metrics.servlets.MetricsServlet.registry"));
            assertSame(MetricsConfiguration.HEALTH_CHECK_REGISTRY,
                    servletContext.getAttribute("com.codahale.metrics.servlets.HealthCheckServlet.registry"));
        } finally {
            root.detachAppender(appender);
        }
    }

    /**
     * 容器刷新后由后台线程挂载 appender
     */
    public static void waitUntilAttached(Logger root, Log2KafkaAppender appender) throws InterruptedException {
        // Polls every 100 ms for at most 100 rounds, about 10 seconds, and stops early once the
        // appender is attached.
        for (int i = 0; i < 100 && !root.isAttached(appender); i++) {
            Thread.sleep(100);
        }
        // Fails with this message if the appender was never attached within the wait.
        assertTrue("Log2KafkaAppender on the root logger", root.isAttached(appender));
    }
}
