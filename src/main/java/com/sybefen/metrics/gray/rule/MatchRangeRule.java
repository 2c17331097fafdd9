/*
 * Hits uids in the inclusive range min to max under a matching eid: "1.100-200" hits 100, 150 and
 * 200 but not 201.
 */
package com.sybefen.metrics.gray.rule;

import com.google.common.base.MoreObjects;

/**
 * 取区间规则
 *   1.100-200
 *   9.0-1024
 */
public class MatchRangeRule extends MatchSupport {

    private final int min;
    private final int max;

    public MatchRangeRule(final String eid, int min, int max) {
        super(eid);

        this.min = min;
        this.max = max;
    }

    @Override
    public boolean matches(String eid, int uid) {
        // The bounds are not swapped, so a reversed range such as "1.200-100" matches no uid.
        return matchEid(eid) && uid >= min && uid <= max;
    }

    public String toString() {
        String range = String.format("[%d-%d]", min, max);
        return MoreObjects.toStringHelper(this).add("eid", eid).add("range", range).toString();
    }
}
