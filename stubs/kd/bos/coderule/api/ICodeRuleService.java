/*
 * Stand-in for the host platform's coding-rule service, reached through ServiceFactory.
 */
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    /**
     * True when the number has the rule's form: its prefix followed by exactly its digits.
     */
    boolean checkNumber(DynamicObject dataEntity, String number, CodeRuleInfo codeRule);
}
