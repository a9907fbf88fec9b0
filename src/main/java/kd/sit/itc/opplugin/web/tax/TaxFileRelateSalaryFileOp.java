/*
 * Relates tax files to salary files. It loads employee, status and boid so they are available on
 * the data entities, and checks them with TaxFileRelateSalaryFileValidator.
 */
package kd.sit.itc.opplugin.web.tax;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileRelateSalaryFileValidator;

/**
 * 报税档案关联薪资档案插件
 */
public final class TaxFileRelateSalaryFileOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        final List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("employee");
        fieldKeys.add("status");
        fieldKeys.add("boid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new TaxFileRelateSalaryFileValidator());
    }

    /**
     * The body is empty and never calls super, so no base-class post-transaction processing runs
     * for this operation.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 无事务后处理
    }
}
