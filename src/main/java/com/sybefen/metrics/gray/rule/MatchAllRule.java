/*
 * Hits every uid whose eid passes the base-class eid check, so "1.*" covers all of enterprise 1
 * and a "*" eid covers every id.
 */
package com.sybefen.metrics.gray.rule;

import com.google.common.base.MoreObjects;

/**
 * 全部命中规则
 *    1.*        允许企业1的所有用户
 */
public class MatchAllRule extends MatchSupport {

    public MatchAllRule(String eid) {
        super(eid);
    }

    @Override
    public boolean matches(String eid, int uid) {
        return matchEid(eid);
    }

    public String toString() {
        return MoreObjects.toStringHelper(this).add("eid", eid).toString();
    }
}
