/*
 * Logback appender, used as one shared instance, that counts every event by level and ships
 * selected events as JSON to a Kafka topic. A config callback swaps in the gray rule, logger
 * whitelist, stack-trace trimmer and error limiter, and append uses whichever instances are
 * current. Errors pass through the limiter, while lower levels need a whitelisted logger or an
 * allowed user id. When the remote handler exists, events at INFO or above are also queued for it.
 */
package com.sybefen.metrics.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import com.alibaba.fastjson.JSON;
import com.sybefen.metrics.bean.LogBean;
import com.sybefen.metrics.gray.GrayRule;
import com.sybefen.support.KafkaSender;
import com.sybefen.support.SenderManager;
import com.github.autoconf.ConfigFactory;
import com.github.autoconf.helper.ConfigHelper;
import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.MDC;

public class Log2KafkaAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {
    private static final Log2KafkaAppender INSTANCE = new Log2KafkaAppender();

    private KafkaSender sender;

    private static String app = ConfigHelper.getProcessInfo().getName();

    private static String serverIp = ConfigHelper.getProcessInfo().getIp();

    private static Set<String> whiteLoggerNames = Sets.newHashSet();

    private static ExceptionTrim exceptionParse = new ExceptionTrim("");

    private LogbackSumValue logbackSumValue;
    
    private static GrayRule rule;

    private static CountLimiter errorCountLimiter;

    private static Log2RemoteHandler log2RemoteHandler;
    
    private static boolean LOG_REMOTE_ENABLE;
    
    /**
     * A non-empty KUBERNETES_PORT variable is taken as running in Kubernetes, and remote logging
     * needs both this and the enable switch.
     */
    private static boolean IS_K8S_ENV = !Strings.isNullOrEmpty(System.getenv("KUBERNETES_PORT"));

    private Log2KafkaAppender() {
        this.sender = SenderManager.getSender("kafka-log-center");
        this.logbackSumValue = new LogbackSumValue();
    }


    static {
        //动态加载配置项
        ConfigFactory.getInstance().getConfig("log-center-logback-config", conf -> {
            String whiteUserIdsString = conf.get("logger.users", "");
            rule = new GrayRule(whiteUserIdsString);
            String whiteLogNameString = conf.get("logger.names", "");
            // Names may be split by commas, spaces or semicolons, so "a.B, c.D;" gives {a.B, c.D}.
            whiteLoggerNames = Sets.newHashSet(Splitter.on(CharMatcher.anyOf(", ;")).trimResults()
                    .omitEmptyStrings().splitToList(whiteLogNameString));

            String defaultTrimWords = "org.apache.shiro.,java.lang.Thread,CGLIB,javassist,.reflect.," +
                    "org.springframework.,org.apache.catalina,org.apache.tomcat,org.eclipse.jetty,$Proxy," +
                    "org.apache.tapestry,java.net.,java.io.,javax.servlet.,org.junit.,com.mysql.jdbc.," +
                    "org.mybatis.spring,org.apache.ibatis,cglib";
            String trimWords = conf.get("exceptionTrimWords", defaultTrimWords);
            // The trie is built before assignment, so the field is only ever set to a parser that
            // is ready to trim.
            ExceptionTrim parser = new ExceptionTrim(trimWords);
            parser.buildTrie();
            exceptionParse = parser;

            //初始化error log限流器
            int errorCountLimit = conf.getInt("errorCountLimit", 1000);
            // Each config change builds a new limiter, starting a fresh 60-second window with zero
            // counts.
            errorCountLimiter = new CountLimiter(errorCountLimit, 60000L);
        });
        
        //初始化logback远程日志客户端
        boolean dLogRemoteEnable = ConfigHelper.getApplicationConfig().getBool("log.remote.enable", false);
        // Only the exact string "true" enables it, and either this or the application setting
        // log.remote.enable is enough.
        boolean envLogRemoteEnable = "true".equals(System.getenv("LOG_REMOTE_ENABLE"));
        LOG_REMOTE_ENABLE = (dLogRemoteEnable || envLogRemoteEnable);
        //k8s环境开启
        if(IS_K8S_ENV && LOG_REMOTE_ENABLE){
            log2RemoteHandler = new Log2RemoteHandler();
            log2RemoteHandler.init();
        }
    }

