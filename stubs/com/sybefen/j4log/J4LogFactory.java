/*
 * 替身（stub）: 代替厂商的 j4log 库（无法获取），只有本项目调用的成员。
 */
package com.sybefen.j4log;

public class J4LogFactory {

    public static J4Log create(String path, RollingPolicy policy, int keep) {
        return new J4Log(path, policy, keep);
    }
}
