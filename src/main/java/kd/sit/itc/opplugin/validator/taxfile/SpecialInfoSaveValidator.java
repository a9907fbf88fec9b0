/*
 * Validates special info records before they are saved: a disabled person (isdisability) needs the
 * disability certificate number (disabilitynum), and a martyr's family member (ismartyr) needs the
 * martyr certificate number (martyrnum). The option "action" equal to "2" skips the checks.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.common.model.EffectLogger;

import org.apache.commons.lang3.StringUtils;

/**
 * 特殊情形信息保存校验器
 */
public class SpecialInfoSaveValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(SpecialInfoSaveValidator.class);

    private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(), LOGGER);

    @Override
    public void validate() {
        this.effectLogger.start("SpecialInfoSaveValidator validate");
        dealData();
        this.effectLogger.end("SpecialInfoSaveValidator validate");
    }

    private void dealData() {
        if (StringUtils.equals(this.getOption().getVariableValue("action", ""), "2")) {
            // action 参数为 2 时跳过校验
            return;
        }
        String disabilityMsg = ResManager.loadKDString("请填写残疾证号。", "SpecialInfoSaveValidator_0",
                "sit-itc-opplugin");
        String martyrMsg = ResManager.loadKDString("请填写烈属证号。", "SpecialInfoSaveValidator_1",
                "sit-itc-opplugin");
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject specialInfo = dataEntity.getDataEntity();
            if (specialInfo.getBoolean("isdisability") && HRStringUtils.isEmpty(specialInfo.getString("disabilitynum"))) {
                addMessage(dataEntity, disabilityMsg);
            }
            if (specialInfo.getBoolean("ismartyr") && HRStringUtils.isEmpty(specialInfo.getString("martyrnum"))) {
                addMessage(dataEntity, martyrMsg);
            }
        }
    }
}