    public static Log2KafkaAppender getInstance() {
        return INSTANCE;
    }

    @Override
    protected void append(ILoggingEvent event) {
        // Counted before any filtering, so the level totals include events that are never shipped.
        logbackSumValue.incr(event.getLevel());
        //屏蔽自定应用monitor logger
        if (event.getLoggerName().startsWith("com.sybefen.metrics.")) {
            // Events from loggers under this metrics package are counted but neither sent to Kafka
            // nor queued for the remote server.
            return;
        }
        String userId = MDC.get("userId");
        String traceId = MDC.get("traceId");
        
        String msg = event.getFormattedMessage();
        if (event.getLevel().isGreaterOrEqual(Level.ERROR)) {
            sendErrorLog(event, userId, traceId, msg);
        } else {
            boolean whiteLogger = whiteLoggerNames.contains(event.getLoggerName());
            // Below ERROR an event ships only if its logger name is whitelisted or the gray rule
            // accepts the MDC userId, which is null when unset.
            if (whiteLogger || rule.isAllow(userId)) {
                sendLog(event, userId, traceId, msg);
            }
        }
        
        //发送到远程log server
        if(log2RemoteHandler != null && event.getLevel().levelInt >= Level.INFO.levelInt){
            // The queue only exists once the handler's scheduler has started, so it can still be
            // null here.
            if(log2RemoteHandler.getQueue() != null){
                // Freezes the formatted message, MDC and thread name so a sender thread can lay
                // the event out later; offer drops the event when the bounded queue is full.
                event.prepareForDeferredProcessing();
                log2RemoteHandler.getQueue().offer(event);
            }
        }
    }


    private void sendErrorLog(ILoggingEvent event, String userId, String traceId, String msg) {
        errorCountLimiter.limitCall(() -> {
            sendLog(event, userId, traceId, msg);
            return null;
        }, result -> {
            // Runs on the first error of a new window and reports the previous window's start,
            // count and skips, taking the byte figure from this message's length; the error itself
            // is then sent as usual.
            String fmt = "Time from %s error number over limit, total error number %d, skip error number %d, skip %d bytes";
            String skipInfo = String.format(fmt, DateFormatUtils.format(errorCountLimiter.getLastCallTime(), "yyyy-MM-dd HH:mm:ss.SSS")
                    , errorCountLimiter.getCount(), errorCountLimiter.getSkipCount(), msg.length());
            sendLog(event, userId, traceId, skipInfo);
            return null;
        });
    }

    private void sendLog(ILoggingEvent event, String userId, String traceId, String msg) {
        LogBean bean = LogBean.builder()
                .stamp(event.getTimeStamp())
                .app(app)
                .serverIp(serverIp)
                .threadName(event.getThreadName())
                .loggerName(event.getLoggerName())
                .traceId(traceId)
                .userId(userId)
                .level(event.getLevel().levelStr)
                .msg(msg)
                .build();
        //打印调用栈
        if (event.getThrowableProxy() != null) {
            //过滤掉精简调用栈
            bean.setException(exceptionParse.trim(event.getThrowableProxy()));
        }
        sender.send("fs-eye-logback-log", JSON.toJSONString(bean));
    }

    /**
     * 获取logback 日志级别统计信息并重置
     */
    public LogbackSumValue getAndReset() {
        // Swaps in a fresh counter and returns the old one, so each call yields the totals since
        // the previous call.
        LogbackSumValue oldValue = logbackSumValue;
        logbackSumValue = new LogbackSumValue();
        return oldValue;
    }
}
