/*
 * 替身（stub）: 代替厂商的 j4log 库（无法获取），只有本项目调用的成员。
 */
package com.sybefen.j4log;

/**
 * 滚动策略，pattern 为滚动文件名的日期后缀
 */
public enum RollingPolicy {
    DAY("yyyy-MM-dd");

    private final String pattern;

    RollingPolicy(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }
}
