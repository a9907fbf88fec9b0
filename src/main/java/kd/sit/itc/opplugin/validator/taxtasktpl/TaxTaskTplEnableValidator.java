/*
 * Validates tax task templates before they are enabled: a template already enabled (enable "1")
 * is refused.
 */
package kd.sit.itc.opplugin.validator.taxtasktpl;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 个税任务模板启用校验器
 */
public class TaxTaskTplEnableValidator extends AbstractValidator {

    @Override
    public void validate() {
        String msg = ResManager.loadKDString("个税任务模板已启用，不能重复启用。", "TaxTaskTplEnableValidator_0",
                "sit-itc-opplugin");
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            if ("1".equals(dataEntity.getDataEntity().getString("enable"))) {
                addErrorMessage(dataEntity, msg);
            }
        }
    }
}
