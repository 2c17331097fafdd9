/*
 * ExceptionTrim takes comma-separated words. Once buildTrie has run, trim drops each stack frame
 * containing any of them, while keeping the exception line and the Caused by sections.
 */
package com.sybefen.metrics.logback;

import ch.qos.logback.classic.spi.ThrowableProxy;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ExceptionTrimTest {

    @Test
    public void leavesOutFramesWithWordsAndKeepsCauses() {
        ThrowableProxy proxy = new ThrowableProxy(new RuntimeException("outer", new IllegalStateException("inner")));
        // The space after the comma doesn't end up in the word, since .reflect. frames are removed
        // too.
        ExceptionTrim trim = new ExceptionTrim("org.junit., .reflect.");
        trim.buildTrie();
        String text = trim.trim(proxy);
        // The first frame kept is this test method, since its class name matches no word.
        assertTrue(text.startsWith("java.lang.RuntimeException: outer\n\tat " + getClass().getName()));
        assertTrue(text.contains("\nCaused by: java.lang.IllegalStateException: inner\n"));
        assertFalse(text.contains("org.junit."));
        assertFalse(text.contains(".reflect."));

        // An empty word list, with no buildTrie call, keeps every frame.
        assertTrue(new ExceptionTrim("").trim(proxy).contains("org.junit."));
    }
}
