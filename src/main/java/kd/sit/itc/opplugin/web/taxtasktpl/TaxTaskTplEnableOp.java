/*
 * Enables a tax task template. Its only job is to register TaxTaskTplEnableValidator, so the
 * checks for this operation live in that validator.
 */
package kd.sit.itc.opplugin.web.taxtasktpl;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.sit.itc.opplugin.validator.taxtasktpl.TaxTaskTplEnableValidator;

/**
 * 个税任务模板启用插件
 **/
public final class TaxTaskTplEnableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new TaxTaskTplEnableValidator());
    }
}
