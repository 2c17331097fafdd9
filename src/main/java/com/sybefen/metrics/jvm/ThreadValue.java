/*
 * Holds a snapshot of thread counts, one total plus one per thread state, and renders it as a
 * single pipe-separated record.
 */
package com.sybefen.metrics.jvm;

import com.google.common.base.Joiner;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor
public class ThreadValue {
    private long count;//线程总数
    private long newCount;//获取新建状态数量
    private long runnableCount;//运行中数量
    private long blockedCount;//阻塞状态数量
    private long waitingCount;//等待状态数量
    private long timedWaitingCount;//限时等待状态数量
    private long terminatedCount;//终止状态数量

    @Override
    public String toString() {
        // Values follow the literal tag in declaration order, so a total of 12 with 5 runnable
        // gives "thread|12|0|5|..." with the remaining states after.
        return Joiner.on('|').join("thread", count, newCount, runnableCount, blockedCount, waitingCount, timedWaitingCount, terminatedCount);
    }
}
