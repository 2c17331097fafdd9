/*
 * Hits when the eid passes and the uid is in a fixed set, so "3.1,2,101" hits uid 2 of enterprise
 * 3 and misses uid 4.
 */
package com.sybefen.metrics.gray.rule;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * 集合命中规则
 *   3.1,2,101
 */
public class MatchInSetRule extends MatchSupport {

    private final Set<Integer> ids;

    public MatchInSetRule(final String eid, final Set<Integer> ids) {
        super(eid);

        // Copies the ids into the rule's own set, so later changes to the caller's set do not
        // affect this rule.
        this.ids = Sets.newHashSet();
        this.ids.addAll(ids);
    }

    /**
     * Returns the internal set itself; RuleChain.mergeSetRule reads it to union all set rules of
     * one eid.
     */
    public Set<Integer> getIds(){
        return this.ids;
    }

    @Override
    public boolean matches(String eid, int uid) {
        return matchEid(eid) && ids.contains(uid);
    }

    public String toString() {
        String ids = '(' + Joiner.on(',').join(this.ids) + ')';
        return MoreObjects.toStringHelper(this).add("eid", eid).add("ids", ids).toString();
    }
}
