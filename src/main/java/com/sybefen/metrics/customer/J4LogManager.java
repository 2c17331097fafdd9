/*
 * Creates four shared log writers when the class loads: business metrics, logback, JVM and generic
 * metrics. Each writes to a directory named after its kind, and the file name is the process name
 * plus ".log". The static block chooses the root path from the environment before any field can be
 * read. The fields are public mutable statics that other classes, such as the histogram
 * definition, call directly.
 */
package com.sybefen.metrics.customer;

import com.sybefen.j4log.J4Log;
import com.sybefen.j4log.J4LogFactory;
import com.sybefen.j4log.RollingPolicy;
import com.github.autoconf.helper.ConfigHelper;
import com.google.common.base.Strings;

public abstract class J4LogManager {

    private static final RollingPolicy DAY = RollingPolicy.DAY;
    /**
     * 应用名称
     */
    private static final String APP_NAME = ConfigHelper.getProcessInfo().getName();

    /**
     * For example, a process named orders writes to orders.log.
     */
    private static final String LOG_NAME = APP_NAME + ".log";


    public static J4Log BIZ_METRICS;

    public static J4Log LOGBACK;

    public static J4Log JVM;

    public static J4Log METRICS;

    static {

        if (!Strings.isNullOrEmpty(System.getenv("KUBERNETES_PORT"))) {
            String serverIp = ConfigHelper.getProcessInfo().getIp();
            String baseLogPath = "/opt/applogs/monitor";
            BIZ_METRICS = J4LogFactory.create(baseLogPath + "/" + serverIp + "/bizmetrics/" + LOG_NAME, DAY, 7);
            LOGBACK = J4LogFactory.create(baseLogPath + "/" + serverIp + "/logback/" + LOG_NAME, DAY, 7);
            JVM = J4LogFactory.create(baseLogPath + "/" + serverIp + "/jvm/" + LOG_NAME, DAY, 7);
            METRICS = J4LogFactory.create(baseLogPath + "/" + serverIp + "/metrics/" + LOG_NAME, DAY, 7);
        } else {
            // Otherwise there is no IP level, for example /opt/monitor/bizmetrics/orders.log.
            String baseLogPath = "/opt/monitor";
            BIZ_METRICS = J4LogFactory.create(baseLogPath + "/bizmetrics/" + LOG_NAME, DAY, 7);
            LOGBACK = J4LogFactory.create(baseLogPath + "/logback/" + LOG_NAME, DAY, 7);
            JVM = J4LogFactory.create(baseLogPath + "/jvm/" + LOG_NAME, DAY, 7);
            METRICS = J4LogFactory.create(baseLogPath + "/metrics/" + LOG_NAME, DAY, 7);
        }
    }
}
