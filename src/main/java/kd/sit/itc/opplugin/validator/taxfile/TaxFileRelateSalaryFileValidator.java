/*
 * Validates a batch of tax files before linking them to salary files, then makes the link through
 * the hsas IHSASService batchRelateSalaryTaxFile call and attaches its errors back to the
 * entities. Files with status "E" are rejected at once. An employee who appears on more than one
 * file in the batch is rejected on every one of those files. The remaining employee-to-file pairs,
 * plus each file's already linked date ranges read from itc_taxfile, form the request. A failure
 * of the whole call marks every remaining file, while per-item failures mark only the matching
 * employee's file.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.constants.TaxFileConstants;
import kd.sit.sitbp.common.util.SITMServiceUtils;

/**
 * 个税档案关联薪资档案校验器
 */
public class TaxFileRelateSalaryFileValidator extends AbstractValidator {

    protected static final Log LOGGER = LogFactory.getLog(TaxFileRelateSalaryFileValidator.class);


    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Maps each employee id to the first tax file id seen for that employee; after the
        // duplicate pass it holds exactly the pairs sent to the service.
        Map<Long, Long> employeeIdToFileId = Maps.newHashMapWithExpectedSize(dataEntities.length);
        // Maps tax file id to its entity so service results can be turned back into error targets;
        // only first-seen files are stored here.
        Map<Long, ExtendedDataEntity> fileIdToExtend = Maps.newHashMapWithExpectedSize(dataEntities.length);
        String msgAbandon = ResManager.loadKDString("个税档案为已废弃，无法关联薪资档案。", "TaxFileRelateSalaryFileValidator_0", "sit-itc-opplugin");
        String msgEmployeeRepeat = ResManager.loadKDString("同一管理属地下，个税人员{0}存在多个个税档案，无法批量关联薪资档案。", "TaxFileRelateSalaryFileValidator_1", "sit-itc-opplugin");
        // 存一下出错的员工id, 最后做校验
        Set<Long> failEmployeeIds = Sets.newHashSetWithExpectedSize(dataEntities.length);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject dataEntity = entity.getDataEntity();
            // 判断状态：已废弃，不更新
            if ("E".equals(dataEntity.getString("status"))) {
                this.addFatalErrorMessage(entity, msgAbandon);
                continue;
            }
            long employeeId = dataEntity.getLong("employee.id");
            long fileId = dataEntity.getLong("boid");
            // 判断重复性
            if (employeeIdToFileId.putIfAbsent(employeeId, fileId) != null) {
                this.addFatalErrorMessage(entity, MessageFormat.format(msgEmployeeRepeat, dataEntity.getString("employee.name")));
                failEmployeeIds.add(employeeId);
                continue;
            }
            fileIdToExtend.put(fileId, entity);
        }
        // Removing the employee drops its first file from the request and fails that file too, so
        // in the example file 11 also gets the message. Because failEmployeeIds is a Set, three
        // files for one employee still add only one extra message.
        if (!CollectionUtils.isEmpty(failEmployeeIds)) {
            for (Long employeeId : failEmployeeIds) {
                Long fileId = employeeIdToFileId.remove(employeeId);
                ExtendedDataEntity entity = fileIdToExtend.get(fileId);
                this.addFatalErrorMessage(entity, MessageFormat.format(msgEmployeeRepeat, entity.getDataEntity().getString("employee.name")));
            }
        }

        if (CollectionUtils.isEmpty(employeeIdToFileId)) {
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
        // 查询
        Map<String, Object> param = Maps.newHashMapWithExpectedSize(4);
        // The request carries the employee-to-file map itself, so its contents must be final
        // before the service call.
        param.put("data", employeeIdToFileId);
        param.put("region", TaxFileConstants.CHINA_COUNTRY_ID);
        Map<Long, Map<Date, Date>> dateMap = Maps.newHashMapWithExpectedSize(employeeIdToFileId.size());
        // dateMap goes into the request while still empty and is filled below before the call is
        // made.
        param.put("dateMap", dateMap);
        // Reads stored itc_taxfile rows only for the pending file ids, limited to taxstatus "1"
        // and datastatus outside "-1", "-2" and "-4".
        QFilter fileFilter = new QFilter("boid", "in", employeeIdToFileId.values());
        QFilter taxStatusFilter = new QFilter("taxstatus", "=", "1");
        QFilter dataStatusFilter = new QFilter("datastatus", "not in", new String[]{"-1", "-2", "-4"});
        DynamicObject[] objects = serviceHelper.queryOriginalArray("boid,bsed,bsled", new QFilter[]{fileFilter, taxStatusFilter, dataStatusFilter});
        if (!ArrayUtils.isEmpty(objects)) {
            // 取每个档案的fileId 和已关联区间
            for (DynamicObject object : objects) {
                // Each file id gets a map from bsed to bsled; two rows with the same bsed keep
                // only the last bsled read.
                Map<Date, Date> map = dateMap.computeIfAbsent(object.getLong("boid"), fileId -> Maps.newHashMapWithExpectedSize(2));
                map.put(object.getDate("bsed"), object.getDate("bsled"));
            }
        }
        Map<String, Object> res = (Map<String, Object>) SITMServiceUtils.invokeSWCService("hsas", "IHSASService", "batchRelateSalaryTaxFile", new Object[]{param});
        boolean success = (Boolean) res.get("success");
        // On overall failure the returned message is used as a MessageFormat pattern, with {0} the
        // employee name and {1} the file number, and is applied to every file still in the
        // request.
        if (!success) {
            String message = (String) res.get("message");
            for (Map.Entry<Long, Long> entry : employeeIdToFileId.entrySet()) {
                ExtendedDataEntity dataEntity = fileIdToExtend.get(entry.getValue());
                this.addFatalErrorMessage(dataEntity, MessageFormat.format(message, dataEntity.getDataEntity().getString("employee.name"), dataEntity.getDataEntity().getString("number")));
                failEmployeeIds.add(entry.getKey());
            }
        } else {
            // On overall success each list item may carry its own success flag; items with no flag
            // or with true are ignored.
            List<Map<String, Object>> data = (List<Map<String, Object>>) res.get("data");
            if (!CollectionUtils.isEmpty(data)) {
                for (Map<String, Object> datum : data) {
                    Boolean itemSuccess = (Boolean) datum.get("success");
                    if (itemSuccess != null && !itemSuccess) {
                        String itemMessage = (String) datum.get("message");
                        Long employeeId = (Long) datum.get("employee");
                        // The item's employee key is mapped back to its entity through both maps;
                        // an employee not in the request gives null and is only logged.
                        ExtendedDataEntity dataEntity = fileIdToExtend.get(employeeIdToFileId.get(employeeId));
                        if (null == dataEntity) {
                            LOGGER.info("TaxFileRelateSalaryFileValidator ---- dataEntity empty itemMessage:{}, employeeId:{}", itemMessage, employeeId);
                            continue;
                        }
                        if (null == dataEntity.getDataEntity()) {
                            LOGGER.info("TaxFileRelateSalaryFileValidator ---- dataEntity.getDataEntity() is empty itemMessage:{}, employeeId:{}", itemMessage, employeeId);
                            continue;
                        }
                        this.addFatalErrorMessage(dataEntity, MessageFormat.format(itemMessage, dataEntity.getDataEntity().getString("employee.name"), dataEntity.getDataEntity().getString("number")));
                        failEmployeeIds.add(employeeId);
                    }
                }
            }
        }

    }

}
