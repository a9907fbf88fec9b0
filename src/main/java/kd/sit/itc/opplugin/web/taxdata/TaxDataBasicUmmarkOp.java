/*
 * Undoes the "declared" mark on tax data basic records and on the person declare records built
 * from them. onPreparePropertys adds the fields the validator and later hooks read, and
 * onAddValidators registers TaxDataBasicUmarkValidator. Inside the transaction,
 * beginOperationTransaction resets each basic record and saves them. It then passes the collected
 * ids to updateDeclareInfo, which resets the itc_persondeclarerecord rows linked through
 * taxdatabasicid.
 */
package kd.sit.itc.opplugin.web.taxdata;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.opplugin.validator.taxtask.TaxDataBasicUmarkValidator;

/**
 * 取消标识已申报，重置申报表数据及个税申报记录的申报状态
 **/
public final class TaxDataBasicUmmarkOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // These keys widen the set of properties loaded onto the entities that the validator and
        // the later hooks receive.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("taxfile");
        fieldKeys.add("taxfile.boid");
        fieldKeys.add("taxfile.number");
        fieldKeys.add("taxfile.declaremonth");
        fieldKeys.add("declarestatus");
        fieldKeys.add("bizstatus");
        fieldKeys.add("preparestatus");
        fieldKeys.add("srcrefnum");
        fieldKeys.add("calstatus");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new TaxDataBasicUmarkValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] basicDyns = args.getDataEntities();
        // Ten is only the starting capacity; the list grows to hold one id per entity.
        List<Long> basicIds = new ArrayList<>(10);
        // The user and timestamp are read once, so every basic record in the batch gets the same
        // modifier and modifytime.
        long modifierId = RequestContext.get().getCurrUserId();
        Date operateDate = new Date();
        for (DynamicObject basic : basicDyns) {
            basicIds.add(basic.getLong("id"));
            basic.set("declarestatus", "0");
            basic.set("modifytime", operateDate);
            basic.set("modifier", modifierId);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdatabasic");
        // The ids gathered in the loop are used to find the declare records that belong to exactly
        // these basic records.
        serviceHelper.save(basicDyns);
        updateDeclareInfo(basicIds);
    }

    /**
     * Clears declaremonth and declareway on each matching declare record and sets its
     * declarestatus to "0", the same value written to the basic records. If no record matches, an
     * empty array is saved.
     */
    private void updateDeclareInfo(List<Long> basicIds){
        // The user and time are read again here, so modifytime can differ slightly from the value
        // stamped on the basic records.
        long modifierId = RequestContext.get().getCurrUserId();
        Date operateDate = new Date();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_persondeclarerecord");
        // Only these fields are loaded, and they are the only ones this method changes before
        // saving.
        String fileds="declaremonth,declarestatus,declareway,modifytime,modifier";
        DynamicObject[] existDeclareInfos  = serviceHelper.query(fileds,
                new QFilter[]{new QFilter("taxdatabasicid", "in", basicIds)});
        for(DynamicObject declareInfo : existDeclareInfos){
            declareInfo.set("declaremonth", null);
            declareInfo.set("declarestatus", "0");
            declareInfo.set("declareway", null);
            declareInfo.set("modifytime", operateDate);
            declareInfo.set("modifier", modifierId);
        }
        serviceHelper.save(existDeclareInfos);
    }
}
