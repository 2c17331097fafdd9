/*
 * 替身（stub）: 代替厂商的 support 库（无法获取），只有本项目调用的成员。
 */
package com.sybefen.support;

import com.github.autoconf.ConfigFactory;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * 配置名对应的 autoconf 配置即 Kafka producer 的属性（bootstrap.servers 等）
 */
public class KafkaSender {
    private final KafkaProducer<String, String> producer;

    KafkaSender(String configName) {
        Properties props = new Properties();
        props.putAll(ConfigFactory.getInstance().getConfig(configName).getAll());
        producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer());
    }

    public void send(String topic, String message) {
        producer.send(new ProducerRecord<>(topic, message));
    }
}
