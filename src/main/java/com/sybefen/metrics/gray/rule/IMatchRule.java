/*
 * A single test of whether an eid and a numeric uid satisfy a rule; true means the rule hits.
 */
package com.sybefen.metrics.gray.rule;

/**
 *  判定规则接口
 */
@FunctionalInterface
public interface IMatchRule{

    boolean matches(String eid, int uid);

}
