/*
 * Checks the mobile phone of tax contact records before they are audited. Unless the option
 * validatephone is set, an empty phone and a phone of the wrong format are each refused.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.common.util.SITFormatUtils;

/**
 * 联系信息审核校验器
 */
public class TaxContactAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        // validatephone 有值时不校验手机号
        String validatePhone = getOption().getVariableValue("validatephone", "");
        if (!"".equals(validatePhone)) {
            return;
        }
        String messagePhoneEmpty = ResManager.loadKDString("联系信息的手机号为空，不能进行审核操作。",
                "TaxContactAuditValidator_0", "sit-itc-opplugin");
        String messagePhoneFormat = ResManager.loadKDString("联系信息的手机号码格式错误。",
                "TaxContactAuditValidator_1", "sit-itc-opplugin");
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject taxContact = dataEntity.getDataEntity();
            String phone = taxContact.getString("phone");
            if (HRStringUtils.isEmpty(phone)) {
                addErrorMessage(dataEntity, messagePhoneEmpty);
            } else if (!SITFormatUtils.checkPhone(phone)) {
                addErrorMessage(dataEntity, messagePhoneFormat);
            }
        }
    }
}
