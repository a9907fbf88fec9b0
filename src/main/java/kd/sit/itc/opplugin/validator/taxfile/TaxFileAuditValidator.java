/*
 * Runs pre-audit checks on tax files against related records preloaded in TaxFileOpContext, each
 * map keyed by tax file id. Every file must have employment info and contact info with a present,
 * well-formed phone. Overseas info is required when the person's tax credential type is not
 * IDENTITY_1010. Files already marked failed in the context are skipped. The options validatephone
 * and validateoverseainfo, when non-empty, disable their checks, and action "2" skips all of them.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbp.common.enums.CredentialsTypeEnum;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.SITFormatUtils;

/**
 * 审核前的前置校验.
 */
public class TaxFileAuditValidator extends AbstractValidator {

    private final TaxFileOpContext taxFileOpContext;

    public TaxFileAuditValidator(TaxFileOpContext taxFileOpContext) {
        this.taxFileOpContext = taxFileOpContext;
    }

    @Override
    public void validate() {
        if ("2".equals(this.getOption().getVariableValue("action", ""))) {
            return;
        }

        // The messages are loaded once before the loop and reused for every entity.
        String messageEmployment = ResManager.loadKDString(
            "任职受雇从业信息未填写，不能进行审核操作。",
            "TaxFileAuditValidator_1", "sit-itc-opplugin");
        String messageTaxContact = ResManager.loadKDString(
            "联系信息未填写，不能进行审核操作。",
            "TaxContactServiceImpl_0", "sit-itc-business");
        String messagePhoneEmpty = ResManager.loadKDString(
            "联系信息的手机号码为空，不能进行审核操作。",
            "TaxContactServiceImpl_1", "sit-itc-business");
        String messagePhoneFormat = ResManager.loadKDString(
            "联系信息的手机号码格式错误，不能进行审核操作。",
            "TaxContactServiceImpl_20", "sit-itc-business");
        String messageOversea = ResManager.loadKDString(
            "境外人员信息未填写，不能进行审核操作。",
            "TaxFileAuditValidator_2", "sit-itc-opplugin");
        // Any of these maps may be null or lack a key, and each check treats either case as the
        // record being absent.
        Map<Long, DynamicObject> contactInfo = taxFileOpContext.getInfo("itc_taxcontact");
        Map<Long, DynamicObject> employmentInfo = taxFileOpContext.getInfo("itc_employment");
        Map<Long, DynamicObject> overseaPersonInfo = taxFileOpContext.getInfo("itc_overseasperson");
        Map<Long, DynamicObject> iitEmployeeInfo = taxFileOpContext.getInfo("iit_employee");
        // 档案数据的校验
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyObj = dataEntity.getDataEntity();
            long taxFileId = dyObj.getLong("id");
            // Files already failed, for example by TaxFileAuditEmployeeDelValidator, get none of
            // the messages below.
            if (taxFileOpContext.isFailed(taxFileId)) {
                continue;
            }
            // A missing employment record always yields an error, whatever the options say.
            if (CollectionUtils.isEmpty(employmentInfo) || !employmentInfo.containsKey(taxFileId)) {
                this.addErrorMessage(dataEntity, messageEmployment);
            }

            // The option is read on every iteration, but the value is the same for all entities.
            String validatePhone = this.getOption().getVariableValue("validatephone", "");
            if ("".equals(validatePhone)) {
                DynamicObject taxContact;
                // A missing contact record gives the contact-missing message instead of a phone
                // message, so at most one of the three is added.
                if (contactInfo != null && (taxContact = contactInfo.get(taxFileId)) != null) {
                    String phone = taxContact.getString("phone");
                    if (StringUtils.isEmpty(phone)) {
                        this.addErrorMessage(dataEntity, messagePhoneEmpty);
                    } else if (!SITFormatUtils.checkPhone(phone)) {
                        this.addErrorMessage(dataEntity, messagePhoneFormat);
                    }
                } else {
                    this.addErrorMessage(dataEntity, messageTaxContact);
                }
            }
            String validateOverSeaInfo = this.getOption().getVariableValue("validateoverseainfo", "");
            DynamicObject iitEmployee;
            // Overseas info is required only when an iit_employee record exists for the file and
            // its taxcrdltype id differs from IDENTITY_1010's id. With no such record, the check
            // is skipped.
            if ("".equals(validateOverSeaInfo) && iitEmployeeInfo != null && (iitEmployee = iitEmployeeInfo.get(taxFileId)) != null && CredentialsTypeEnum.IDENTITY_1010.getId() != iitEmployee.getLong("taxcrdltype.id")) {
                // Only the presence of an overseas-person record is checked, not its contents.
                if (overseaPersonInfo == null || !overseaPersonInfo.containsKey(taxFileId)) {
                    this.addErrorMessage(dataEntity, messageOversea);
                }
            }

        }

    }
}
