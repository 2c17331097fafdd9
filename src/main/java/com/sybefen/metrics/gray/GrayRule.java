/*
 * Parses a gray-release rule string into a RuleChain and answers whether an "eid.uid" identifier
 * passes it. Parsing lowercases the rule and removes spaces and tabs. The word before the first
 * ';' or ':' chooses white-list or black-list mode. The text after it is split on '|' and ';' into
 * entries such as "9.*", "1.100-200", "2.%10", "3.1,2,101" or "%3", and each entry becomes a match
 * rule stored under its eid. Once parsing is done, set rules are merged, and isAllow splits the
 * caller's id and delegates the decision to the chain.
 */
package com.sybefen.metrics.gray;

import com.sybefen.metrics.gray.rule.MatchAllRule;
import com.sybefen.metrics.gray.rule.MatchByModRule;
import com.sybefen.metrics.gray.rule.MatchInSetRule;
import com.sybefen.metrics.gray.rule.MatchRangeRule;
import com.google.common.base.CharMatcher;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Set;

/**
 *   灰度过滤器
 */
public class GrayRule {

    private final String rule;
    private final RuleChain chain;

    public GrayRule(final String rule) {
        this.rule = rule;
        // The chain is built once here and never rebuilt, so changing behaviour means constructing
        // a new GrayRule.
        this.chain = initChain(rule);
    }

    /**
     * 生成法则链式
     *  1. allow:9.*
     */
    private RuleChain initChain(final String rule) {
        // rule must not be null, because toLowerCase runs before the emptiness check.
        final String gray = CharMatcher.anyOf(" \t").removeFrom(rule.toLowerCase());

        if( Strings.isNullOrEmpty(gray) ) {
            // With no rules, no id can match, so the chain returns !true and every id is denied.
            return new RuleChain(true);
        }

        // 默认禁止 (即白名单模式)
        boolean defaultDeny = true;
        // In black-list mode a match denies and a miss allows. A bare "deny" has no separator, so
        // it falls to the match-all branch below and denies every id. "black:1.*" denies only
        // enterprise 1.
        if( gray.equals("deny") || gray.startsWith("black") ) {
            // 默认接受 (即黑名单模式)
            defaultDeny = false;
        }

        RuleChain chain = new RuleChain(defaultDeny);

        // Requires a mode word before the separator (index > 0). A rule with no separator, or one
        // that starts with it, gets a single match-all rule: "allow" alone allows every id, and
        // "deny" alone denies every id.
        int index = CharMatcher.anyOf(";:").indexIn(gray);
        if( index > 0 ) {
            String access = gray.substring(index+1);
            Iterable<String> settings = Splitter.on( CharMatcher.anyOf("|;") ).omitEmptyStrings().split(access);
            try {
                detectRules(chain, settings);
            }catch(Exception e) {
                chain.add( new MatchAllRule("*") );
            }
        }else {
            chain.add( new MatchAllRule("*") );
        }

        // Must run after every rule is added, because it either collapses a single rule into the
        // chain's once field or folds set rules together.
        chain.mergeSetRule();
        return chain;
    }

    /**
     * 解析规则明细
     */
    private void detectRules(RuleChain chain, Iterable<String> settings) {
        for(String s: settings) {
            // Empty parts are dropped and only the first two are used: "1.100-200" gives eid "1"
            // and uid "100-200", while "1.2.3" ignores "3".
            Iterator<String> it = Splitter.on('.').omitEmptyStrings().split(s).iterator();
            final String eid = it.next();
            if( it.hasNext() ) {
                final String uid = it.next();
                parseWithUid(chain, eid, uid);
            }else {
                if( eid.length() > 0 ) {
                    // An entry with no dot is either "%n", a modulus rule over every eid, or a
                    // bare eid such as "5", which covers all users of enterprise 5.
                    if( eid.charAt(0) == '%' ) {
                        chain.add( new MatchByModRule("*", parseInt(eid.substring(1))) );
                    }else {
                        chain.add( new MatchAllRule(eid) );
                    }
                }
            }
        }
    }

    private void parseWithUid(RuleChain chain, final String eid, final String uid) {
        if( uid.length() == 0 || uid.charAt(0) == '*' ) {
            chain.add( new MatchAllRule(eid) );
        }else {
            if( uid.charAt(0) == '%' ) {
                chain.add( new MatchByModRule(eid, parseInt(uid.substring(1))) );
            }else {
                // 建立 id集合匹配
                Set<Integer> ids = Sets.newHashSet();
                // Each comma item is either "a-b", which adds its own range rule, or a single id
                // collected into one set. "3.1,2,10-20" yields range [10-20] plus set {1,2}. "-5"
                // has no dash after position 0, so it is parsed as an id and becomes 0.
                for(String u: Splitter.on(',').omitEmptyStrings().split(uid)) {
                    int pos = u.indexOf('-');
                    if( pos > 0 ) {
                        final int min = parseInt( u.substring(0, pos) );
                        final int max = parseInt( u.substring(pos+1) );
                        chain.add( new MatchRangeRule(eid, min, max) );
                    }else {
                        ids.add( parseInt(u) );
                    }
                }

                if( ids.size() > 0 ) {
                    chain.add( new MatchInSetRule(eid, ids) );
                }
            }
        }
    }

    /**
     * 判断是否允许
     * @param euid   格式(移除开头的E.):  1.1001      (9.*)
     */
    public boolean isAllow(final String euid) {
        // A null or empty id is refused in both modes, without consulting the chain.
        if( euid == null || euid.length() == 0 ) {
            return false;
        }

        try {
            String eid;
            int uid;
            // "E.1.1001" and "1.1001" both give eid "1" and uid 1001. An id with no dot makes
            // substring throw, which leads to the fallback below.
            if( euid.startsWith("E.") ) {
                int pos = euid.indexOf('.', 2);
                eid = euid.substring(2, pos);
                uid = parseInt( euid.substring(pos+1) );
            }else {
                int pos = euid.indexOf('.');
                eid = euid.substring(0, pos);
                uid = parseInt( euid.substring(pos+1) );
            }
            return chain.isAllow(eid, uid);
        }catch(Exception e) {
            // An unparsable id is judged as eid "*" with uid 1, so it hits rules stored under a
            // "*" eid but not rules tied to a fixed eid.
            return chain.isAllow("*", 1);
        }
    }


    /**
     * Reads only the leading decimal digits: "10abc" gives 10, and "abc", "-3" or a number too
     * large for int give 0, so the result is never negative.
     */
    private int parseInt(final String s) {
        try {
            StringBuilder sbd = new StringBuilder();
            final int len = s.length();
            for(int i=0; i<len; i++){
                final char ch = s.charAt(i);
                if( ch >= '0' && ch <= '9' ) {
                    sbd.append(ch);
                }else {
                    break;
                }
            }
            return Integer.parseInt( sbd.toString() );
        }catch(NumberFormatException e) {
            return 0;
        }
    }

    public String toString() {
        return MoreObjects.toStringHelper(this).add("rule", rule).add("chain", chain).toString();
    }
}
