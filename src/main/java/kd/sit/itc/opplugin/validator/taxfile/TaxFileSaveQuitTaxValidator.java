/*
 * Checks tax files that are being saved with taxstatus "0" and rejects those that break the rules
 * for stopping tax calculation. dealData first builds a map of eligible entities keyed by boid,
 * falling back to id when boid is 0. It then runs three checks in a fixed order: the file's effect
 * records, its employment records, and its tax raw data. The first two checks remove failing
 * entries from the map in place, so later checks and queries only see survivors. Every failure
 * adds a fatal error and is recorded in the shared TaxFileOpContext, and the employment check can
 * also save updated quit dates.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sit.itc.business.common.SitCommonServiceHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.enums.EmpTypeEnum;
import kd.sit.sitbp.common.model.EffectLogger;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.SITInteDateTimeUtil;
import kd.sit.sitbp.common.util.SitDateUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 档案修改的停止算税校验器
 */
public class TaxFileSaveQuitTaxValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(TaxFileSaveQuitTaxValidator.class);
    /**
     * Times the whole validate call, which brackets dealData between start and end.
     */
    private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(), LOGGER);
    /**
     * Context supplied by the caller: isFailed skips files that already failed, getInfo supplies
     * preloaded employment records, and taxFileFail records each new failure.
     */
    private final TaxFileOpContext taxFileOpContext;

    public TaxFileSaveQuitTaxValidator(TaxFileOpContext taxFileOpContext) {
        this.taxFileOpContext = taxFileOpContext;
    }

    @Override
    public void validate() {
        this.effectLogger.start("TaxFileSaveQuitTaxValidator validate");
        this.dealData();
        this.effectLogger.end("TaxFileSaveQuitTaxValidator validate");
    }

    private void dealData() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        OperateOption option = this.getOption();
        // 如果是通过变量传递生效日期过来的
        String bsed = option.getVariableValue("bsed", null);
        // When the variable is present, every entity is forced to the given bsed, an open bsled
        // and taxstatus "0" before filtering, so all of them go through the checks below.
        if (bsed != null) {
            Date bsedDate = DateUtils.parseDate(bsed);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                dataEntity.setValue("bsed", bsedDate);
                dataEntity.setValue("bsled", null);
                dataEntity.setValue("taxstatus", "0");
            }
        }

        // The key is unique per entity; Collectors.toMap throws IllegalStateException if two
        // entities share a boid, or share an id when boid is 0. Entities already failed in the
        // context, or whose taxstatus is not "0", are left out.
        Map<Long, ExtendedDataEntity> taxFileMap = Stream.of(dataEntities)
                .filter(entity -> "0".equals(entity.getDataEntity().getString("taxstatus")) && !taxFileOpContext.isFailed(entity.getDataEntity().getLong("id")))
                .collect(Collectors.toMap(item -> 0L == item.getDataEntity().getLong("boid") ? item.getDataEntity().getLong("id") : item.getDataEntity().getLong("boid"), item -> item));
        if (CollectionUtils.isEmpty(taxFileMap)) {
            return;
        }
        // Removes failing entries from taxFileMap itself, which is why the emptiness check is
        // repeated after it.
        this.validateTaxFile(taxFileMap);

        // 如果所有数据都有误则直接返回
        if (CollectionUtils.isEmpty(taxFileMap)) {
            return;
        }
        // 校验任职受雇是否合适
        this.validateEmployment(taxFileMap);

        // 如果所有数据都有误则直接返回 节省查询次数
        if (CollectionUtils.isEmpty(taxFileMap)) {
            return;
        }
        // 变量要求时跳过个税源数据校验
        String skipValidateTaxRecord = this.getOption().getVariableValue("skipValidateTaxRecord", "0");
        // Unlike the earlier checks, validateTaxRecord only marks failures and does not shrink the
        // map.
        if (!"1".equals(skipValidateTaxRecord)) {
            // 按个税档案生效日期所在月份校验个税税源月份明细数据
            this.validateTaxRecord(taxFileMap);
        }
    }

    private void validateTaxFile(Map<Long, ExtendedDataEntity> taxFileMap) {
        // Effect records are fetched by the map keys, so they are looked up by boid, or by id for
        // entities without a boid.
        Map<Long, List<DynamicObject>> allFileMap = SitCommonServiceHelper.getTaxFileEffectRecords(taxFileMap.keySet());
        OperateOption option = this.getOption();
        String src = option.getVariableValue("src", "");
        Iterator<Map.Entry<Long, ExtendedDataEntity>> fileIterator = taxFileMap.entrySet().iterator();
        Entry<Long, ExtendedDataEntity> fileEntry;
        ExtendedDataEntity dataEntity;
        DynamicObject taxFile;
        long fileId;
        List<DynamicObject> fileList;
        // The label lets the inner record loop skip straight to the next file once a file has
        // failed.
        fileLoop:
        while (fileIterator.hasNext()) {
            fileEntry = fileIterator.next();
            dataEntity = fileEntry.getValue();
            taxFile = dataEntity.getDataEntity();
            fileId = taxFile.getLong("id");
            Date fileFirstBsed = null;
            fileList = allFileMap.get(fileEntry.getKey());
            // 存在档案生效数据时校验档案状态和最早生效日期，不存在时接口同步不允许停止算税
            if (!CollectionUtils.isEmpty(fileList)) {
                for (DynamicObject fileObj : fileList) {
                    // The earliest bsed is taken from the first record in the returned list order,
                    // not from a minimum over all records.
                    if (fileFirstBsed == null) {
                        fileFirstBsed = fileObj.getDate("bsed");
                    }
                    // Any current-version record whose status is not "C" fails the whole file,
                    // whatever the dates are.
                    if (fileObj.getBoolean("iscurrentversion") && !"C".equals(fileObj.getString("status"))) {
                        String notAuditMsg = ResManager.loadKDString("档案状态为暂存或已提交或已废弃，不允许停止算税。", "TaxFileSaveQuitTaxValidator_0", "sit-itc-opplugin");
                        this.addFatalErrorMessage(dataEntity, notAuditMsg);
                        fileIterator.remove();
                        this.taxFileOpContext.taxFileFail(fileId, notAuditMsg);
                        continue fileLoop;
                    }
                }
                // 停止算税年月必须晚于档案第一条生效数据的年月校验
                int newBsedYearMonth = SitDateUtil.toYearMonth(taxFile.getDate("bsed"));
                int firstBsedYearMonth = SitDateUtil.toYearMonth(fileFirstBsed);
                String skipValidateFirstBsedDate = this.getOption().getVariableValue("skipValidateFirstBsedDate", "0");
                // Compares year and month only. A bsed in the same month as the first record gives
                // equal values and fails; only a later month passes.
                if (!"1".equals(skipValidateFirstBsedDate) && newBsedYearMonth <= firstBsedYearMonth) {
                    String firstFileMsg = MessageFormat.format(
                            ResManager.loadKDString("停止算税生效日期所在年月须晚于档案最早生效日期所在年月{0}。", "TaxFileSaveQuitTaxValidator_7", "sit-itc-opplugin"),
                            DateUtils.formatDate(fileFirstBsed, "yyyyMM"));
                    this.addFatalErrorMessage(dataEntity, firstFileMsg);
                    fileIterator.remove();
                    this.taxFileOpContext.taxFileFail(fileId, firstFileMsg);
                    continue;
                }

                // After the month check passes, bsed is already in a later month, so this
                // day-level check can only fail a file when skipValidateFirstBsedDate is "1".
                if (null != fileFirstBsed && fileFirstBsed.after(taxFile.getDate("bsed"))) {
                    String firstFileMsg = MessageFormat
                            .format(ResManager.loadKDString("停止算税生效日期不能早于档案最早生效日期{0}。", "TaxFileSaveQuitTaxValidator_6", "sit-itc-opplugin"), DateUtils
                                    .formatDate(fileFirstBsed, "yyyyMMdd"));
                    this.addFatalErrorMessage(dataEntity, firstFileMsg);
                    fileIterator.remove();
                    this.taxFileOpContext.taxFileFail(fileId, firstFileMsg);
                }
            } else if (StringUtils.equals(src, "SYNAPI")) {
                String notAuditMsg = ResManager.loadKDString("新增档案的时候，不允许停止算税。", "TaxFileSaveQuitTaxValidator_5", "sit-itc-opplugin");
                this.addFatalErrorMessage(dataEntity, notAuditMsg);
                fileIterator.remove();
                this.taxFileOpContext.taxFileFail(fileId, notAuditMsg);
            }
        }
    }

    private Map<Long, List<DynamicObject>> getEmployMap(Set<Long> taxFileIds) {
        Set<Long> fileIds = Sets.newHashSet(taxFileIds);
        // Preloaded records are keyed by tax file id, with one record per file. Those files skip
        // the query, and if every file is covered the method returns at once.
        Map<Long, DynamicObject> info = this.taxFileOpContext.getInfo("itc_employment");
        Map<Long, List<DynamicObject>> employMap = Maps.newHashMapWithExpectedSize(taxFileIds.size());
        if (info != null) {
            fileIds.removeAll(info.keySet());
            for (Entry<Long, DynamicObject> entry : info.entrySet()) {
                employMap.put(entry.getKey(), Lists.newArrayList(entry.getValue()));
            }
            if (CollectionUtils.isEmpty(fileIds)) {
                return employMap;
            }
        }

        HRBaseServiceHelper employHelper = new HRBaseServiceHelper("itc_employment");
        QFilter employFilter = new QFilter("taxfile.boid", "in", fileIds);
        // Only records with datastatus "0", "1" or "2" are loaded.
        employFilter.and("datastatus", "in", new String[]{"0", "1", "2"});
        DynamicObject[] employObjects = employHelper.loadDynamicObjectArray(new QFilter[]{employFilter});
        for (DynamicObject employObject : employObjects) {
            // Queried records are grouped by the tax file boid, which matches the keys used by the
            // caller.
            long taxFileId = employObject.getLong("taxfile.boid");
            employMap.computeIfAbsent(taxFileId, k -> new ArrayList<>())
                .add(employObject);
        }
        // 每条任职受雇按生效日期降序排序
        for (Entry<Long, List<DynamicObject>> entry : employMap.entrySet()) {
            // Lists are ordered newest bsed first, records without bsed last. validateEmployment
            // relies on this order when it picks records.
            entry.getValue()
                .sort(Comparator.comparing((DynamicObject o) -> o.getDate("bsed"), Comparator.nullsLast(Comparator.reverseOrder())));
        }
        return employMap;
    }

    private void validateEmployment(Map<Long, ExtendedDataEntity> taxFileMap) {
        // 校验员工的任职受雇从业信息离职日期
        Map<Long, List<DynamicObject>> employMap = this.getEmployMap(taxFileMap.keySet());

        OperateOption option = this.getOption();
        // In stop mode, the chosen employment record gets a new quit date and is saved. Otherwise
        // the existing quit dates are only checked.
        boolean stopEmployment = "1".equals(option.getVariableValue("stopEmployment", "0"));
        // 离职日期优先取变量quitdate，其次取变量bsed
        Date quitDateVariable = null;
        if (stopEmployment) {
            // quitdate takes precedence over bsed. If neither variable is set, the file's own bsed
            // is used as the quit date further down.
            String quitDateStr = option.getVariableValue("quitdate", option.getVariableValue("bsed", null));
            if (StringUtils.isNotEmpty(quitDateStr)) {
                quitDateVariable = DateUtils.parseDate(quitDateStr);
            }
        }
        List<DynamicObject> stopEmployments = Lists.newArrayListWithExpectedSize(taxFileMap.size());
        List<ExtendedDataEntity> stopFiles = Lists.newArrayListWithExpectedSize(taxFileMap.size());
        Iterator<Entry<Long, ExtendedDataEntity>> fileIterator = taxFileMap.entrySet().iterator();
        Entry<Long, ExtendedDataEntity> fileEntry;
        ExtendedDataEntity dataEntity;
        DynamicObject taxFile;
        long fileId;
        Date fileBsed;
        Date fileBsled;
        List<DynamicObject> employObjects;
        while (fileIterator.hasNext()) {
            fileEntry = fileIterator.next();
            dataEntity = fileEntry.getValue();
            taxFile = dataEntity.getDataEntity();
            fileId = taxFile.getLong("id");
            fileBsed = taxFile.getDate("bsed");
            // An open end date, e.g. cleared by the bsed variable, runs to the system maximum.
            fileBsled = taxFile.getDate("bsled") == null ? HRDateTimeUtils.getSysMaxDate() : taxFile.getDate("bsled");
            employObjects = employMap.get(fileEntry.getKey());
            String noQuitDateMsg = ResManager.loadKDString("请先维护任职受雇从业信息中的离职日期。", "TaxFileSaveQuitTaxValidator_2", "sit-itc-opplugin");
            // A file with no employment record at all fails, whichever mode is active.
            if (CollectionUtils.isEmpty(employObjects)) {
                this.addFatalErrorMessage(dataEntity, noQuitDateMsg);
                fileIterator.remove();
                this.taxFileOpContext.taxFileFail(fileId, noQuitDateMsg);
                continue;
            }
            long empType = 0L;
            Date quitDate = null;
            DynamicObject stopEmp = null;
            if (stopEmployment) {
                quitDate = quitDateVariable == null ? fileBsed : quitDateVariable;
                // 取最后一条失效日期为空或早于档案生效日期的任职受雇，没有则取第一条
                stopEmp = employObjects.get(0);
                for (DynamicObject employObject : employObjects) {
                    Date employBsled = employObject.getDate("bsled");
                    if (employBsled != null && !employBsled.before(fileBsed)) {
                        continue;
                    }
                    stopEmp = employObject;
                }
            } else {
                // Priority 9 means a record covering the file bsed was found; priority 5 means the
                // type was taken from an out-of-range record. Since priority becomes 9 on the
                // first in-range record, only that record (the newest) supplies quitDate and
                // empType. Later records cannot override it.
                int priority = 0;
                for (DynamicObject employObject : employObjects) {
                    Date employBsed = employObject.getDate("bsed");
                    Date employBsled = employObject.getDate("bsled");
                    // 两重兜底 生效日期为空 则此日期兜底为当前员工档案数据生效日期；失效日期为空 则此日期为当前员工档案数据失效日期
                    employBsed = employBsed == null ? fileBsed : employBsed;
                    employBsled = employBsled == null ? fileBsled : employBsled;
                    // 是否在范围内
                    if ((!employBsed.after(fileBsed) && !fileBsed.after(employBsled)) && (priority < 9)) {
                        // 有生效中的，取离职日期靠前的
                        if (quitDate == null) {
                            quitDate = employObject.getDate("quitdate");
                        } else {
                            if (null != employObject.getDate("quitdate") && quitDate.after(employObject.getDate("quitdate"))) {
                                quitDate = employObject.getDate("quitdate");
                            }
                        }
                        empType = employObject.getLong("emptype.id");
                        priority = 9;
                    } else if ((empType == 0) && (priority < 5)) {
                        // 不在范围内时取第一条的人员类型
                        empType = employObject.getLong("emptype.id");
                        priority = 5;
                    }
                }
            }

            // A missing quit date is allowed only for employee type EMP_TYPE_1050. Such files pass
            // without any employment update, and every other type fails.
            if (quitDate == null) {
                if (empType != EmpTypeEnum.EMP_TYPE_1050.getId()) {
                    this.addFatalErrorMessage(dataEntity, noQuitDateMsg);
                    fileIterator.remove();
                    this.taxFileOpContext.taxFileFail(fileId, noQuitDateMsg);
                }
                continue;
            } else if (fileBsed.before(quitDate)) {
                String tooEarlyBsedMsg = MessageFormat.format(ResManager.loadKDString("停止算税的生效日期不能早于任职受雇从业信息的离职日期{0}。", "TaxFileSaveQuitTaxValidator_3", "sit-itc-opplugin"),
                        SITInteDateTimeUtil
                                .formatDate("itc_employment", "quitdate", quitDate));
                this.addFatalErrorMessage(dataEntity, tooEarlyBsedMsg);
                fileIterator.remove();
                this.taxFileOpContext.taxFileFail(fileId, tooEarlyBsedMsg);
                continue;
            }

            // stopEmp is only set in stop mode. The record's bsed is moved to the file bsed along
            // with the new quit date.
            if (stopEmp != null) {
                stopEmp.set("quitdate", quitDate);
                stopEmp.set("bsed", fileBsed);
                stopEmployments.add(stopEmp);
                stopFiles.add(dataEntity);
            }
        }

        if (!stopEmployments.isEmpty()) {
            // 保存更新后的任职受雇离职日期
            OperateOption op = SitDataServiceHelper.unLimitPermissionOption();
            OperationServiceImpl opImpl = new OperationServiceImpl();
            // All collected records are saved in one "saveafteraudit" call, using the option from
            // unLimitPermissionOption. This happens after every file has been checked. A file whose
            // record was refused, or every file when the whole save failed, fails too.
            OperationResult result = opImpl.localInvokeOperation("saveafteraudit", stopEmployments.toArray(new DynamicObject[0]), op);
            for (int i = 0; !result.isSuccess() && i < stopEmployments.size(); i++) {
                List<String> empMessages = result.getRowMessages().get(stopEmployments.get(i).getLong("id"));
                if (empMessages != null || result.getRowMessages().isEmpty()) {
                    String saveFailMsg = MessageFormat.format(ResManager.loadKDString("任职受雇从业信息离职日期保存失败：{0}", "TaxFileSaveQuitTaxValidator_8", "sit-itc-opplugin"),
                            empMessages == null ? result.getMessage() : String.join(" ", empMessages));
                    this.addFatalErrorMessage(stopFiles.get(i), saveFailMsg);
                    taxFileMap.values().remove(stopFiles.get(i));
                    this.taxFileOpContext.taxFileFail(stopFiles.get(i).getDataEntity().getLong("id"), saveFailMsg);
                }
            }
        }
    }

    private void validateTaxRecord(Map<Long, ExtendedDataEntity> taxFileMap) {
        // The range starts inverted, at the system maximum and 1900-01-01, and widens to cover
        // each file's bsed. Files without a bsed are ignored.
        Date fileBSedMinDate = HRDateTimeUtils.getSysMaxDate();
        Date fileBSedMaxDate = DateUtils.parseDate("1900-01-01");
        for (Entry<Long, ExtendedDataEntity> fileEntry : taxFileMap.entrySet()) {
            DynamicObject dataEntity = fileEntry.getValue().getDataEntity();
            Date fileBsed = dataEntity.getDate("bsed");
            if (fileBsed == null) {
                continue;
            }
            if (fileBsed.before(fileBSedMinDate)) {
                fileBSedMinDate = fileBsed;
            }
            if (fileBsed.after(fileBSedMaxDate)) {
                fileBSedMaxDate = fileBsed;
            }
        }
        // 查询本次涉及员工的个税档案生效日期范围内有效的个税申报任务
        HRBaseServiceHelper taxTaskHelper = new HRBaseServiceHelper("itc_taxtask");
        // Selects tasks whose taxstartdate to taxenddate period overlaps the span from the
        // earliest to the latest file bsed.
        QFilter taskFilter = new QFilter("taxstartdate", "<=", fileBSedMaxDate);
        taskFilter.and("taxenddate", ">=", fileBSedMinDate);
        DynamicObject[] taxTasks = taxTaskHelper.queryOriginalArray("id,taxperiod.perioddate", new QFilter[]{taskFilter});
        if (taxTasks == null || taxTasks.length == 0) {
            return;
        }

        // 查询个税源数据
        Set<Long> taxTaskIds = Sets.newHashSetWithExpectedSize(taxTasks.length);
        Set<Integer> yearmonth = Sets.newHashSetWithExpectedSize(taxTasks.length);
        for (DynamicObject taxTask : taxTasks) {
            taxTaskIds.add(taxTask.getLong("id"));
            // The month set comes from the tasks' period dates and narrows the raw data query
            // together with the task ids.
            yearmonth.add(SitDateUtil.toYearMonth(taxTask.getDate("taxperiod.perioddate")));
        }
        HRBaseServiceHelper rawDataHelper = new HRBaseServiceHelper("itc_taxrawdatabasic");
        QFilter rawDataFilter = new QFilter("taxtask.id", "in", taxTaskIds);
        rawDataFilter.and("yearmonth", "in", yearmonth);
        rawDataFilter.and("taxfile.boid", "in", taxFileMap.keySet());
        // Raw data with status "E" is not counted.
        rawDataFilter.and("status", "!=", "E");
        DynamicObject[] taxRawData = rawDataHelper.queryOriginalArray("id,yearmonth,taxfile.boid", new QFilter[]{rawDataFilter});
        if (taxRawData == null || taxRawData.length == 0) {
            return;
        }

        Map<Long, List<DynamicObject>> rawDataInfoMap = Maps.newHashMapWithExpectedSize(taxFileMap.size());
        for (DynamicObject data : taxRawData) {
            long taxFileId = data.getLong("taxfile.boid");
            // Rows are grouped by tax file boid, giving each file all of its raw data in the
            // selected tasks and months.
            rawDataInfoMap.computeIfAbsent(taxFileId, k -> new ArrayList<>()).add(data);
        }

        ExtendedDataEntity dataEntity;
        DynamicObject taxFile;
        long fileId;
        int bsedYearmonth;
        int rawYearmonth;
        List<DynamicObject> rawData;
        for (Entry<Long, ExtendedDataEntity> fileEntry : taxFileMap.entrySet()) {
            dataEntity = fileEntry.getValue();
            taxFile = dataEntity.getDataEntity();
            fileId = taxFile.getLong("id");
            bsedYearmonth = SitDateUtil.toYearMonth(taxFile.getDate("bsed"));
            // 比对个税源数据
            rawData = rawDataInfoMap.get(taxFile.getLong("boid"));
            if (CollectionUtils.isEmpty(rawData)) {
                continue;
            }
            for (DynamicObject data : rawData) {
                rawYearmonth = data.getInt("yearmonth");
                // A file fails only when one of its raw data rows falls in the same year and month
                // as its bsed. The break keeps the result to one message per file, and the entry
                // stays in the map.
                if (bsedYearmonth == rawYearmonth) {
                    String dataRecordMsg = ResManager.loadKDString("保存失败，停止算税生效日期所在的个税期间存在个税源数据记录。",
                            "TaxFileSaveQuitTaxValidator_4", "sit-itc-opplugin");
                    this.addFatalErrorMessage(dataEntity, dataRecordMsg);
                    this.taxFileOpContext.taxFileFail(fileId, dataRecordMsg);
                    break;
                }
            }
        }
    }

}
