/*
 * Runs on save and saveafteraudit, unless the action option is "2", to check that every tax file
 * has matching personal information for its employee and effective range. It sends one entry per
 * file to the iit IitEmployeeService findByIdsAndDateRanges call. It then fails files with no
 * person found or with required person fields missing. Persons that pass are handed to later steps
 * by storing them in the shared TaxFileOpContext under "iit_employee".
 */
package kd.sit.itc.opplugin.validator.taxfile;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.sitbp.common.model.DateRange;
import kd.sit.sitbp.common.model.EffectLogger;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.SITMServiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 个税档案,保存人员信息校验器
 */
public class TaxFileSaveEmployeeInfoValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(TaxFileSaveEmployeeInfoValidator.class);

    /**
     * Times the validation under the "taxfile import" label.
     */
    private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(), LOGGER);
    /**
     * Shared with other steps of the same operation: it is read to find files already failed and
     * written with the accepted persons.
     */
    private final TaxFileOpContext taxFileOpContext;

    public TaxFileSaveEmployeeInfoValidator(TaxFileOpContext taxFileOpContext) {
        this.taxFileOpContext = taxFileOpContext;
    }

    public void validate() {
        effectLogger.start("TaxFileSaveEmployeeInfoValidator validate");
        dealData();
        effectLogger.end("TaxFileSaveEmployeeInfoValidator validate");
    }

    private void dealData() {
        // action 为 2 时跳过此校验
        if (StringUtils.equals(getOption().getVariableValue("action", ""), "2")) {
            return;
        }
        // 只校验实体单据保存的操作
        if (!"save".equals(getOperateKey()) && !"saveafteraudit".equals(getOperateKey())) {
            return;
        }

        ExtendedDataEntity[] dataEntities = getDataEntities();
        // <taxFileId, dataEntity>
        Map<Long, ExtendedDataEntity> taxFileIdToEntity = Maps.newHashMapWithExpectedSize(dataEntities.length);
        // Request map from tax file id to the employee id and the file's bsed-to-bsled range.
        HashMap<Long, Map<String, Object>> map = Maps.newHashMapWithExpectedSize(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            taxFileIdToEntity.put(entity.getLong("id"), dataEntity);
            Map<String, Object> personAndDateRangeMap = Maps.newHashMapWithExpectedSize(2);
            personAndDateRangeMap.put("employeeId", entity.getLong("employee.id"));
            DateRange dateRange = new DateRange(entity.getDate("bsed"), entity.getDate("bsled"));
            personAndDateRangeMap.put("dateRange", dateRange);
            map.put(entity.getLong("id"), personAndDateRangeMap);
        }
        // The result is read by tax file id below; the second argument is passed as null.
        HashMap<Long, DynamicObject> personMap = (HashMap<Long, DynamicObject>) SITMServiceUtils.invokeSITService("iit", "IitEmployeeService", "findByIdsAndDateRanges", new Object[] {map, null});
        String noPersonMessage = ResManager.loadKDString("没有人员信息。", "TaxFileSaveEmployeeInfoValidator_0", "sit-itc-opplugin");
        // An empty or null result fails every file in the batch, including ones the context
        // already marks as failed, and stops here.
        if (CollectionUtils.isEmpty(personMap)) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                this.addFatalErrorMessage(dataEntity, noPersonMessage);
            }
            return;
        }
        // 存入 人员信息, 因为存在失败的情况，所以要单独集合
        Map<Long, DynamicObject> successPersonMap = Maps.newHashMapWithExpectedSize(personMap.size());
        for (Map.Entry<Long, ExtendedDataEntity> dataEntityEntry : taxFileIdToEntity.entrySet()) {
            Long taxFileId = dataEntityEntry.getKey();
            // Files failed by an earlier step get no extra message and are not published.
            if (taxFileOpContext.isFailed(taxFileId)) {
                continue;
            }
            ExtendedDataEntity dataEntity = dataEntityEntry.getValue();
            DynamicObject personObject = personMap.get(taxFileId);
            if (personObject != null) {
                // A non-empty message from the helper means required person fields are missing; it
                // becomes the file's error and the person is kept out of the context.
                String notCompleteMsg = TaxFileServiceHelper.validateEmployeeMustInput(personObject, "-1");
                if (!Strings.isNullOrEmpty(notCompleteMsg)) {
                    this.addFatalErrorMessage(dataEntity, notCompleteMsg);
                    continue;
                }
                successPersonMap.put(taxFileId, personObject);
            } else {
                this.addFatalErrorMessage(dataEntity, noPersonMessage);
            }
        }
        // The context entry is written only when at least one person passed, so later readers may
        // find it absent.
        if (!successPersonMap.isEmpty()) {
            taxFileOpContext.addExtraInfo("iit_employee", successPersonMap);
        }
    }


}
