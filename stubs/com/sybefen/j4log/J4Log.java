/*
 * 替身（stub）: 代替厂商的 j4log 库（无法获取），只有本项目调用的成员。
 */
package com.sybefen.j4log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 每行追加到 path 文件（自动创建目录），按 RollingPolicy 滚动为 path.日期，保留 keep 个滚动文件
 */
public class J4Log {
    private final Path path;
    private final SimpleDateFormat format;
    private final int keep;
    private String period;

    J4Log(String path, RollingPolicy policy, int keep) {
        this.path = Paths.get(path);
        this.format = new SimpleDateFormat(policy.getPattern());
        this.keep = keep;
    }

    public synchronized void log(String line) {
        try {
            String now = format.format(new Date());
            if (period == null) {
                Files.createDirectories(path.getParent());
                period = Files.exists(path) ? format.format(new Date(Files.getLastModifiedTime(path).toMillis())) : now;
            }
            if (!now.equals(period)) {
                roll();
                period = now;
            }
            Files.write(path, (line + '\n').getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("j4log write " + path + " failed: " + e);
        }
    }

    private void roll() throws IOException {
        if (Files.exists(path)) {
            Files.move(path, Paths.get(path + "." + period), StandardCopyOption.REPLACE_EXISTING);
        }
        String prefix = path.getFileName() + ".";
        try (Stream<Path> files = Files.list(path.getParent())) {
            List<Path> rolled = files.filter(p -> p.getFileName().toString().startsWith(prefix))
                    .sorted(Comparator.reverseOrder()).collect(Collectors.toList());
            for (Path old : rolled.subList(Math.min(keep, rolled.size()), rolled.size())) {
                Files.delete(old);
            }
        }
    }
}
