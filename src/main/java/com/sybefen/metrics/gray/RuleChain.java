/*
 * Holds the parsed rules grouped by eid together with the mode flag, and makes the final decision.
 * A match returns defaultDeny and a miss returns its negation. With defaultDeny true a match
 * allows, which is the white list; with false a match denies, which is the black list. Rules are
 * added during parsing, then mergeSetRule must run once before lookups. It either promotes a lone
 * rule into once or merges each eid's set rules into one.
 */
package com.sybefen.metrics.gray;

import com.sybefen.metrics.gray.rule.IMatchRule;
import com.sybefen.metrics.gray.rule.MatchInSetRule;
import com.sybefen.metrics.gray.rule.MatchSupport;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

/**
 *   规则上下文 <br/>
 */
public class RuleChain {

    // 默认过滤操作 (即默认操作)
    private final boolean defaultDeny;

    /**
     * Keyed by each rule's eid string, with wildcard rules under their own "*"-prefixed key;
     * insertion order is kept per key.
     */
    private Multimap<String, IMatchRule> rules = ArrayListMultimap.create();


    /**
     * Set only when exactly one rule exists. In that case rules is emptied and isAllow consults
     * only this rule.
     */
    private IMatchRule once = null;

    // 指定默认过滤逻辑
    public RuleChain(boolean defaultDeny) {
        this.defaultDeny = defaultDeny;
    }

    public void add(MatchSupport rule) {
        rules.put(rule.getEid(), rule);
    }

    public boolean isAllow(final String eid, final int uid) {
        if( once != null ) {
            if( once.matches(eid, uid) ) {
                return defaultDeny;
            }
        }else {
            // Wildcard rules under "*" are checked first, then the rules for the exact eid. The
            // first hit decides the answer.
            Collection<IMatchRule> eidRules = rules.get("*");
            if( eidRules != null && matches(eid, uid, eidRules) ) {
                return defaultDeny;
            }

            eidRules = rules.get(eid);
            if( eidRules != null && matches(eid, uid, eidRules) ) {
                return defaultDeny;
            }
        }

        // 不命中Rule则取反
        return !defaultDeny;
    }

    /**
     * Returns on the first rule that hits; order within a list affects only speed, not the answer.
     */
    private boolean matches(final String eid, final int uid, Collection<IMatchRule> rules) {
        for(IMatchRule rule: rules) {
            if( rule.matches(eid, uid) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * 在解析后，针对IN的规则进行合并
     */
    public void mergeSetRule() {
        Collection<IMatchRule> values = rules.values();
        // "allow:9.*" yields one rule, which moves into once. With several rules, for eid "3"
        // holding set{1,2}, range[10-20] and set{5}, the merged list becomes range[10-20] followed
        // by set{1,2,5}; the merged set rule always goes last for its eid.
        if( values.size() == 1 ) {
            once = values.iterator().next();
            rules.clear();
        }else {
            Multimap<String, IMatchRule> merged = ArrayListMultimap.create();
            Set<Integer> ids;
            for(String eid: rules.keySet()) {
                ids = Sets.newHashSet();
                for(IMatchRule i : rules.get(eid)) {
                    if( i instanceof MatchInSetRule ) {
                        ids.addAll( ((MatchInSetRule)i).getIds() );
                    }else {
                        merged.put(eid, i);
                    }
                }

                if( ids.size() > 0 ) {
                    merged.put(eid,  new MatchInSetRule(eid, ids));
                }
            }
            rules.clear();
            rules = merged;
        }
    }

    /**
     * With once set, only that rule is printed; otherwise each eid is printed with its rule list,
     * one per line.
     */
    public String toString() {
        MoreObjects.ToStringHelper  helper = MoreObjects.toStringHelper(this);
        helper.add("defaultDeny", defaultDeny);

        if( once != null ) {
            helper.add("once", once);
        }else {

            StringBuilder sbd = new StringBuilder("{\n");
            for(String eid: rules.keySet()) {
                sbd.append(eid).append('=').append(rules.get(eid)).append(",\n");
            }
            sbd.append('}');

            helper.add("rules",  sbd );
        }

        return helper.toString();
    }
}
