/*
 * Hits uids divisible by mod under a matching eid: for "2.%10", uid 30 hits and uid 31 does not.
 */
package com.sybefen.metrics.gray.rule;

import com.google.common.base.MoreObjects;

/**
 * 取模规则
 *   2.%10
 *   %3
 */
public class MatchByModRule extends MatchSupport {

    private final int mod;

    public MatchByModRule(final String eid, final int mod) {
        super(eid);

        this.mod = mod;
    }

    @Override
    public boolean matches(String eid, int uid) {
        // A zero mod, as parsed from "%" or "%x", never matches and never divides. A uid of 0 hits
        // any nonzero mod.
        return matchEid(eid) && mod != 0 && uid%mod == 0;
    }

    public String toString() {
        String eval = String.format("(uid %% %d)==0", mod);
        return MoreObjects.toStringHelper(this).add("eid", eid).add("eval", eval).toString();
    }
}
