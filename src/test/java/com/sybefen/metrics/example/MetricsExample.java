/*
 * Runnable demo of the library inside one process. It starts the embedded log-center Kafka and
 * loads MetricsConfiguration with a timed bean, as a Spring application would. It then records
 * plain and histogram business metrics, logs through an application logger and updates a counter
 * and a gauge. Finally it waits and prints what reached Kafka and where the monitor logs are. The
 * broker starts before the context so it is already listening when log events are sent.
 */
package com.sybefen.metrics.example;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.codahale.metrics.annotation.Timed;
import com.sybefen.metrics.BizMetrics;
import com.sybefen.metrics.CounterService;
import com.sybefen.metrics.GaugeService;
import com.sybefen.metrics.LogCenterKafka;
import com.sybefen.metrics.MetricsConfiguration;
import com.sybefen.metrics.MetricsConfigurationTest;
import com.sybefen.metrics.customer.definition.HistogramMetricsDefinition;
import com.sybefen.metrics.customer.definition.PlainMetricsDefinition;
import com.sybefen.metrics.dropwizard.DropwizardMetricService;
import com.sybefen.metrics.logback.Log2KafkaAppender;
import com.github.autoconf.helper.ConfigHelper;
import com.google.common.base.Strings;

import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * 宿主示例：像 Spring 应用一样加载 MetricsConfiguration，并使用各项功能
 */
public class MetricsExample {

    public static class OrderService {
        /**
         * absolute = true keeps example.order.place as the full metric name instead of prefixing
         * it with the class name.
         */
        @Timed(name = "example.order.place", absolute = true)
        public void place(int i) throws InterruptedException {
            // 10 + i ms gives five calls of 10 to 14 ms.
            Thread.sleep(10 + i);
        }
    }

    public static void main(String[] args) throws Exception {
        EmbeddedKafkaBroker broker = LogCenterKafka.start();
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(MetricsConfiguration.class, OrderService.class);
        // The bean is taken from the context rather than created with new, so whatever the
        // configuration does for @Timed can apply to it.
        OrderService orders = context.getBean(OrderService.class);
        for (int i = 0; i < 5; i++) {
            orders.place(i);
        }

        BizMetrics.register(PlainMetricsDefinition.builder("example.order").keys("user", "amount").build());
        BizMetrics.plain("example.order").put("user", "1001").put("amount", 30).report();
        // Three reports into the beijing group give amount 10 + 20 + 30 = 60, maxAmount 30 and
        // minAmount 10. avg is evaluated on the summed amount as 60 / 3 = 20, which equals the
        // mean only because there are three reports.
        BizMetrics.register(HistogramMetricsDefinition.builder("example.order.city", 5000)
                .groups("city").sums("amount").maxs("maxAmount").minKeys("minAmount").xValue("avg", "amount / 3").build());
        for (int amount : new int[] {10, 20, 30}) {
            BizMetrics.histogram("example.order.city").group("city", "beijing")
                    .sum("amount", amount).max("maxAmount", amount).min("minAmount", amount).report();
        }

        Logger root = ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger(Logger.ROOT_LOGGER_NAME);
        // The appender is attached on a background thread after refresh, so logging before this
        // could miss Kafka.
        MetricsConfigurationTest.waitUntilAttached(root, Log2KafkaAppender.getInstance());
        // com.sybefen.metrics. 下的 logger 不会发送，示例用应用自己的 logger
        org.slf4j.Logger log = LoggerFactory.getLogger("com.example.shop");
        MDC.put("userId", "E.1.1001");
        log.info("example: order placed by an allowed user");
        MDC.put("userId", "E.1.2000");
        log.info("example: order placed by a user the gray rule leaves out");
        MDC.clear();
        // Logged with no userId after MDC.clear. In the appender test an error logged this way is
        // still shipped, with its stack trace.
        log.error("example: order failed", new IllegalStateException("stock is empty"));

        DropwizardMetricService metrics = context.getBean(DropwizardMetricService.class);
        // The one bean serves as both CounterService and GaugeService.
        CounterService counters = metrics;
        GaugeService gauges = metrics;
        counters.inc("example.orders.open", 3);
        // Leaves example.orders.open at 3 - 1 = 2.
        counters.dec("example.orders.open");
        gauges.submit("example.queue.size", 42);

        System.out.println("waiting 65 s for the reporter's first minute ...");
        // A fixed sleep, not a check: metrics and JVM lines show up in the monitor logs only if
        // the reporter has fired within it.
        Thread.sleep(65_000);
        System.out.println("consumed from " + LogCenterKafka.TOPIC + ":");
        // Waits up to 30 s for two messages containing example:, the allowed info line and the
        // error, and prints what arrived even if fewer.
        LogCenterKafka.consume(broker, "example:", 2, 30_000).forEach(System.out::println);
        // With a non-empty KUBERNETES_PORT the monitor logs sit under a per-IP folder in
        // /opt/applogs/monitor, otherwise under /opt/monitor.
        String base = Strings.isNullOrEmpty(System.getenv("KUBERNETES_PORT")) ? "/opt/monitor/"
                : "/opt/applogs/monitor/" + ConfigHelper.getProcessInfo().getIp() + "/";
        for (String kind : new String[] {"bizmetrics", "logback", "jvm", "metrics"}) {
            System.out.println("monitor log: " + base + kind + "/" + ConfigHelper.getProcessInfo().getName() + ".log");
        }
        context.close();
        broker.destroy();
        // System.exit ends the JVM even if threads started by the context or the broker are still
        // alive.
        System.exit(0);
    }
}
