/*
 * Saves tax tasks and keeps data derived from them current. Before the transaction, each task's
 * taxunitcol collection is rebuilt from the tax units in its taxtaskunitentry rows. When the
 * transaction begins, the TaxTaskServiceHelper cache entry for each task id is cleared. After the
 * transaction, the saved tasks are queried again with their category entries and passed to
 * createTaxTaskSnapshot.
 */
package kd.sit.itc.opplugin.web.taxtask;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.opplugin.validator.taxtask.TaxTaskSaveValidator;

/**
 * 个税任务保存插件
 **/
public final class TaxTaskSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("taxtaskcatgentry");
        fieldKeys.add("taxtasktype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new TaxTaskSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            // The entry rows are the source. The collection is cleared and refilled, so units
            // removed from the entries do not stay behind. For example, entries with units A and B
            // leave the collection holding exactly A and B, whatever it held before.
            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("taxtaskunitentry");
            DynamicObjectCollection taxUnitDys = dynamicObject.getDynamicObjectCollection("taxunitcol");
            taxUnitDys.clear();
            for (DynamicObject entity : entryEntity) {
                DynamicObject taxUnitDy = entity.getDynamicObject("taxunit");
                DynamicObject dy = taxUnitDys.addNew();
                // Only the referenced tax unit's id is copied, into fbasedataid_id on the new
                // collection row.
                dy.set("fbasedataid_id", taxUnitDy.getLong("id"));
            }
            dynamicObject.set("taxunitcol", taxUnitDys);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            // The cache is keyed by task id, so each saved task's entry is dropped separately.
            TaxTaskServiceHelper.clearCache(dynamicObject.getLong("id"));
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        Set<Long> ids = Arrays.asList(dataEntities).stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());

        // 重新查询保存后的任务数据并生成快照
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxtask");
        QFilter filter = new QFilter("id", "in", ids);
        // Only the task id and each category entry's taxcategory and taxdatanum are loaded,
        // because these are what the snapshot is built from.
        DynamicObject[] currDys = helper.query("id,taxtaskcatgentry.taxcategory,taxtaskcatgentry.taxdatanum", new QFilter[]{filter});
        TaxTaskServiceHelper.createTaxTaskSnapshot(currDys);
    }
}
