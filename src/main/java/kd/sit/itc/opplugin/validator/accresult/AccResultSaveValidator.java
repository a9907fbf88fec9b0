/*
 * Validates accumulated results before they are saved. A result whose tax file has stopped tax
 * calculation (taxfile.taxstatus "0") is refused, and so is one whose accumulator's country
 * (accumulator.country) is not the tax file's tax region (taxfile.taxregion).
 */
package kd.sit.itc.opplugin.validator.accresult;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 累计结果保存校验器
 */
public class AccResultSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        String stopTaxMsg = ResManager.loadKDString("个税档案已停止算税，不能保存累计结果。",
                "AccResultSaveValidator_0", "sit-itc-opplugin");
        String regionMsg = ResManager.loadKDString("累计项目的国家/地区与个税档案的个税管理属地不一致。",
                "AccResultSaveValidator_1", "sit-itc-opplugin");
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject accResult = dataEntity.getDataEntity();
            if ("0".equals(accResult.getString("taxfile.taxstatus"))) {
                addErrorMessage(dataEntity, stopTaxMsg);
            }
            if (accResult.getLong("accumulator.country.id") != accResult.getLong("taxfile.taxregion.id")) {
                addErrorMessage(dataEntity, regionMsg);
            }
        }
    }
}
