/*
 * Validates only. When the validate option counts as yes under YesOrNoEnum, the operation is
 * cancelled before its transaction executes. When the option is absent it defaults to "0".
 */
package kd.sit.itc.opplugin.web.tax;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.sit.sitbp.common.enums.YesOrNoEnum;

/**
 * 报税信息校验组件，仅根据参数校验数据后，不进行后续操作
 *
 */
public final class TaxFileValidateOnlyOp extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        String validate =
            getOption().getVariableValue("validate", "0");
        if (YesOrNoEnum.isYes(validate)) {
            args.setCancel(true);
        }
    }
}
