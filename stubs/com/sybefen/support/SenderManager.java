/*
 * 替身（stub）: 代替厂商的 support 库（无法获取），只有本项目调用的成员。
 */
package com.sybefen.support;

import com.google.common.collect.Maps;

import java.util.concurrent.ConcurrentMap;

public class SenderManager {
    private static final ConcurrentMap<String, KafkaSender> SENDERS = Maps.newConcurrentMap();

    /**
     * 每个名字一个 KafkaSender，由同名 autoconf 配置构建
     */
    public static KafkaSender getSender(String name) {
        return SENDERS.computeIfAbsent(name, KafkaSender::new);
    }
}
