/*
 * Validates tax task templates before they are saved: the tax unit entry (taxtasktplunitent)
 * needs at least one row, no tax unit may appear in it twice, and a custom name (namecustom true)
 * needs its name body (namebody).
 */
package kd.sit.itc.opplugin.validator.taxtasktpl;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 个税任务模板保存校验器
 */
public class TaxTaskTplSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        String entryMsg = ResManager.loadKDString("请至少添加一行纳税单位。", "TaxTaskTplSaveValidator_0",
                "sit-itc-opplugin");
        String nameBodyMsg = ResManager.loadKDString("自定义名称时，请填写名称主体。", "TaxTaskTplSaveValidator_2",
                "sit-itc-opplugin");
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject taxTaskTpl = dataEntity.getDataEntity();
            DynamicObjectCollection entries = taxTaskTpl.getDynamicObjectCollection("taxtasktplunitent");
            if (entries.isEmpty()) {
                addErrorMessage(dataEntity, entryMsg);
            }
            // 纳税单位不能重复
            Set<Long> taxUnitIds = new HashSet<>(entries.size());
            for (DynamicObject entry : entries) {
                long taxUnitId = entry.getLong("taxunit.id");
                if (taxUnitId != 0L && !taxUnitIds.add(taxUnitId)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("纳税单位“{0}”重复。",
                            "TaxTaskTplSaveValidator_1", "sit-itc-opplugin", entry.getString("taxunit.name")));
                }
            }
            if (taxTaskTpl.getBoolean("namecustom") && HRStringUtils.isEmpty(taxTaskTpl.getString("namebody"))) {
                addErrorMessage(dataEntity, nameBodyMsg);
            }
        }
    }
}
