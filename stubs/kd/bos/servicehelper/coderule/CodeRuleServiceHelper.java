/*
 * Stand-in for the host platform's coding-rule helper. A rule is a bos_coderule row in the store
 * (entity, prefix, digits, serial = the last serial given, recycled = numbers kept for reuse).
 */
package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class CodeRuleServiceHelper {

    private static final HRBaseServiceHelper RULES = new HRBaseServiceHelper("bos_coderule");

    private CodeRuleServiceHelper() {
    }

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        DynamicObject[] rules = RULES.query("id", new QFilter[] {new QFilter("entity", "=", entityNumber)});
        return rules.length == 0 ? null : new CodeRuleInfo(rules[0]);
    }

    public static boolean checkNumber(DynamicObject dataEntity, String number, CodeRuleInfo codeRule) {
        String prefix = codeRule.getPrefix();
        return number != null && number.startsWith(prefix)
                && number.substring(prefix.length()).matches("\\d{" + codeRule.getDigits() + "}");
    }

    /**
     * Gives each object the next number of the entity's rule, a recycled one first.
     */
    public static synchronized void injectNumbers(String entityNumber, List<DynamicObject> dataEntities) {
        CodeRuleInfo codeRule = getCodeRule(entityNumber, null, null);
        if (codeRule == null) {
            return;
        }
        DynamicObject rule = codeRule.getRule();
        DynamicObjectCollection recycled = rule.getDynamicObjectCollection("recycled");
        for (DynamicObject dataEntity : dataEntities) {
            String number;
            if (recycled.isEmpty()) {
                long serial = rule.getLong("serial") + 1;
                rule.set("serial", serial);
                number = codeRule.getPrefix() + String.format("%0" + codeRule.getDigits() + "d", serial);
            } else {
                number = recycled.remove(0).getString("number");
            }
            dataEntity.set("number", number);
        }
        RULES.save(new DynamicObject[] {rule});
    }

    public static synchronized void recycleBatchNumber(String entityNumber, DynamicObject[] dataEntities, String orgId,
                                                       String[] numbers) {
        CodeRuleInfo codeRule = getCodeRule(entityNumber, null, null);
        if (codeRule == null) {
            return;
        }
        DynamicObject rule = codeRule.getRule();
        for (String number : numbers) {
            if (number != null && checkNumber(null, number, codeRule)) {
                rule.getDynamicObjectCollection("recycled").addNew().set("number", number);
            }
        }
        RULES.save(new DynamicObject[] {rule});
    }
}
