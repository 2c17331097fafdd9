/*
 * Keeps the smallest double submitted so far across threads, updated through a compare-and-set
 * retry loop.
 */
package com.sybefen.metrics;

import com.google.common.util.concurrent.AtomicDouble;

/**
 * 原子地保存最小值
 */
public class AtomicMinDouble extends AtomicDouble {

    public AtomicMinDouble(double initial) {
        super(initial);
    }

    public void min(double value) {
        double current = get();
        // Stops as soon as value is not smaller than what is stored; NaN never replaces it.
        while (value < current && !compareAndSet(current, value)) {
            current = get();
        }
    }
}
