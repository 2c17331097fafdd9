/*
 * Holds one JexlEngine with default JexlBuilder settings, built during class initialization and
 * shared through a public constant.
 */
package com.sybefen.metrics;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;

public class JexlEngineHolder {
    public static final JexlEngine ENGINE = create();

    private static JexlEngine create() {
        //    创建 engine 实例，通过它来构建表达式和脚本
        return new JexlBuilder().create();
    }
}
