/*
 * Stand-in for the host platform's coding rule: the prefix and serial width of an entity's
 * numbers, read from its bos_coderule row.
 */
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleInfo {

    private final DynamicObject rule;

    public CodeRuleInfo(DynamicObject rule) {
        this.rule = rule;
    }

    public DynamicObject getRule() {
        return rule;
    }

    public String getPrefix() {
        return rule.getString("prefix");
    }

    public int getDigits() {
        return rule.getInt("digits");
    }
}
