/*
 * Stands in for the log center in tests. start runs a one-broker embedded Kafka on the port from
 * the kafka-log-center config's bootstrap.servers, so producers configured for the log center
 * reach it. consume reads TOPIC back from the start. Callers start the broker before logging and
 * destroy it afterwards.
 */
package com.sybefen.metrics;

import com.github.autoconf.ConfigFactory;
import com.google.common.collect.Lists;
import com.google.common.net.HostAndPort;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

/**
 * 测试用日志中心：在 kafka-log-center 配置的端口上启动内嵌 Kafka，并消费日志 topic
 */
public class LogCenterKafka {

    public static final String TOPIC = "fs-eye-logback-log";

    public static EmbeddedKafkaBroker start() {
        String servers = ConfigFactory.getInstance().getConfig("kafka-log-center").get("bootstrap.servers");
        // One broker, with controlled shutdown on and TOPIC created with one partition, so
        // messages are consumed in the order they were sent.
        EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1, true, 1, TOPIC)
                .kafkaPorts(HostAndPort.fromString(servers).getPort());
        // afterPropertiesSet is what starts the broker; without it nothing listens on the port.
        broker.afterPropertiesSet();
        return broker;
    }

    /**
     * 从头消费 topic，直到收到 count 条包含 text 的消息或超时
     */
    public static List<String> consume(EmbeddedKafkaBroker broker, String text, int count, long timeoutMillis) {
        // A new group id on each call has no committed offsets yet, so with the earliest reset
        // that KafkaTestUtils sets, the consumer reads the topic from the start.
        Map<String, Object> props = KafkaTestUtils.consumerProps("log-center-" + System.nanoTime(), "true", broker);
        List<String> messages = Lists.newArrayList();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(Collections.singletonList(TOPIC));
            long end = System.currentTimeMillis() + timeoutMillis;
            // Stops at the deadline even when fewer than count messages matched, so callers get a
            // short list rather than an exception. A single poll can also push the list past
            // count, since its whole batch is added.
            while (messages.size() < count && System.currentTimeMillis() < end) {
                // Each poll waits at most 500 ms, which keeps the deadline check running while the
                // topic is quiet.
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                    if (record.value().contains(text)) {
                        messages.add(record.value());
                    }
                }
            }
        }
        return messages;
    }
}
