/*
 * Common contract for reporters: report() sends out whatever the implementation has collected.
 */
package com.sybefen.metrics.customer.reporter;

/**
 * 上报数据接口
 */
public interface Reporter {

    void report();

}
