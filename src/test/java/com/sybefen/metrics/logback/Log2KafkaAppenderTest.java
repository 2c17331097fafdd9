/*
 * Logs five events through the Log2KafkaAppender singleton and checks both its counters and what
 * reaches the embedded broker as JSON. One broker serves the whole class and is destroyed
 * afterwards. The com.sybefen.metrics. logger's event and the one from the user the gray rule
 * denies are not shipped. The allowed user's event, the com.example.audit line with no user and
 * the error are shipped, in that order.
 */
package com.sybefen.metrics.logback;

import ch.qos.logback.classic.LoggerContext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sybefen.metrics.LogCenterKafka;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class Log2KafkaAppenderTest {

    private static EmbeddedKafkaBroker broker;

    @BeforeClass
    public static void startBroker() {
        broker = LogCenterKafka.start();
    }

    @AfterClass
    public static void stopBroker() {
        broker.destroy();
    }

    @Test
    public void shipsWhatTheRulesAllowAndCountsAll() {
        String run = "run" + System.nanoTime();
        Log2KafkaAppender appender = Log2KafkaAppender.getInstance();
        // Started by hand, since the test attaches the appender itself instead of loading a
        // configuration.
        appender.start();
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        context.getLogger("com.example").addAppender(appender);
        context.getLogger("com.sybefen.metrics.example").addAppender(appender);
        // Clears counts left by earlier logging, so the check below sees only these five events.
        appender.getAndReset();

        Logger orders = LoggerFactory.getLogger("com.example.orders");
        // Reaches the appender through the com.sybefen.metrics.example logger but is not shipped.
        LoggerFactory.getLogger("com.sybefen.metrics.example.Monitor").warn("internal " + run);
        MDC.put("userId", "E.1.2000");
        orders.info("denied " + run);
        MDC.put("userId", "E.1.1001");
        MDC.put("traceId", "trace-" + run);
        orders.info("allowed " + run);
        MDC.clear();
        LoggerFactory.getLogger("com.example.audit").info("white " + run);
        orders.error("failed " + run, new IllegalStateException("boom"));

        // All five events are counted whether shipped or not: the last three numbers match the 3
        // INFO, 1 WARN and 1 ERROR logged above.
        assertEquals("logback|0|0|3|1|1", appender.getAndReset().toString());
        // The run suffix keeps messages from earlier runs on the topic out of the match.
        List<JSONObject> beans = LogCenterKafka.consume(broker, run, 3, 30000).stream()
                .map(JSON::parseObject).collect(Collectors.toList());
        // The order is checked too, which holds because the topic has one partition.
        assertEquals("allowed " + run + ",white " + run + ",failed " + run,
                beans.stream().map(bean -> bean.getString("msg")).collect(Collectors.joining(",")));

        JSONObject allowed = beans.get(0);
        assertEquals("metrics-test", allowed.getString("app"));
        assertEquals("E.1.1001", allowed.getString("userId"));
        assertEquals("trace-" + run, allowed.getString("traceId"));
        assertEquals("com.example.orders", allowed.getString("loggerName"));
        // The thread name is the logging thread's, here the test thread.
        assertEquals(Thread.currentThread().getName(), allowed.getString("threadName"));
        assertEquals("INFO", allowed.getString("level"));
        assertTrue(allowed.getLongValue("stamp") > 0);

        // The shipped stack trace starts at this test's frame and has no org.junit. frames, so the
        // appender trims it.
        String exception = beans.get(2).getString("exception");
        assertTrue(exception.startsWith("java.lang.IllegalStateException: boom\n\tat " + getClass().getName()));
        assertFalse(exception.contains("org.junit."));
    }
}
