package com.sybefen.metrics.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.LoggingEvent;

import com.github.autoconf.ConfigFactory;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.net.HostAndPort;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
            server.setSoTimeout(10000);
            Log2RemoteHandler handler = new Log2RemoteHandler();
            handler.init();
            Logger logger = (Logger) LoggerFactory.getLogger("com.example.orders");
            MDC.put("traceId", "t-1");
            MDC.put("userId", "E.1.1001");
            for (String msg : new String[] {"paid {}", "shipped {}"}) {
                LoggingEvent event = new LoggingEvent(Logger.class.getName(), logger, Level.INFO, msg, null, new Object[] {42});
                event.prepareForDeferredProcessing();
                handler.getQueue().offer(event);
            }
            MDC.clear();

            String batch;
            try (Socket socket = server.accept()) {
                batch = new String(ByteStreams.toByteArray(socket.getInputStream()), Charsets.UTF_8);
            }
            handler.shutdown();
            String head = "metrics-test" + (char) 3;
            String tail = "" + (char) 3 + (char) 4;
            assertTrue(batch.startsWith(head) && batch.endsWith(tail));
            String line = "\\d\\d:\\d\\d:\\d\\d \\[" + Pattern.quote(Thread.currentThread().getName())
                    + "\\] INFO com.example.orders t-1 E.1.1001 (paid|shipped) 42\n";
            String body = batch.substring(head.length(), batch.length() - tail.length());
            assertTrue(body, body.matches("(" + line + ")+") && body.contains(" paid 42\n"));
        }
    }
}
