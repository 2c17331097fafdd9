/*
 * Keeps the largest double submitted so far across threads, updated through a compare-and-set
 * retry loop.
 */
package com.sybefen.metrics;

import com.google.common.util.concurrent.AtomicDouble;

/**
 * 原子地保存最大值
 */
public class AtomicMaxDouble extends AtomicDouble {

    public AtomicMaxDouble(double initial) {
        super(initial);
    }

    public void max(double value) {
        double current = get();
        // Stops as soon as value is not larger than what is stored; NaN never replaces it.
        while (value > current && !compareAndSet(current, value)) {
            current = get();
        }
    }
}
