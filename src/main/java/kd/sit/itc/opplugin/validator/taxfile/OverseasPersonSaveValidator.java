/*
 * Validates overseas person records before they are saved: when both dates are filled, the
 * departure date (departuredate) must not be before the entry date (entrydate). The option
 * "action" equal to "2" skips the check.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.common.model.EffectLogger;

import org.apache.commons.lang3.StringUtils;

/**
 * 境外人员信息保存校验器
 */
public class OverseasPersonSaveValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(OverseasPersonSaveValidator.class);

    private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(), LOGGER);

    @Override
    public void validate() {
        this.effectLogger.start("OverseasPersonSaveValidator validate");
        dealData();
        this.effectLogger.end("OverseasPersonSaveValidator validate");
    }

    private void dealData() {
        if (StringUtils.equals(this.getOption().getVariableValue("action", ""), "2")) {
            // action 参数为 2 时跳过校验
            return;
        }
        String msg = ResManager.loadKDString("离境日期不能早于入境日期。", "OverseasPersonSaveValidator_0",
                "sit-itc-opplugin");
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject overseasPerson = dataEntity.getDataEntity();
            Date entryDate = overseasPerson.getDate("entrydate");
            Date departureDate = overseasPerson.getDate("departuredate");
            if (entryDate != null && departureDate != null && departureDate.before(entryDate)) {
                addMessage(dataEntity, msg);
            }
        }
    }
}
