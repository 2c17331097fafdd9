/*
 * Gathers key/value pairs that the definition's key list accepts. On report() it adds the process
 * name, server IP, current time in milliseconds and the metric name, then writes the whole map as
 * one JSON string to the BIZ_METRICS log.
 */
package com.sybefen.metrics.customer.reporter;

import com.alibaba.fastjson.JSON;
import com.sybefen.metrics.customer.J4LogManager;
import com.sybefen.metrics.customer.definition.PlainMetricsDefinition;
import com.github.autoconf.helper.ConfigHelper;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * 普通数据上报类
 */
public class PlainMetricsReporter implements Reporter {

    private final PlainMetricsDefinition definition;

    private final Map<String, Object> data;

    public PlainMetricsReporter(PlainMetricsDefinition definition) {
        this.definition = definition;
        this.data = Maps.newHashMap();
    }

    public PlainMetricsReporter put(String key, Object value) {
        if (definition.getKeys().contains(key)) {
            data.put(key, value);
        }
        return this;
    }

    public void report() {
        // These four entries are written after the caller's data, so they overwrite any caller
        // value under "app", "serverIp", "stamp" or "name". The map is not cleared, so a second
        // report() logs the same fields again with a new stamp.
        data.put("app", ConfigHelper.getProcessInfo().getName());
        data.put("serverIp", ConfigHelper.getProcessInfo().getIp());
        data.put("stamp", System.currentTimeMillis());
        data.put("name", definition.getName());
        J4LogManager.BIZ_METRICS.log(JSON.toJSONString(data));
    }
}
