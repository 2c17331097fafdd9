/*
 * Serializable record of one log event: time stamp, app, server IP, thread, logger, trace and user
 * ids, level, message and exception text. It is built and read through Lombok-generated builder,
 * getters and setters.
 */
package com.sybefen.metrics.bean;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
public class LogBean implements Serializable {
    @Setter @Getter private Long stamp;
    @Setter @Getter private String app;
    @Setter @Getter private String serverIp;
    @Setter @Getter private String threadName;
    @Setter @Getter private String loggerName;
    @Setter @Getter private String traceId;
    @Setter @Getter private String userId;
    @Setter @Getter private String level;
    @Setter @Getter private String msg;
    @Setter @Getter private String exception;
}
