/*
 * Base for the concrete rules. It stores the eid, works out once whether that eid is a wildcard,
 * and provides matchEid, which subclasses combine with their own uid test.
 */
package com.sybefen.metrics.gray.rule;

/**
 * 生成规则模板
 */
public abstract class MatchSupport implements IMatchRule {

    // Eid 如果非*，则为固定字符串匹配
    protected final String eid;
    // Eid 是否为通配标识
    protected final boolean matchAllEid;

    protected MatchSupport(final String eid) {
        this.eid = eid;
        // Any eid starting with '*' counts as a wildcard. The eid must be non-empty, or charAt
        // throws.
        this.matchAllEid =  (eid.charAt(0) == '*');
    }

    public String getEid() {
        return this.eid;
    }

    /**
     * Eid 集匹配
     */
    protected boolean matchEid(final String eid) {
        return matchAllEid || this.eid.equals(eid);
    }
}
