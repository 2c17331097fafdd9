/*
 * Drains queued logging events on a timer, lays each out as a text line, packs the lines into
 * framed batches and sends each batch over TCP, subject to a per-minute count limit. init
 * registers a config callback that builds the limiter and client, and starts the threads once;
 * until then the queue is null. Every 400 ms the scheduler hands a drain to a sender pool. A
 * shutdown hook, or a config with starting set to false, flushes what is left and stops the
 * executors.
 */
package com.sybefen.metrics.logback;

import ch.qos.logback.classic.pattern.TargetLengthBasedClassNameAbbreviator;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.github.autoconf.ConfigFactory;
import com.github.autoconf.helper.ConfigHelper;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Log2RemoteHandler {
    
    private static final Logger log = LoggerFactory.getLogger(Log2RemoteHandler.class);
    
    private Queue<ILoggingEvent> queue;
    
    private ScheduledExecutorService scheduledExecutor;
    
    private ExecutorService executorService;
    
    private CountLimiter countLimiter;
    
    private Log2RemoteClient log2RemoteClient;
    
    private boolean running = false;
    
    private long batchSize;
    
    /**
     * Logger names are shortened toward 32 characters, keeping the last segment whole.
     */
    private TargetLengthBasedClassNameAbbreviator abbr  = new TargetLengthBasedClassNameAbbreviator(32);

    private static final String APP = ConfigHelper.getProcessInfo().getName();
    /**
     * Batch frame: the app name plus char 3 at the start, and char 3 then char 4 at the end.
     */
    private static final String MSG_HEAD = APP + (char)3;
    private static final String MSG_TAIL = (char)3 + "" + (char)4;
    
    public Queue<ILoggingEvent> getQueue(){
        return this.queue;
    }
    
    void init() {
        ConfigFactory.getInstance().getConfig("fs-logging-client", config -> {
            boolean starting = config.getBool("starting", true);
            if(!starting){
                shutdown();
                return;
            }
            int countLimit = config.getInt("countLimit", 10000);
            // Every config change builds a new limiter and, when hosts is set, a new client, but
            // schedule starts threads only the first time.
            this.countLimiter = new CountLimiter(countLimit, 60000L);
            String hosts = config.get("hosts");
            int udpLimitSize = config.getInt("udpLimitSize", 1400);
            this.batchSize = config.getInt("batchSize", 51200);
            if (!Strings.isNullOrEmpty(hosts)) {
                this.log2RemoteClient = new Log2RemoteClient(hosts, udpLimitSize);
                log.trace("Log to remote client create success");
                schedule();
            }
        });
    }
    
    private void schedule(){
        if(!running){
            ThreadFactory factory = new ThreadFactoryBuilder().setDaemon(true)
                    .setNameFormat("xiaoke-scheduler-%d").build();
            scheduledExecutor = new ScheduledThreadPoolExecutor(2, factory, new ThreadPoolExecutor.AbortPolicy());
            factory = new ThreadFactoryBuilder().setDaemon(true)
                    .setNameFormat("xiaoke-sender-%d").build();
            // The pool has no task queue, so when all 10 threads are busy the scheduler thread
            // runs the drain itself.
            executorService = new ThreadPoolExecutor(2, 10, 60, TimeUnit.MILLISECONDS,
                    new SynchronousQueue<>(), factory, new ThreadPoolExecutor.CallerRunsPolicy());
            // Holds at most 10000 events; the appender's offer drops any beyond that.
            queue = new LinkedBlockingQueue<>(10000);
            scheduledExecutor.scheduleAtFixedRate(this::executeTask, 400,400, TimeUnit.MILLISECONDS);
            // The hook flushes the queue at JVM exit, since the daemon threads would not keep the
            // JVM alive.
            Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown));
            running = true;
        }
    }

    private void executeTask(){
        executorService.submit(this::send);
    }
    
    private void send(){
        if(null == queue || queue.isEmpty()){
            return;
        }
        /*
         * 每批以 App+(char)3 开头，以 (char)3(char)4 结尾，
         * 每条记录一行：时间(HH:mm:ss) [线程名] loglevel logger traceId userId msg
         */
        ILoggingEvent event = queue.poll();
        StringBuilder sb = new StringBuilder(1024);
        while(event != null){
            if(sb.length() == 0){
                sb.append(MSG_HEAD);
            }
            // Length is counted in characters, not bytes, and a batch closes once it reaches
            // batchSize. So with 51200, a batch at 51100 plus a 300-character line closes at 51400
            // before the tail is added.
            if(sb.append(doLayout(event)).length() >= batchSize){
                sb.append(MSG_TAIL);
                byte[] msg = sb.toString().getBytes(Charsets.UTF_8);
                //限流发送到TCP服务器
                limitSend(msg);
                // A fresh builder makes the next event open a new frame with MSG_HEAD.
                sb = new StringBuilder(1024);
            }
            event = queue.poll();
        }
        if(sb.length() > 0){
            sb.append(MSG_TAIL);
            byte[] msg = sb.toString().getBytes(Charsets.UTF_8);
            limitSend(msg);
        }
        //每批发送后关闭TCP链接
        log2RemoteClient.closeTcp();
    }
    
    private String doLayout(ILoggingEvent event){
        // A new formatter per call, because SimpleDateFormat is not thread-safe and several sender
        // threads may lay out events at once.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        StringBuilder sb = new StringBuilder(256);
        Map<String, String> mdc = event.getMDCPropertyMap();
        // A missing traceId or userId becomes an empty string, leaving two adjacent spaces so the
        // column count stays fixed.
        String traceId = MoreObjects.firstNonNull(mdc.get("traceId"), "");
        String userId = MoreObjects.firstNonNull(mdc.get("userId"), "");
        sb.append(sdf.format(event.getTimeStamp())).append(' ')
                .append('[').append(event.getThreadName()).append(']').append(' ')
                .append(event.getLevel().levelStr).append(' ')
                .append(abbr.abbreviate(event.getLoggerName())).append(' ')
                .append(traceId).append(' ')
                .append(userId).append(' ')
                .append(event.getFormattedMessage())
                .append('\n');
        return sb.toString();
    }
    
    private void limitSend(byte[] msg){
        // Here the limit counts batches, not events, so countLimit 10000 allows 10000 TCP sends
        // per 60-second window.
        countLimiter.limitCall(() -> {
            log2RemoteClient.sendByTcp(msg);
            return null;
        }, result -> {
            String fmt = "Time from %s number over limit, total number %d, skip number %d, skip %d bytes\n";
            String skipInfo = String.format(fmt, DateFormatUtils.format(countLimiter.getLastCallTime(), "yyyy-MM-dd HH:mm:ss.SSS")
                    , countLimiter.getCount(), countLimiter.getSkipCount(), msg.length);
            // The skip notice goes by UDP with the header but no tail, encoded with the platform
            // default charset.
            byte[] bytes = (MSG_HEAD + skipInfo).getBytes();
            log2RemoteClient.sendByUdp(bytes);
            return null;
        });
    }
    
    /**
     * Flushes the queue first, while the client is still open, and only then stops the executors
     * and closes the sockets.
     */
    void shutdown(){
        //发送剩余日志
        send();
        running = false;
        if(scheduledExecutor != null) {
            scheduledExecutor.shutdown();
        }
        if(executorService != null) {
            executorService.shutdown();
        }
        if(log2RemoteClient != null) {
            log2RemoteClient.close();
        }
    }
    
}
