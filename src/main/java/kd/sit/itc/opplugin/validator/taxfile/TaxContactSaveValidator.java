/*
 * Validates the contact information of tax files on save and tidies two of its fields in the
 * process. For each entity it checks the mobile phone, removes spaces from the email and checks
 * its format, and checks that the registered and habitual residence regions form a consistent
 * province, city and county chain with a detail address. It then copies the person's ID number
 * into taxpayernum when the credential type is IDENTITY_1010. The credential data comes from the
 * "relateFileKeyInfo" JSON option, keyed by tax file id. The option "action" equal to "2" skips
 * every check.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.sitbp.common.enums.CredentialsTypeEnum;
import kd.sit.sitbp.common.model.EffectLogger;
import kd.sit.sitbp.common.util.SITFormatUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class TaxContactSaveValidator extends AbstractValidator {

    /**
     * The same logger is passed to the EffectLogger below, so its start and end entries go to this
     * class's log.
     */
    private static final Log logger = LogFactory.getLog(TaxContactSaveValidator.class);

    /**
     * The EffectLogger is built once per validator instance at field initialisation, labelled with
     * this instance's toString().
     */
    private final EffectLogger effectLogger = new EffectLogger("taxfile import", toString(), logger);

    @Override
    public void validate() {
        this.effectLogger.start("TaxContactSaveValidator validate");
        this.dealData();

        this.effectLogger.end("TaxContactSaveValidator validate");
    }

    @SuppressWarnings("unchecked")
    private void dealData() {
        // With action "2", no entity is validated or modified, and only the first entity's tax
        // file id is logged.
        if (StringUtils.equals(getOption().getVariableValue("action",""), "2")) {
            logger.info("by xyz TaxContactSaveValidator return file.id = {}", getDataEntities()[0].getDataEntity().get("taxfile.id"));
            return;
        }
        logger.info("by xyz TaxContactSaveValidator file.id = {}",getDataEntities()[0].getDataEntity().get("taxfile.id"));

        // The default "{}" yields an empty map, so every keyInfo lookup returns null and the
        // taxpayernum step never runs.
        String keyInfoStr = getOption().getVariableValue("relateFileKeyInfo", "{}");
        Map<String, Object> relateFileKeyInfo = SerializationUtils.fromJsonString(keyInfoStr, Map.class);

        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The lookup key is the tax file id as a string because the map is parsed from JSON,
            // whose object keys are always strings.
            Map<String, Object> keyInfo = (Map<String, Object>) relateFileKeyInfo.get(dataEntity.getDataEntity().getString("taxfile.id"));
            Long idType = null;
            String idNumber = null;
            if (null != keyInfo) {
                Object value = keyInfo.get("iit_employee.credentialstype");
                // The credential type is a nested map, and its "id" entry is read as a Long; a
                // missing entry leaves idType null.
                idType = null == value ? null : MapUtils.getLong((HashMap<String, Object>) value, "id");
                value = keyInfo.get("iit_employee.percrenumber");
                idNumber = null == value ? null : (String) value;
            }
            // idType and idNumber stay null when the file has no entry in the option, and
            // validateFields then leaves taxpayernum unchanged.
            this.validateFields(dataEntity, idType, idNumber);
        }

    }


    private void validateFields(ExtendedDataEntity dataEntity, Long personIdType, String personIdNumber) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();

        // 联系信息-phone 手机号码

        String phone = dynamicObject.getString("phone");
        // The status option only matters for the empty-phone check: an empty phone is reported
        // only when status is "C".
        String status = getOption().getVariableValue("status", "");

        // Any non-empty validatephone value turns off both phone checks.
        String validatePhone = getOption().getVariableValue("validatephone", "");
        if ("".equals(validatePhone)) {
            if (HRStringUtils.isEmpty(phone) && StringUtils.equals(status,"C")) {
                this.addMessage(dataEntity,
                    ResManager.loadKDString("联系信息的手机号为空，不能进行审核操作。",
                        "TaxContactSaveValidator_18",
                        "sit-itc-opplugin"));
            }

            // The format check runs only for a non-empty phone, so an empty phone with a status
            // other than "C" passes.
            if (!HRStringUtils.isEmpty(phone) && !SITFormatUtils.checkPhone(phone)) {
                this.addMessage(dataEntity,
                    ResManager.loadKDString("联系信息的手机号码格式错误。",
                        "TaxContactSaveValidator_19",
                        "sit-itc-opplugin"));
            }

        }

        // 联系信息中邮箱的校验
        String email = dynamicObject.getString("email");
        // All spaces are removed and written back before the format check, so the entity keeps the
        // cleaned email even when the format message is added.
        email = email.replaceAll(" ", "");
        dynamicObject.set("email", email);
        if (!StringUtils.isEmpty(email) && !kd.bos.dataentity.utils.StringUtils.isEmail(email)) {
            this.addMessage(dataEntity,
                ResManager.loadKDString("邮箱格式不正确。", "TaxContactSaveValidator_15",
                    "sit-itc-opplugin"));
        }
        // 户籍所在地存在性校验
        String regpermresId = dynamicObject.getString("regpermres.id");
        String regpermresCityId = dynamicObject.getString("regpermrescity.id");
        String regpermresCountyId = dynamicObject.getString("regpermrescounty.id");
        String regpermresInfo = dynamicObject.getString("regpermresinfo");
        // A province or city on its own already requires the detail address.
        if (!HRStringUtils.isEmpty(regpermresId) || !HRStringUtils.isEmpty(regpermresCityId)) {
            if (HRStringUtils.isEmpty(regpermresInfo)) {
                this.addMessage(dataEntity, ResManager.loadKDString("请填写户籍所在地（详细地址）。",
                    "TaxContactSaveValidator_2", "sit-itc-opplugin"));
            }
        }
        // A detail address in turn requires both province and city. Example: province set, city
        // empty and info empty gives only message _2. Province set, city empty and info filled
        // gives only message _3.
        if (!HRStringUtils.isEmpty(regpermresInfo) && (HRStringUtils.isEmpty(regpermresId) || HRStringUtils.isEmpty(regpermresCityId))) {
            this.addMessage(dataEntity, ResManager.loadKDString("请填写户籍所在地（省）、户籍所在地（市）。",
                "TaxContactSaveValidator_3", "sit-itc-opplugin"));
        }
        // The level, country and parent checks run only when both province and city are present;
        // the county is optional.
        if (!HRStringUtils.isEmpty(regpermresId) && !HRStringUtils.isEmpty(regpermresCityId)) {
            // 省级别
            int level = TaxFileServiceHelper.getLevelByField("regpermres");
            // The helper's level for the field is the expected province level; a different level
            // on the chosen record means a non-province region was picked.
            int regpermresLevel = dynamicObject.getInt("regpermres.level");
            long countryId = dynamicObject.getLong("regpermres.country.id");
            // The country check and the level check are independent, so both messages can be added
            // for the same record.
            if (!TaxFileServiceHelper.validateIsBelongToChina("regpermres", countryId)) {
                this.addMessage(dataEntity,
                    ResManager.loadKDString("户籍所在地（省）填写错误，请填写中国的行政区划信息。",
                        "TaxContactSaveValidator_13",
                        "sit-itc-opplugin"));
            }

            if (level != regpermresLevel) {
                this.addMessage(dataEntity, ResManager.loadKDString("户籍所在地（省）有误。",
                    "TaxContactSaveValidator_7", "sit-itc-opplugin"));
            }
            String regpermresCityParentId =
                dynamicObject.getString("regpermrescity.parent.id");
            // Ids are compared as strings: the city's parent must be exactly the chosen province.
            if (!HRStringUtils.equals(regpermresId, regpermresCityParentId)) {
                this.addMessage(dataEntity,
                    ResManager.loadKDString("户籍所在地（省）与户籍所在地（市）不匹配。",
                        "TaxContactSaveValidator_8", "sit-itc-opplugin"));
            }
            // A county is checked only against the city, and through it indirectly against the
            // province.
            if (!HRStringUtils.isEmpty(regpermresCountyId)) {
                String regpermresCountyParentId =
                    dynamicObject.getString("regpermrescounty.parent.id");
                if (!HRStringUtils.equals(regpermresCityId, regpermresCountyParentId)) {
                    this.addMessage(dataEntity,
                        ResManager.loadKDString("户籍所在地（市）与户籍所在地（区县）不匹配。",
                            "TaxContactSaveValidator_9", "sit-itc-opplugin"));
                }
            }
        }
        // 经常居住地
        String habitresId = dynamicObject.getString("habitres.id");
        String habitresCityId = dynamicObject.getString("habitrescity.id");
        String habitresCountyId = dynamicObject.getString("habitrescounty.id");
        String habitresInfo = dynamicObject.getString("habitresinfo");
        // Habitual residence follows exactly the same rules as registered residence, with its own
        // message keys.
        if (!HRStringUtils.isEmpty(habitresId) || !HRStringUtils.isEmpty(habitresCityId)) {
            if (HRStringUtils.isEmpty(habitresInfo)) {
                this.addMessage(dataEntity, ResManager.loadKDString("请填写经常居住地（详细地址）。",
                    "TaxContactSaveValidator_4", "sit-itc-opplugin"));
            }
        }
        if (!HRStringUtils.isEmpty(habitresInfo) && (HRStringUtils.isEmpty(habitresId) || HRStringUtils.isEmpty(habitresCityId))) {
            this.addMessage(dataEntity, ResManager.loadKDString("请填写经常居住地（省）、经常居住地（市）。",
                "TaxContactSaveValidator_5", "sit-itc-opplugin"));
        }
        if (!HRStringUtils.isEmpty(habitresId) && !HRStringUtils.isEmpty(habitresCityId)) {
            // 省级别
            int level = TaxFileServiceHelper.getLevelByField("habitres");
            int habitresLevel = dynamicObject.getInt("habitres.level");

            long countryId = dynamicObject.getLong("habitres.country.id");
            if (!TaxFileServiceHelper.validateIsBelongToChina("habitres", countryId)) {
                this.addMessage(dataEntity,
                    ResManager.loadKDString("经常居住地（省）填写错误，请填写中国的行政区划信息。",
                        "TaxContactSaveValidator_14",
                        "sit-itc-opplugin"));
            }
            if (level != habitresLevel) {
                this.addMessage(dataEntity, ResManager.loadKDString("经常居住地（省）有误。",
                    "TaxContactSaveValidator_10", "sit-itc-opplugin"));
            }
            String habitresCityParentId = dynamicObject.getString("habitrescity.parent.id");
            if (!HRStringUtils.equals(habitresId, habitresCityParentId)) {
                this.addMessage(dataEntity,
                    ResManager.loadKDString("经常居住地（省）与经常居住地（市）不匹配。",
                        "TaxContactSaveValidator_11", "sit-itc-opplugin"));
            }
            if (!HRStringUtils.isEmpty(habitresCountyId)) {
                String habitresCountyParentId =
                    dynamicObject.getString("habitrescounty.parent.id");
                if (!HRStringUtils.equals(habitresCityId, habitresCountyParentId)) {
                    this.addMessage(dataEntity,
                        ResManager.loadKDString("经常居住地（市）与经常居住地（区县）不匹配。",
                            "TaxContactSaveValidator_12",
                            "sit-itc-opplugin"));
                }
            }
        }

        // 当证件类型是身份证时 纳税人识别号的值设为证件号码
        if (personIdType != null) {
            // Only credential type IDENTITY_1010 with a non-blank number overwrites taxpayernum.
            // For any other type, the value already on the entity is kept.
            if (CredentialsTypeEnum.IDENTITY_1010.match(personIdType)
                && StringUtils.isNotBlank(personIdNumber)) {
                // This write happens even if earlier checks added messages for the same entity.
                dynamicObject.set("taxpayernum", personIdNumber);
            }
        }
    }
}
