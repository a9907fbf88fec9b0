/*
 * Validates tax tasks before they are deleted: a task that already has tax records
 * (isexisttaxrecord true) is refused, with a message naming its tax period.
 */
package kd.sit.itc.opplugin.validator.taxtask;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 个税任务删除校验器
 */
public class TaxTaskDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject taxTask = dataEntity.getDataEntity();
            if (taxTask.getBoolean("isexisttaxrecord")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("个税期间“{0}”的个税任务已存在个税记录，不能删除。",
                        "TaxTaskDeleteValidator_0", "sit-itc-opplugin", taxTask.getString("taxperiod.name")));
            }
        }
    }
}
