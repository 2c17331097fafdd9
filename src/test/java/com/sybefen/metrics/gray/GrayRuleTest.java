/*
 * Pins, case by case, the rule syntax that GrayRule.isAllow accepts. An empty rule denies every
 * id, null included. white: allows only the listed ids and black: denies them, while a bare allow
 * allows all. Ids have the form prefix.number, and a leading E. segment is skipped, so E.1.1002 is
 * matched as 1.1002.
 */
package com.sybefen.metrics.gray;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GrayRuleTest {

    @Test
    public void emptyRuleAllowsNobody() {
        GrayRule rule = new GrayRule("");
        assertFalse(rule.isAllow("1.1001"));
        assertFalse(rule.isAllow(null));
    }

    @Test
    public void whiteListAllowsOnlyItsIds() {
        // Groups are split by ;, each a prefix, a dot and comma-separated numbers; * takes any
        // number under its prefix.
        GrayRule rule = new GrayRule("white:1.1001,1002;2.*");
        assertTrue(rule.isAllow("1.1001"));
        assertTrue(rule.isAllow("E.1.1002"));
        assertTrue(rule.isAllow("E.2.7"));
        assertFalse(rule.isAllow("1.1003"));
        assertFalse(rule.isAllow("3.1001"));
        assertTrue(new GrayRule("allow").isAllow("9.9"));
    }

    @Test
    public void blackListDeniesItsIds() {
        GrayRule rule = new GrayRule("black:1.*");
        assertFalse(rule.isAllow("E.1.5"));
        assertTrue(rule.isAllow("2.5"));
    }

    @Test
    public void rangeAndModRules() {
        // 100-200 is an inclusive range and 300 a single number, so 1.201 falls outside.
        GrayRule range = new GrayRule("allow:1.100-200,300");
        assertTrue(range.isAllow("1.150"));
        assertTrue(range.isAllow("1.300"));
        assertFalse(range.isAllow("1.201"));
        // 2.20 passes %10, while 2.23 fails both, since 23 % 10 = 3 and 23 % 7 = 2. 5.14 passes
        // because %7 has no prefix and 14 % 7 = 0.
        GrayRule mod = new GrayRule("allow:2.%10|%7");
        assertTrue(mod.isAllow("2.20"));
        assertFalse(mod.isAllow("2.23"));
        assertTrue(mod.isAllow("5.14"));
        // A % with no divisor allows nothing rather than throwing.
        assertFalse(new GrayRule("allow:%").isAllow("1.5"));
    }
}
