/*
 * Returns the lines containing text from the monitor log /opt/monitor/KIND/NAME.log, where NAME is
 * the process name from ConfigHelper. A missing file gives an empty list, so callers fail on their
 * own assertions. The whole file is read on every call.
 */
package com.sybefen.metrics;

import com.github.autoconf.helper.ConfigHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 读取 J4LogManager 写下的监控日志（/opt/monitor/KIND/APP.log）中包含 text 的行
 */
public class MonitorLog {

    public static List<String> lines(String kind, String text) throws IOException {
        Path path = Paths.get("/opt/monitor", kind, ConfigHelper.getProcessInfo().getName() + ".log");
        if (!Files.exists(path)) {
            return Collections.emptyList();
        }
        return Files.readAllLines(path).stream().filter(line -> line.contains(text)).collect(Collectors.toList());
    }
}
