/*
 * 替身（stub）: 代替厂商的 trace 库（无法获取），只有本项目调用的成员。
 */
package com.github.trace.helper;

import com.github.autoconf.helper.ConfigHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class TraceHelper {

    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    public static String getServerIp() {
        return ConfigHelper.getServerInnerIP();
    }
}
