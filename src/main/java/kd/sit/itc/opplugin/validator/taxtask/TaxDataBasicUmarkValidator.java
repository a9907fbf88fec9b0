/*
 * Validates tax data basic records before their "declared" mark is undone: a record whose
 * declarestatus is not "1" (not marked declared) is refused, with a message naming the tax file
 * number.
 */
package kd.sit.itc.opplugin.validator.taxtask;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 取消标识已申报校验器
 */
public class TaxDataBasicUmarkValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject basic = dataEntity.getDataEntity();
            if (!"1".equals(basic.getString("declarestatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("个税档案“{0}”的申报数据未标识已申报，不能取消标识。",
                        "TaxDataBasicUmarkValidator_0", "sit-itc-opplugin", basic.getString("taxfile.number")));
            }
        }
    }
}
