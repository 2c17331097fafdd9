/*
 * Plays the log server for Log2RemoteHandler. A ServerSocket on loopback at the port from the
 * fs-logging-client hosts config accepts the handler's connections, and each is read to end of
 * stream as one batch. A batch starts with the app name and character 3, holds one text line per
 * event, and ends with characters 3 and 4. Events queued after a batch has gone must still reach a
 * later connection.
 */
package com.sybefen.metrics.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;

import com.github.autoconf.ConfigFactory;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.net.HostAndPort;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Queue;
import java.util.regex.Pattern;

import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import static org.junit.Assert.assertTrue;

public class Log2RemoteHandlerTest {

    @Test
    public void sendsBatchToTheLogServer() throws Exception {
        String hosts = ConfigFactory.getInstance().getConfig("fs-logging-client").get("hosts");
        try (ServerSocket server = new ServerSocket(HostAndPort.fromString(hosts).getPort(), 50, InetAddress.getLoopbackAddress())) {
            // accept gives up after 10 s, so a handler that never connects fails the test instead
            // of hanging it.
            server.setSoTimeout(10000);
            Log2RemoteHandler handler = new Log2RemoteHandler();
            handler.init();
            Queue<ILoggingEvent> queue = handler.getQueue();
            MDC.put("traceId", "t-1");
            MDC.put("userId", "E.1.1001");
            // Created while the MDC is set but queued only after clear; its traceId and userId
            // survive because event() freezes the MDC at creation.
            LoggingEvent refunded = event("refunded {}");
            queue.offer(event("paid {}"));
            queue.offer(event("shipped {}"));
            MDC.clear();

            // This batch may hold paid alone or both paid and shipped, which the regex below
            // allows.
            String batch = receive(server);
            // 发送之后放进同一队列的日志也要送出
            queue.offer(refunded);
            String next;
            // Connections without refunded are skipped, and each accept is still bounded by the 10
            // s timeout.
            do {
                next = receive(server);
            } while (!next.contains(" refunded 42\n"));
            handler.shutdown();
            String head = "metrics-test" + (char) 3;
            String tail = "" + (char) 3 + (char) 4;
            assertTrue(batch.startsWith(head) && batch.endsWith(tail));
            // Each line is the time, the thread in brackets, the level, the logger, traceId,
            // userId and the formatted message. The thread is the test's, since the events were
            // created here.
            String line = "\\d\\d:\\d\\d:\\d\\d \\[" + Pattern.quote(Thread.currentThread().getName())
                    + "\\] INFO com.example.orders t-1 E.1.1001 (paid|shipped) 42\n";
            String body = batch.substring(head.length(), batch.length() - tail.length());
            // Passing body as the message shows the received text when the match fails.
            assertTrue(body, body.matches("(" + line + ")+") && body.contains(" paid 42\n"));
        }
    }

    private static LoggingEvent event(String msg) {
        Logger logger = (Logger) LoggerFactory.getLogger("com.example.orders");
        // The single argument 42 fills the {} in msg, giving paid 42.
        LoggingEvent event = new LoggingEvent(Logger.class.getName(), logger, Level.INFO, msg, null, new Object[] {42});
        // prepareForDeferredProcessing fixes the formatted message, thread name and MDC now, so
        // later MDC changes and the handler's thread don't alter them.
        event.prepareForDeferredProcessing();
        return event;
    }

    private static String receive(ServerSocket server) throws IOException {
        try (Socket socket = server.accept()) {
            return new String(ByteStreams.toByteArray(socket.getInputStream()), Charsets.UTF_8);
        }
    }
}
