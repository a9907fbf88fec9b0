/*
 * Marks the operation as an import by setting ITCFILE_ACTIONWAY to "2" on the operation option. It
 * then adds the import header validator; the save plugin reads this value.
 */
package kd.sit.itc.opplugin.web.tax;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileImportValidator;

/**
 * 报税档案导入插件
 */
public final class TaxFileImportOp extends AbstractOperationServicePlugIn {

    /**
     * 操作方式：导入
     */
    private static final String ACTION_WAY = "2";

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // 操作方式：导入
        super.getOption().setVariableValue("ITCFILE_ACTIONWAY", ACTION_WAY);
        // 表头校验器
        args.addValidator(new TaxFileImportValidator());
    }
}
