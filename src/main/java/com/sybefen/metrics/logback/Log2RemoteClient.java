/*
 * Sends raw byte messages to one log server over TCP or UDP, choosing that server from a
 * comma-separated host list by hashing the application name. The TCP socket is opened lazily,
 * reused across sends and dropped after a failure so the next send reconnects. The UDP socket is
 * opened in the constructor and reopened after a failed send. I/O failures are caught and logged
 * at trace level rather than rethrown.
 */
package com.sybefen.metrics.logback;

import com.github.autoconf.helper.ConfigHelper;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.net.HostAndPort;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 如果提供多个host，就是通过app的hash路由到其中一台
 */
public class Log2RemoteClient implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(Log2RemoteClient.class);

    private HostAndPort server;
    //UDP支持的最大数据包长度
    private int limitSize;
    private DatagramSocket udpSocket;
    private Socket tcpSocket;
    private static final String APP = ConfigHelper.getProcessInfo().getName();
    /**
     * Prefix for each chunk: the application name followed by char 3, encoded with the platform
     * default charset.
     */
    public static final byte[] HEAD_BYTES = (APP + (char) 3).getBytes();

    public Log2RemoteClient(String hosts, int udpLimitSize) {
        // With no hosts the client is left without a server or sockets.
        if (Strings.isNullOrEmpty(hosts)) {
            log.trace("Init tcp/udp client fail , unknown hosts {}", hosts);
            return;
        }
        String host = getHost(hosts);
        this.server = HostAndPort.fromString(host);
        this.limitSize = udpLimitSize;
        openUdpSocket();
        log.trace("send remote log to {}", host);
    }

    private String getHost(final String hosts) {
        List<String> hostsList = Splitter.on(',').trimResults().omitEmptyStrings().splitToList(hosts);
        final String host;
        if (hostsList.size() == 1) {
            host = hostsList.get(0);
        } else {
            // The hash, with its high half folded into the low half, is masked by size minus one.
            // With 4 hosts the mask is 3, so its low two bits pick index 0 to 3, and every process
            // of one app lands on the same host.
            host = hostsList.get((hostsList.size() - 1) & (APP == null ? 0 : APP.hashCode() ^ (APP.hashCode() >>> 16)));
        }
        return host;
    }

    public void sendByTcp(byte[] msg) {
        try {
            if (this.tcpSocket == null || this.tcpSocket.isClosed()) {
                this.tcpSocket = new Socket(server.getHostText(), server.getPort());
            }
            final OutputStream outputStream = this.tcpSocket.getOutputStream();
            // The connection stays open after writing; it is closed only on failure or through
            // closeTcp.
            outputStream.write(msg);
            log.trace("Sending tcp success");
        } catch (IOException e) {
            log.trace("Sending tcp failed", e);
            //如果是tcp异常直接关闭tcp链接，下一次建立新的tcp链接
            closeTcp();
        }
    }

    private void openUdpSocket() {
        try {
            if (this.udpSocket == null || this.udpSocket.isClosed()) {
                this.udpSocket = new DatagramSocket();
            }
        } catch (SocketException e) {
            log.trace("Cannot open udp socket", e);
        }
    }

    public void sendByUdp(byte[] msg) {
        try {
            // The whole array goes out as one datagram, without chunking.
            DatagramPacket packet = new DatagramPacket(msg, msg.length, new InetSocketAddress(server.getHostText(), server.getPort()));
            udpSocket.send(packet);
            log.trace("Sending udp success");
        } catch (IOException e) {
            log.trace("Sending udp packet failed!", e);
            //UDP发送失败重新打开udp socket
            closeUdp();
            openUdpSocket();
        }
    }

    /**
     * Splits into pieces of at most limitSize bytes, each prefixed with HEAD_BYTES. With a limit
     * of 1400, 3000 bytes give pieces of 1400, 1400 and 200, while 2800 bytes give exactly two.
     */
    private List<byte[]> chunkMessage(byte[] bytes) {
        int startIndex = 0;
        List<byte[]> chunks = new ArrayList<>();
        while (startIndex + this.limitSize < bytes.length) {
            chunks.add(ArrayUtils.addAll(HEAD_BYTES, Arrays.copyOfRange(bytes, startIndex, startIndex + this.limitSize)));
            startIndex += this.limitSize;
        }
        if (startIndex < bytes.length) {
            chunks.add(ArrayUtils.addAll(HEAD_BYTES, Arrays.copyOfRange(bytes, startIndex, bytes.length)));
        }
        return chunks;
    }

    public void closeUdp() {
        if (udpSocket != null) {
            this.udpSocket.close();
        }
        // Cleared so openUdpSocket builds a new socket.
        this.udpSocket = null;
    }

    public void closeTcp() {
        try {
            if (tcpSocket != null) {
                this.tcpSocket.close();
            }
        } catch (IOException e) {
            log.trace("close tcp socker failed!");
        }
        // Cleared even when close fails, so the next sendByTcp opens a new connection.
        this.tcpSocket = null;
    }

    @Override
    public void close() {
        closeUdp();
        closeTcp();
    }
}
