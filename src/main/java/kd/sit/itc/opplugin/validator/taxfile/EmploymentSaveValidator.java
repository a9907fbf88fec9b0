/*
 * Validates tax-file employment records before they are saved, running three stages in sequence
 * over one shared, mutable list of entities. Each stage removes the rows it rejects through an
 * iterator, so later stages see only survivors, and dealData stops early once the list is empty.
 * The first stage checks each row's own fields: dates against the employment type and the
 * employment situation. The second compares the rows with the tax file's effective records and
 * with the relateFileKeyInfo option, checking the quit date against any stop-tax record and the
 * effective date against the file's earliest start. The third groups all stored employments under
 * the same files.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.itc.business.common.SitCommonServiceHelper;
import kd.sit.itc.common.constants.TaxFileConstants;
import kd.sit.sitbp.common.enums.EmpTypeEnum;
import kd.sit.sitbp.common.model.EffectLogger;
import kd.sit.sitbp.common.util.SITInteDateTimeUtil;
import kd.sit.sitbp.common.util.SitDateUtil;

import org.apache.commons.lang3.StringUtils;

public class EmploymentSaveValidator extends AbstractValidator {
    protected final static Log logger = LogFactory.getLog(EmploymentSaveValidator.class);
    private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(),
            logger);

    @Override
    public void validate() {
        this.effectLogger.start("EmploymentSaveValidator validate");
        dealData();
        this.effectLogger.end("EmploymentSaveValidator validate");
    }

    private void dealData() {
        if (StringUtils.equals(this.getOption().getVariableValue("action", ""), "2")) {
            // action 参数为 2 时跳过校验
            return;
        }
        // A separate list is built because the stages remove rejected rows with iterator.remove,
        // which the array from getDataEntities does not support.
        List<ExtendedDataEntity> entityList = Arrays.stream(this.getDataEntities()).collect(Collectors.toList());
        List<Long> employmentIds = entityList.stream().map(entity -> entity.getDataEntity().getLong("id")).collect(Collectors.toList());
        logger.info("EmploymentSaveValidator current employmentIds: {}", employmentIds);
        // 清空生效截至日
        for (ExtendedDataEntity dataEntity : entityList) {
            DynamicObject employObject = dataEntity.getDataEntity();
            // Since every row's bsled is null from here on, the overlap test in validateAboutFile
            // treats each employment as running to the system maximum date.
            employObject.set("bsled", null);
        }
        // 1、校验一般字段
        validateNormalField(entityList);
        if (CollectionUtils.isEmpty(entityList)) {
            return;
        }
        // 2、校验档案相关引起的问题
        validateAboutFile(entityList);
        if (CollectionUtils.isEmpty(entityList)) {
            return;
        }
        // 3、校验同档案下的其它任职受雇从业信息
        validateAboutEmploy(entityList);
    }

    private void validateNormalField(List<ExtendedDataEntity> entityList) {
        // 先校验一般字段的问题
        Iterator<ExtendedDataEntity> employIterator = entityList.iterator();
        while (employIterator.hasNext()) {
            ExtendedDataEntity dataEntity = employIterator.next();
            DynamicObject employObject = dataEntity.getDataEntity();
            long empTypeId = employObject.getLong("emptype.id");
            Date empDate = employObject.getDate("empdate");
            Date quitDate = employObject.getDate("quitdate");
            Date employBsed = employObject.getDate("bsed");
            // 填写了任职受雇从业类型（1050 除外）时，必须填写任职受雇从业日期
            if (empTypeId != 0L && empDate == null && empTypeId != EmpTypeEnum.EMP_TYPE_1050.getId()) {
                // 检验任职受雇从业日期
                addMessage(dataEntity, ResManager.loadKDString("请填写任职受雇日期。",
                        "EmploymentSaveValidator_0", "sit-itc-opplugin"));
                // Removing the row stops later stages from adding more messages for it; continue
                // skips the remaining checks in this stage.
                employIterator.remove();
                continue;
            }
            // 填写了入职年度就业情形时，校验任职受雇从业类型和任职受雇从业日期
            String empSituation = employObject.getString("empsituation");
            // Because && binds tighter than ||, the row is rejected when the type is not 1010,
            // 1020 or 1030, or when the employment date is missing or earlier than START_EMPDATE.
            // For example, type 1050 with a situation filled in is rejected even if it has a valid
            // date.
            if (!HRStringUtils.isEmpty(empSituation) &&
                    // 1、首先任职受雇从业类型必须是雇员、保险营销员、证券经纪人3类才能填
                    (
                            empTypeId != EmpTypeEnum.EMP_TYPE_1010.getId()
                                    && empTypeId != EmpTypeEnum.EMP_TYPE_1020.getId()
                                    && empTypeId != EmpTypeEnum.EMP_TYPE_1030.getId()
                                    // 2、其次，任职受雇从业日期必须填写，且不早于起始日期
                                    || (empDate == null || empDate.before(TaxFileConstants.START_EMPDATE)))
            ) {
                addMessage(dataEntity, ResManager.loadKDString("只有当任职受雇从业类型为“雇员”、“保险营销员”、“证券经纪人”，且任职受雇从业日期大于等于2020年7月时可填写入职年度就业情形。",
                        "EmploymentSaveValidator_1", "sit-itc-opplugin"));
                employIterator.remove();
                continue;
            }
            // 离职日期校验，离职日期不能早于任职受雇日期
            if (quitDate != null) {
                // With no employment date this comparison is skipped, so a quit date alone still
                // goes on to the effective-date check.
                if (empDate != null && quitDate.before(empDate)) {
                    addMessage(dataEntity, ResManager.loadKDString("离职日期不能早于任职受雇日期。", "EmploymentSaveValidator_2", "sit-itc-opplugin"));
                    employIterator.remove();
                    continue;
                }
                // 生效日期不能晚于离职日期
                if (employBsed != null && employBsed.after(quitDate)) {
                    addMessage(dataEntity, ResManager.loadKDString("生效日期不能晚于离职日期。", "EmploymentSaveValidator_3", "sit-itc-opplugin"));
                    // This is the last check in the loop body, so removal needs no continue.
                    employIterator.remove();
                }
            }
        }
    }

    private void validateAboutEmploy(List<ExtendedDataEntity> entityList) {
        // Only non-zero file boids are collected; rows without a tax file are left out of the
        // query.
        Set<Long> fileBoIds = getFileBoIds(entityList);
        if (CollectionUtils.isEmpty(fileBoIds)) {
            return;
        }
        // If no stored employment exists under any of these files, the map is empty and the loop
        // below is skipped.
        Map<Long, List<DynamicObject>> allEmployMap = getEmploymentMap(fileBoIds);
        if (CollectionUtils.isEmpty(allEmployMap)) {
            return;
        }
        for (ExtendedDataEntity dataEntity : entityList) {
            DynamicObject employObject = dataEntity.getDataEntity();
            long fileBoId = employObject.getLong("taxfile.boid");

            List<DynamicObject> allEmployObjs = allEmployMap.get(fileBoId);
            if (CollectionUtils.isEmpty(allEmployObjs)) {
                continue;
            }
        }
    }

    /**
     * Loads the stored employments whose datastatus is 0, 1 or 2 under the given file boids,
     * sorted by quitdate ascending. It groups them by file boid into LinkedLists that keep the
     * query order; files with no rows have no key.
     */
    private Map<Long, List<DynamicObject>> getEmploymentMap(Set<Long> taxFileIds) {
        HRBaseServiceHelper employHelper = new HRBaseServiceHelper("itc_employment");
        QFilter employFilter = new QFilter("taxfile.boid", "in", taxFileIds);
        employFilter.and("datastatus", "in", new String[]{"0" , "1", "2"});
        DynamicObject[] allEmployObjs = employHelper.load("taxfile,bsed,datastatus,quitdate",
                new QFilter[]{employFilter}, "quitdate asc");
        // 根据档案分组
        Map<Long, List<DynamicObject>> allEmployMap = Maps.newHashMapWithExpectedSize(taxFileIds.size());
        for (DynamicObject employObj : allEmployObjs) {
            long taxFileId = employObj.getLong("taxfile.boid");
            allEmployMap.computeIfAbsent(taxFileId, key -> new LinkedList<>()).add(employObj);
        }
        return allEmployMap;
    }

    private void validateAboutFile(List<ExtendedDataEntity> entityList) {
        // 校验任职受雇从业信息与档案生效记录之间的日期关系
        Set<Long> fileBoIds = getFileBoIds(entityList);
        // Starts as an empty map so that the get below returns null when there are no file boids,
        // instead of querying with an empty set.
        Map<Long, List<DynamicObject>> fileMap = Maps.newHashMap();
        if (!CollectionUtils.isEmpty(fileBoIds)) {
            fileMap = SitCommonServiceHelper.getTaxFileEffectRecords(fileBoIds);
        }

        Iterator<ExtendedDataEntity> employIterator = entityList.iterator();
        OperateOption operateOption = this.getOption();
        String src = operateOption.getVariableValue("src", "");
        String keyInfoStr = operateOption.getVariableValue("relateFileKeyInfo", "{}");
        // The option holds a JSON object keyed by file boid as a string, where each value is a map
        // that may hold a "bsed" entry; when the option is absent, the "{}" default gives an empty
        // map.
        Map<String, Object> relateFileKeyInfo = SerializationUtils.fromJsonString(keyInfoStr, Map.class);
        while (employIterator.hasNext()) {
            ExtendedDataEntity dataEntity = employIterator.next();
            DynamicObject employObject = dataEntity.getDataEntity();

            long fileBoId = employObject.getLong("taxfile.boid");
            Date quitDate = employObject.getDate("quitdate");
            long empTypeId = employObject.getLong("emptype.id");
            Date employBsed = employObject.getDate("bsed");
            // 默认取档案的生效日期
            Date fileFirstBsed = employObject.getDate("taxfile.bsed");

            // When the file has no effective records, the stop-tax checks are skipped and
            // fileFirstBsed stays at the row's own taxfile.bsed.
            List<DynamicObject> fileList = fileMap.get(fileBoId);
            if (!CollectionUtils.isEmpty(fileList)) {
                // 查找与任职生效期间重叠且算税状态为 0 的档案记录
                boolean firstBsedFlag = true;
                Date quitTaxBsed = null;
                boolean quitTaxFlag = false;
                for (DynamicObject fileObj : fileList) {
                    String taxStatus = fileObj.getString("taxstatus");
                    // 取第一条档案记录的生效日期作为最早生效日期
                    if (firstBsedFlag) {
                        // Only the first record in the returned list replaces fileFirstBsed, so
                        // the earliest-date check depends on the order in which
                        // getTaxFileEffectRecords returns its records.
                        fileFirstBsed = fileObj.getDate("bsed");
                        firstBsedFlag = false;
                    }
                    // 未填写生效截至日时取系统最大日期
                    Date maxDate = getMaxDate();
                    // The employment period runs from bsed to bsled, with bsled falling back to
                    // the system maximum date when unset.
                    Date bsled = (employObject.getDate("bsled") == null)
                            ? maxDate : employObject.getDate("bsled");
                    // The search stops at the first record that overlaps the employment period and
                    // has tax status "0"; its bsed becomes quitTaxBsed. Later matching records are
                    // ignored.
                    if (SitDateUtil.isDateRangeOverlap(employBsed, bsled, fileObj.getDate("bsed"),
                            fileObj.getDate("bsled")) && HRStringUtils.equals("0", taxStatus)) {
                        logger.info("EmploymentSaveValidator validateAboutFil fileid{}", fileObj.getLong("id"));
                        quitTaxBsed = fileObj.getDate("bsed");
                        quitTaxFlag = true;
                        break;
                    }
                }
                // 档案存在停止算税记录时，必须填写离职日期（1050 类型除外）
                if (quitDate == null && empTypeId != EmpTypeEnum.EMP_TYPE_1050.getId() && quitTaxFlag) {
                    // The stop-tax date is formatted with the itc_taxfile bsed field's display
                    // format before it is placed in the message.
                    String bsedStr = SITInteDateTimeUtil.formatDate("itc_taxfile", "bsed",
                            quitTaxBsed);
                    addMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("档案停止算税日期为{0}，请维护离职日期。", "EmploymentSaveValidator_5", "sit-itc-opplugin"), bsedStr));
                    logger.info("EmploymentSaveValidator_5");
                    employIterator.remove();
                    continue;
                }
                // 离职日期不能晚于基础信息维护的中的停止算税的生效日期
                if (quitDate != null && quitTaxFlag && quitTaxBsed != null && quitDate.after(quitTaxBsed)) {
                    // This branch handles a quit date that lies after the matched stop-tax start.
                    // For example, a quit date of 31 March against a stop-tax bsed of 1 March is
                    // rejected.
                    String bsedStr = SITInteDateTimeUtil.formatDate("itc_taxfile", "bsed",
                            quitTaxBsed);
                    addMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("离职日期不能晚于档案基础信息中停止算税的生效日期{0}。",
                            "EmploymentSaveValidator_7", "sit-itc-opplugin"), bsedStr));
                    employIterator.remove();
                    continue;
                }
            }

            // relateFileKeyInfo 中的生效日期更早时，以其作为档案最早生效日期
            Map<String, Object> relateInfo = (Map<String, Object>) relateFileKeyInfo.get(fileBoId + "");
            // No entry exists for this file boid when the option gives no key information for it.
            if (relateInfo != null) {
                // The stored value is converted to a Date; an earlier date found here lowers
                // fileFirstBsed, and a later one leaves it unchanged.
                Date bsed = (Date) ObjectConverter.convert(relateInfo.get("bsed"), Date.class, true);
                if (bsed != null && fileFirstBsed != null && bsed.before(fileFirstBsed)) {
                    fileFirstBsed = bsed;
                }
            }
            // Requests whose src option ends with "SYNAPI", in any letter case, skip this
            // earliest-effective-date check.
            if (fileFirstBsed != null && employBsed != null && employBsed.before(fileFirstBsed) && !StringUtils.endsWithIgnoreCase(src, "SYNAPI")) {
                String bsedStr = SITInteDateTimeUtil.formatDate("itc_taxfile", "bsed",
                        fileFirstBsed);
                addMessage(dataEntity, MessageFormat.format(ResManager.loadKDString("任职受雇从业信息的生效日期不能早于档案的最早生效日期{0}。",
                        "EmploymentSaveValidator_6", "sit-itc-opplugin"), bsedStr));
                employIterator.remove();

            }
        }
    }

    /**
     * A zero boid means the row has no tax file, so it is not added; the set also removes
     * duplicate boids from rows that share a file.
     */
    private Set<Long> getFileBoIds(List<ExtendedDataEntity> entityList) {
        Set<Long> fileBoIds = Sets.newHashSetWithExpectedSize(entityList.size());
        for (ExtendedDataEntity dataEntity : entityList) {
            DynamicObject employObj = dataEntity.getDataEntity();
            long fileBoId = employObj.getLong("taxfile.boid");
            if (fileBoId != 0L) {
                fileBoIds.add(fileBoId);
            }
        }
        return fileBoIds;
    }

    /**
     * Supplies the system maximum date used as the open end of an employment whose bsled is unset.
     */
    private Date getMaxDate() {
        return HRDateTimeUtils.getSysMaxDate();
    }

}
