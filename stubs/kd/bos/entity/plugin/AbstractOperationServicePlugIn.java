/*
 * Stand-in for the host platform's operation plug-in base: the events the operation pipeline
 * (OperationServiceImpl) raises, each doing nothing unless overridden.
 */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * This stub declares only five events; the platform's base class raises more, such as
 * afterExecuteOperationTransaction.
 */
public abstract class AbstractOperationServicePlugIn {

    protected OperateOption operateOption;

    protected DynamicObjectType billEntityType;

    public void initialize(DynamicObjectType billEntityType, OperateOption operateOption) {
        this.billEntityType = billEntityType;
        this.operateOption = operateOption;
    }

    public OperateOption getOption() {
        return operateOption;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }
}
