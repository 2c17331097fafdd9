/*
 * Renders a Logback throwable proxy and its cause chain as stack-trace text, dropping every frame
 * whose text contains any of the comma-separated keywords. buildTrie turns the keywords into a
 * character trie, and trim checks each frame against it through containsWord. Until buildTrie has
 * run, trie is null and no frame is dropped.
 */
package com.sybefen.metrics.logback;

import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.StackTraceElementProxy;

import com.google.common.base.Splitter;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * 精简异常调用栈：去掉包含任一关键字（逗号分隔）的调用帧
 */
public class ExceptionTrim {

    private final String trimWords;

    private Node trie;

    public ExceptionTrim(String trimWords) {
        this.trimWords = trimWords;
    }

    /**
     * 用关键字构建字典树
     */
    public void buildTrie() {
        Node root = new Node();
        // Words are trimmed and empty pieces skipped, so "a, ,b" yields just a and b.
        for (String word : Splitter.on(',').trimResults().omitEmptyStrings().split(trimWords)) {
            Node node = root;
            for (char ch : word.toCharArray()) {
                node = node.next.computeIfAbsent(ch, k -> new Node());
            }
            node.end = true;
        }
        // The tree is built in a local first, so trie stays null or points at a finished tree.
        trie = root;
    }

    public String trim(IThrowableProxy proxy) {
        StringBuilder sb = new StringBuilder(2048);
        for (IThrowableProxy p = proxy; p != null; p = p.getCause()) {
            if (p != proxy) {
                sb.append("Caused by: ");
            }
            sb.append(p.getClassName());
            if (p.getMessage() != null) {
                sb.append(": ").append(p.getMessage());
            }
            sb.append('\n');
            StackTraceElementProxy[] steps = p.getStackTraceElementProxyArray();
            int common = p.getCommonFrames();
            // Frames shared with the enclosing trace sit at the end of the array; they are counted
            // in the summary line rather than printed.
            for (int i = 0; i < steps.length - common; i++) {
                String step = steps[i].getSTEAsString();
                if (!containsWord(step)) {
                    sb.append('\t').append(step).append('\n');
                }
            }
            if (common > 0) {
                sb.append("\t... ").append(common).append(" common frames omitted\n");
            }
        }
        return sb.toString();
    }

    private boolean containsWord(String text) {
        if (trie == null) {
            return false;
        }
        // Starts a trie walk at each index; reaching any end node means a keyword occurs there,
        // e.g. keyword "sun." matches "sun.reflect.Method.invoke".
        for (int i = 0; i < text.length(); i++) {
            Node node = trie;
            for (int j = i; j < text.length() && (node = node.next.get(text.charAt(j))) != null; j++) {
                if (node.end) {
                    return true;
                }
            }
        }
        return false;
    }

    private static class Node {
        private final Map<Character, Node> next = Maps.newHashMap();
        private boolean end;
    }
}
