/*
 * Fills defaults on newly created tax-file rows before save. Each row not loaded from the database
 * takes its own id as boid, gets status "A", and gets the system maximum date as bsled when none
 * was given. Rows already stored are left unchanged.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * @description 导入的个税档案单据校验器
 */
public class TaxFileImportValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject taxFileBill = dataEntity.getDataEntity();
            if (!taxFileBill.getDataEntityState().getFromDatabase()) {
                // 新增，则直接设置boid
                taxFileBill.set("boid", taxFileBill.getLong("id"));
                taxFileBill.set("status", "A");
                if (taxFileBill.getDate("bsled") == null) {
                    taxFileBill.set("bsled", HRDateTimeUtils.getSysMaxDate());
                }
            }
        }
    }

}
