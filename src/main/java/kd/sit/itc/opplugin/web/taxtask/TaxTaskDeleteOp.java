/*
 * Deletes tax tasks. The task's taxperiod and isexisttaxrecord are loaded for
 * TaxTaskDeleteValidator. After the transaction, it removes the task snapshots, the declare
 * records and the initial declaration data tied to the deleted task ids.
 */
package kd.sit.itc.opplugin.web.taxtask;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.opplugin.validator.taxtask.TaxTaskDeleteValidator;

/**
 * 个税任务删除插件
 **/
public final class TaxTaskDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("taxperiod");
        fieldKeys.add("isexisttaxrecord");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new TaxTaskDeleteValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // Collecting into a set removes duplicate ids before they go into the "in" filters.
        Set<Long> ids = Arrays.stream(dataEntities).map(dy -> dy.getLong("id")).collect(Collectors.toSet());

        // 删除快照
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxtasksnapshot");
        // One filter serves both itc_taxtasksnapshot and itc_taxdatabasic, because both reach the
        // task through the taxtask.id path.
        QFilter filter = new QFilter("taxtask.id", "in", ids);
        helper.deleteByFilter(new QFilter[]{filter});

        // 清除任务生成的个税申报记录表数据
        HRBaseServiceHelper declareHelper = new HRBaseServiceHelper("itc_persondeclarerecord");
        // Declare records have no direct task link. They are matched through their taxdatabasicid
        // reference to the basic record's taxtask.id, so they go before the basic records.
        QFilter declareFilter = new QFilter("taxdatabasicid.taxtask.id", "in", ids);
        declareHelper.deleteByFilter(new QFilter[]{declareFilter});

        // 清除初始化申报表数据
        HRBaseServiceHelper taxDataBasicHelper = new HRBaseServiceHelper("itc_taxdatabasic");
        taxDataBasicHelper.deleteByFilter(new QFilter[]{filter});
    }
}
