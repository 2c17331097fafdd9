/*
 * Common base for metric definitions, requiring only a name.
 */
package com.sybefen.metrics.customer.definition;

/**
 * 指标声明抽象类
 */
public abstract class MetricsDefinition {

    public abstract String getName();
}
