/*
 * Stand-in for the host platform's condition validator, added from a registration's ".condition"
 * line: its validation map holds "express" (field = 'value'), and a row for which it holds is
 * refused.
 */
package kd.bos.service.operation.validate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ConditionValidator extends AbstractValidator {

    private static final Pattern EXPRESS = Pattern.compile("\\s*([\\w.]+)\\s*=\\s*'(.*)'\\s*");

    public ConditionValidator(String express) {
        getValidation().put("express", express);
    }

    @Override
    public void validate() {
        String express = (String) getValidation().get("express");
        Matcher matcher = EXPRESS.matcher(express);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("unsupported condition: " + express);
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            if (matcher.group(2).equals(dataEntity.getDataEntity().getString(matcher.group(1)))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("数据不满足操作条件：{0}。", "ConditionValidator_0",
                        "bos-stub", express));
            }
        }
    }
}
