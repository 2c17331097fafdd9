/*
 * Counts logging events per Logback level in five atomic counters and prints them as one
 * pipe-separated line.
 */
package com.sybefen.metrics.logback;

import ch.qos.logback.classic.Level;

import com.google.common.base.Joiner;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 按日志级别统计日志条数
 */
public class LogbackSumValue {
    private final AtomicLong trace = new AtomicLong();
    private final AtomicLong debug = new AtomicLong();
    private final AtomicLong info = new AtomicLong();
    private final AtomicLong warn = new AtomicLong();
    private final AtomicLong error = new AtomicLong();

    /**
     * A null level throws NullPointerException when levelInt is read.
     */
    public void incr(Level level) {
        // Levels outside the five, such as OFF or ALL, fall to the empty default and are not
        // counted.
        switch (level.levelInt) {
            case Level.TRACE_INT:
                trace.incrementAndGet();
                break;
            case Level.DEBUG_INT:
                debug.incrementAndGet();
                break;
            case Level.INFO_INT:
                info.incrementAndGet();
                break;
            case Level.WARN_INT:
                warn.incrementAndGet();
                break;
            case Level.ERROR_INT:
                error.incrementAndGet();
                break;
            default:
        }
    }

    @Override
    public String toString() {
        // Each AtomicLong prints its value, so counts 0, 1, 5, 2, 0 render "logback|0|1|5|2|0",
        // ordered from trace to error.
        return Joiner.on('|').join("logback", trace, debug, info, warn, error);
    }
}
