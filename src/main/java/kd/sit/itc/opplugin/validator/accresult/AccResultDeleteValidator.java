/*
 * Validates accumulated results before they are deleted: a result with an instancenum was made by
 * a calculation run and is refused, with a message naming the tax file number and the
 * accumulator.
 */
package kd.sit.itc.opplugin.validator.accresult;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 累计结果删除校验器
 */
public class AccResultDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject accResult = dataEntity.getDataEntity();
            // 计算产生的累计结果不允许删除
            if (StringUtils.isNotEmpty(accResult.getString("instancenum"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("个税档案“{0}”的累计项目“{1}”由计算产生，不能删除。",
                        "AccResultDeleteValidator_0", "sit-itc-opplugin",
                        accResult.getString("taxfile.number"), accResult.getString("accumulator.name")));
            }
        }
    }
}
