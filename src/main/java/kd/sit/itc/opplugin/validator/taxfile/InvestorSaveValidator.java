/*
 * Validates investor records before they are saved: the investment ratio (investratio) must be
 * above 0 and at most 100. The option "action" equal to "2" skips the check.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.common.model.EffectLogger;

import org.apache.commons.lang3.StringUtils;

/**
 * 投资者信息保存校验器
 */
public class InvestorSaveValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(InvestorSaveValidator.class);

    private static final BigDecimal MAX_RATIO = new BigDecimal("100");

    /**
     * Logs the start and end of each validate call under this validator's toString.
     */
    private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(), LOGGER);

    @Override
    public void validate() {
        this.effectLogger.start("InvestorSaveValidator validate");
        dealData();
        this.effectLogger.end("InvestorSaveValidator validate");
    }

    private void dealData() {
        // An unset option reads as "", so only the exact text "2" skips the check.
        if (StringUtils.equals(this.getOption().getVariableValue("action", ""), "2")) {
            // action 参数为 2 时跳过校验
            return;
        }
        String msg = ResManager.loadKDString("投资比例须大于0且小于等于100。", "InvestorSaveValidator_0",
                "sit-itc-opplugin");
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            BigDecimal investRatio = dataEntity.getDataEntity().getBigDecimal("investratio");
            // The valid range is above 0 up to and including 100: 0 and 100.5 are refused and 100
            // passes. compareTo ignores scale, so 100.00 also passes.
            if (investRatio.compareTo(BigDecimal.ZERO) <= 0 || investRatio.compareTo(MAX_RATIO) > 0) {
                addMessage(dataEntity, msg);
            }
        }
    }
}
