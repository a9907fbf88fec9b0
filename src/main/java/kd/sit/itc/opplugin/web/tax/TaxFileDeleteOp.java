/*
 * Deletes tax filing records. It loads the status, person and date fields. It registers a delete
 * validator that records failed ids in a context it shares with this plugin. For API calls it
 * removes the platform condition check on status B. After the transaction, records that did not
 * fail are split into two groups: those deleted outright, whose numbers are recycled first, and
 * those abandoned instead. A failing delete or abandon result throws, so the caller gets the
 * service's message.
 */
package kd.sit.itc.opplugin.web.tax;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.validate.ConditionValidator;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileDeleteValidator;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * 报税信息删除插件
 *
 */
public final class TaxFileDeleteOp extends AbstractOperationServicePlugIn {

    /**
     * Shared between the validator added in onAddValidators and endOperationTransaction. Ids the
     * validator marks as failed are skipped after the transaction.
     */
    private final TaxFileOpContext taxFileOpContext = new TaxFileOpContext();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // Status must be loaded because it decides between delete and abandon in
        // endOperationTransaction.
        fieldKeys.add("status");
        fieldKeys.add("employee.globalperson");
        fieldKeys.add("bsed");
        fieldKeys.add("bsled");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // 删除校验，校验失败的数据记录在上下文中
        args.addValidator(new TaxFileDeleteValidator(taxFileOpContext));
        List<AbstractValidator> validators = args.getValidators();
        // API来源时去掉 status = 'B' 的条件校验
        String src = super.operateOption.getVariableValue("src", "");
        Iterator<AbstractValidator> iterator = validators.iterator();
        // The iterator's remove is used because removing from the list inside a for-each loop
        // would throw ConcurrentModificationException.
        while (iterator.hasNext()) {
            AbstractValidator validator = iterator.next();
            if (validator instanceof ConditionValidator && "API".equals(src)) {
                Map<String, Object> validation = validator.getValidation();
                // Only a ConditionValidator whose express is exactly "status = 'B'" is dropped.
                // Any other condition validator stays in place.
                if (null != validation && "status = 'B'".equals(validation.get("express"))) {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] delDatas = args.getDataEntities();
        // With no data entities there is nothing to delete or abandon.
        if (delDatas == null) {
            return;
        }
        List<DynamicObject> deleteList = new ArrayList<>();
        // Maps id to number so each number can be matched to its reloaded record for recycling.
        Map<Long, String> delIdAndNumMap = Maps.newHashMapWithExpectedSize(delDatas.length);
        List<DynamicObject> abandonList = new ArrayList<>();
        for (DynamicObject delDyn : delDatas) {
            // Records the delete validator marked as failed are neither deleted nor abandoned.
            if (!taxFileOpContext.isFailed(delDyn.getLong("id"))) {
                String src = super.operateOption.getVariableValue("src", "");
                // Example: status A is deleted from any source; status B is deleted only when src
                // is "API"; status B from any other source, or any other status, is abandoned.
                if ("A".equals(delDyn.getString("status"))
                    || ("API".equals(src) && "B".equals(delDyn.getString("status")))) {
                    // A状态及API来源的B状态数据直接删除
                    deleteList.add(delDyn);
                    delIdAndNumMap.put(delDyn.getLong("id"), delDyn.getString("number"));
                } else {
                    // 其他状态的数据作废
                    abandonList.add(delDyn);
                }
            }
        }
        if (!CollectionUtils.isEmpty(deleteList)) {
            // 查询待删除数据，用于回收编码
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
            // Reloads the full records by id because the number recycling call takes entity
            // objects. Numbers are looked up by each reloaded id, so the order of the results does
            // not matter.
            DynamicObject[] deleteFiles = serviceHelper.loadDynamicObjectArray(
                new QFilter[] {new QFilter("id", "in", delIdAndNumMap.keySet())});
            String[] numArry = new String[deleteFiles.length];
            for (int i = 0; i < deleteFiles.length; i++) {
                numArry[i] = delIdAndNumMap.get(deleteFiles[i].getLong("id"));
            }
            // 回收编码
            CodeRuleServiceHelper.recycleBatchNumber(this.billEntityType.getName(), deleteFiles, null, numArry);
            BaseResult<?> result = TaxFileInfoServiceFactory.deleteTaxFiles(deleteList);
            if (!result.isSuccess()) {
                // A failed delete throws here, so the abandon step below never runs for this
                // batch.
                throw new KDBizException(result.getMessage());
            }
        }
        if (!CollectionUtils.isEmpty(abandonList)) {
            BaseResult<?> result = TaxFileInfoServiceFactory.abandonTaxFiles(abandonList);
            if (!result.isSuccess()) {
                throw new KDBizException(result.getMessage());
            }
        }
    }
}
