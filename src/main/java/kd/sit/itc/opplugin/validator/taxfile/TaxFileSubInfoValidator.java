/*
 * Checks the sub-information of tax files on save, submit and audit. For each sub-info entity it
 * puts into the shared TaxFileOpContext, where the context lacks them, the stored record of each
 * file (taxfile.boid = the file's boid; the newest bsed where there are several), keyed by the
 * file row's id. Persons missing from the context (iit_employee) are fetched through the iit
 * IitEmployeeService findByIdsAndDateRanges call, as TaxFileSaveEmployeeInfoValidator does. The
 * records are then checked by the validation-only sub-info run of TaxFileInfoServiceFactory, with
 * status B on submit, C on audit and otherwise each file's own; every message becomes an error on
 * its file and marks the file failed in the context. Files already failed are skipped. The
 * operation's validatephone and action options, where set, go into the context's option parameters,
 * so the check here and the sub-info save after the transaction both honour them. On
 * saveafteraudit, which re-saves sub-information only when src ends with SYNAPI (ignoring case),
 * nothing is checked for any other src.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.model.DateRange;
import kd.sit.sitbp.common.model.EffectLogger;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.SITMServiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 个税档案,子信息校验器
 */
public class TaxFileSubInfoValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(TaxFileSubInfoValidator.class);

    private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(), LOGGER);

    private final TaxFileOpContext taxFileOpContext;

    public TaxFileSubInfoValidator(TaxFileOpContext taxFileOpContext) {
        this.taxFileOpContext = taxFileOpContext;
    }

    @Override
    public void validate() {
        effectLogger.start("TaxFileSubInfoValidator validate");
        dealData();
        effectLogger.end("TaxFileSubInfoValidator validate");
    }

    private void dealData() {
        if ("saveafteraudit".equals(getOperateKey())
            && !StringUtils.endsWithIgnoreCase(getOption().getVariableValue("src", ""), "SYNAPI")) {
            return;
        }
        for (String optionKey : new String[] {"validatephone", "action"}) {
            String value = getOption().getVariableValue(optionKey, "");
            if (StringUtils.isNotEmpty(value)) {
                taxFileOpContext.putOptionPara(optionKey, value);
            }
        }
        // <taxFileId, dataEntity>，已失败的档案不再校验
        Map<Long, ExtendedDataEntity> fileMap = new LinkedHashMap<>();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            long fileId = dataEntity.getDataEntity().getLong("id");
            if (!taxFileOpContext.isFailed(fileId)) {
                fileMap.put(fileId, dataEntity);
            }
        }
        if (fileMap.isEmpty()) {
            return;
        }
        // 1、收集子信息
        for (String entityNumber : TaxFileInfoServiceFactory.SUB_INFO_ENTITIES) {
            gatherSubInfo(entityNumber, fileMap);
        }
        // 2、收集人员信息
        gatherEmployee(fileMap);
        // 3、校验子信息
        String status = null;
        if ("submit".equals(getOperateKey())) {
            status = "B";
        } else if ("audit".equals(getOperateKey())) {
            status = "C";
        }
        DynamicObject[] files = fileMap.values().stream()
            .map(ExtendedDataEntity::getDataEntity)
            .toArray(DynamicObject[]::new);
        Map<Long, List<String>> messages = TaxFileInfoServiceFactory.validateSubInfo(files, taxFileOpContext, status);
        if (CollectionUtils.isEmpty(messages)) {
            return;
        }
        for (Map.Entry<Long, List<String>> entry : messages.entrySet()) {
            ExtendedDataEntity dataEntity = fileMap.get(entry.getKey());
            if (dataEntity == null || CollectionUtils.isEmpty(entry.getValue())) {
                continue;
            }
            for (String message : entry.getValue()) {
                this.addErrorMessage(dataEntity, message);
                taxFileOpContext.taxFileFail(entry.getKey(), message);
            }
        }
    }

    /**
     * Puts the stored record of each file (the newest bsed of its boid) into the context, keyed by
     * the file row's id, for files the context holds no record of yet.
     */
    private void gatherSubInfo(String entityNumber, Map<Long, ExtendedDataEntity> fileMap) {
        Map<Long, DynamicObject> existInfo = taxFileOpContext.getInfo(entityNumber);
        // <boid, taxFileIds>
        Map<Long, List<Long>> boidToFileIds = new HashMap<>();
        for (Map.Entry<Long, ExtendedDataEntity> entry : fileMap.entrySet()) {
            if (existInfo != null && existInfo.containsKey(entry.getKey())) {
                continue;
            }
            long boid = entry.getValue().getDataEntity().getLong("boid");
            boidToFileIds.computeIfAbsent(boid, k -> new ArrayList<>()).add(entry.getKey());
        }
        if (boidToFileIds.isEmpty()) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        DynamicObject[] records = helper.loadDynamicObjectArray(
            new QFilter[]{new QFilter("taxfile.boid", "in", boidToFileIds.keySet())});
        if (records == null || records.length == 0) {
            return;
        }
        // <boid, 生效日期最新的记录>
        Map<Long, DynamicObject> newestMap = new HashMap<>();
        for (DynamicObject record : records) {
            long boid = record.getLong("taxfile.boid");
            DynamicObject current = newestMap.get(boid);
            if (current == null || isAfter(record.getDate("bsed"), current.getDate("bsed"))) {
                newestMap.put(boid, record);
            }
        }
        Map<Long, DynamicObject> info = Maps.newHashMapWithExpectedSize(fileMap.size());
        for (Map.Entry<Long, DynamicObject> entry : newestMap.entrySet()) {
            for (Long fileId : boidToFileIds.get(entry.getKey())) {
                info.put(fileId, entry.getValue());
            }
        }
        if (!info.isEmpty()) {
            taxFileOpContext.addExtraInfo(entityNumber, info);
        }
    }

    /**
     * A missing bsed counts as the oldest.
     */
    private boolean isAfter(Date date, Date other) {
        if (date == null) {
            return false;
        }
        return other == null || date.after(other);
    }

    /**
     * Fetches the persons of the files the context holds no person of yet and adds them to the
     * context under iit_employee.
     */
    @SuppressWarnings("unchecked")
    private void gatherEmployee(Map<Long, ExtendedDataEntity> fileMap) {
        Map<Long, DynamicObject> existPersons = taxFileOpContext.getInfo("iit_employee");
        Set<Long> fileIds = fileMap.keySet().stream()
            .filter(fileId -> existPersons == null || !existPersons.containsKey(fileId))
            .collect(Collectors.toSet());
        if (fileIds.isEmpty()) {
            return;
        }
        // Request map from tax file id to the employee id and the file's bsed-to-bsled range.
        HashMap<Long, Map<String, Object>> map = Maps.newHashMapWithExpectedSize(fileIds.size());
        for (Long fileId : fileIds) {
            DynamicObject entity = fileMap.get(fileId).getDataEntity();
            Map<String, Object> personAndDateRangeMap = Maps.newHashMapWithExpectedSize(2);
            personAndDateRangeMap.put("employeeId", entity.getLong("employee.id"));
            DateRange dateRange = new DateRange(entity.getDate("bsed"), entity.getDate("bsled"));
            personAndDateRangeMap.put("dateRange", dateRange);
            map.put(fileId, personAndDateRangeMap);
        }
        Map<Long, DynamicObject> personMap = (Map<Long, DynamicObject>) SITMServiceUtils.invokeSITService("iit",
            "IitEmployeeService", "findByIdsAndDateRanges", new Object[] {map, null});
        if (!CollectionUtils.isEmpty(personMap)) {
            taxFileOpContext.addExtraInfo("iit_employee", personMap);
        }
    }
}
