/*
 * Saves tax task templates. It loads the category, type, naming, calculation rule and unit fields
 * that TaxTaskTplSaveValidator needs. Before the transaction, it rebuilds the taxtasktplunit
 * collection from the tax unit on each taxtasktplunitent row, so the two match when the template
 * is saved.
 */
package kd.sit.itc.opplugin.web.taxtasktpl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.sit.itc.opplugin.validator.taxtasktpl.TaxTaskTplSaveValidator;

/**
 * 个税任务模板保存插件
 **/
public final class TaxTaskTplSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("taxtasktplcategory");
        fieldKeys.add("taxtasktype");
        fieldKeys.add("taxtasktplunitent");
        fieldKeys.add("namecustom");
        fieldKeys.add("calrule");
        fieldKeys.add("taxtasktplunit");
        // The nested taxunit key loads each entry row's tax unit, which the rebuild below reads.
        fieldKeys.add("taxtasktplunitent.taxunit");
        fieldKeys.add("namebody");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new TaxTaskTplSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("taxtasktplunitent");
            DynamicObjectCollection taxUnitDys = dynamicObject.getDynamicObjectCollection("taxtasktplunit");
            // Clearing before refilling makes the collection mirror the entry rows exactly. Three
            // entry rows give three collection rows, and zero rows leave it empty.
            taxUnitDys.clear();
            for (DynamicObject entity : entryEntity) {
                DynamicObject taxUnitDy = entity.getDynamicObject("taxunit");
                DynamicObject dy = taxUnitDys.addNew();
                // Only the tax unit's id is carried over, into fbasedataid_id on the new
                // collection row.
                dy.set("fbasedataid_id", taxUnitDy.getLong("id"));
            }
            dynamicObject.set("taxtasktplunit", taxUnitDys);
        }
    }
}
