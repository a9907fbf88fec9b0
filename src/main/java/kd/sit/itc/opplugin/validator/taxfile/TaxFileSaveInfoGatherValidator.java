/*
 * On save and saveafteraudit, unless the action option is "2", collects extra information for tax
 * files through TaxFileServiceHelper.gatherExtraInfo using the shared TaxFileOpContext, then
 * checks the gathered results. Files with status "E" are left out of both the gathering and the
 * later checks. A failed batch marks every file. Otherwise, per-item failures and two field checks
 * add errors: a missing primary job on new files and a missing tax certificate type.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.sitbp.common.model.EffectLogger;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.ResultItem;

import org.apache.commons.lang3.StringUtils;

/**
 * 个税档案,保存信息收集校验器
 */
public class TaxFileSaveInfoGatherValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(TaxFileSaveInfoGatherValidator.class);

    private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(), LOGGER);
    private final TaxFileOpContext taxFileOpContext;

    public TaxFileSaveInfoGatherValidator(TaxFileOpContext taxFileOpContext) {
        this.taxFileOpContext = taxFileOpContext;
    }

    public void validate() {
        effectLogger.start("TaxFileSaveInfoGatherValidator validate");
        dealData();
        effectLogger.end("TaxFileSaveInfoGatherValidator validate");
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
        // Links each gathered file back to its entity so errors can be attached to it.
        Map<DynamicObject, ExtendedDataEntity> map = Maps.newHashMapWithExpectedSize(dataEntities.length);
        List<DynamicObject> successFiles = Lists.newArrayListWithCapacity(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            // 个税档案为E时，key不存在
            if (!StringUtils.equals(entity.getString("status"), "E")) {
                map.put(entity, dataEntity);
                successFiles.add(entity);
            }
        }
        // When every file has status "E" there is nothing to gather.
        if (successFiles.isEmpty()) {
            return;
        }
        BatchResult<DynamicObject> batchResult = TaxFileServiceHelper.gatherExtraInfo(successFiles, taxFileOpContext);
        // An overall failure puts the batch message on every entity, including the status "E" ones
        // that were never gathered.
        if (!batchResult.isSuccess()) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                this.addFatalErrorMessage(dataEntity, batchResult.getMessage());
            }
            return;
        }

        List<ResultItem<DynamicObject>> failResult = batchResult.getFailResultOriginal();
        if (!CollectionUtils.isEmpty(failResult)) {
            for (ResultItem<DynamicObject> item : failResult) {
                this.addFatalErrorMessage(map.get(item.getData()), item.getMessage());
            }
        }
        // 个税证件类型不存在提示
        String msg = ResManager.loadKDString("对应的个税证件类型不存在。", "TaxFileSaveInfoGatherValidator_0", "sit-itc-opplugin");
        // 人员主数据没有主任职提示
        String empErrMessage = ResManager.loadKDString("人员无主任职，请检查人员信息。", "TaxFileImportEmployeeValidator_4", "sit-itc-opplugin");
        // These checks still run for files that failed an item above, so one file can get several
        // messages.
        for (DynamicObject successFile : successFiles) {
            ExtendedDataEntity dataEntity = map.get(successFile);
            if (null == dataEntity) {
                continue;
            }
            // The primary-job check applies only to files not loaded from the database, that is,
            // new ones; existing files without empposorgrel pass.
            if (!successFile.getDataEntityState().getFromDatabase() && null == successFile.get("empposorgrel")) {
                this.addFatalErrorMessage(dataEntity, empErrMessage);
            }
            // Every gathered file, new or existing, needs taxcrdltype.
            if (null == successFile.get("taxcrdltype")) {
                this.addFatalErrorMessage(map.get(successFile), msg);
            }
        }
    }
}
