/*
 * Saves tax files for normal save, import and API sync. Operation option variables are copied into
 * a TaxFileOpContext that is handed to a chain of validators. Some validators are added only when
 * the action way is "2" (import). After the transaction, the saveafteraudit key only runs
 * downstream sub-info processing, and only when src ends with SYNAPI. Every other key remaps file
 * ids, regenerates version data for imported non-current A records, and then runs that processing.
 * An EffectLogger times these post-transaction steps.
 */
package kd.sit.itc.opplugin.web.tax;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileBillSplitValidator;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileImportEmployeeValidator;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileNumberValidator;
import kd.sit.itc.opplugin.validator.taxfile.TaxFilePermissionValidator;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileSaveEmployeeInfoValidator;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileSaveFillIdValidator;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileSaveInfoGatherValidator;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileSaveQuitTaxValidator;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileSaveValidator;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileSubInfoValidator;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.api.TaxFileInfoService;
import kd.sit.sitbp.common.model.EffectLogger;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.model.TaxFileOpContext;

import org.apache.commons.lang3.StringUtils;

/**
 * 报税信息保存插件
 *
 */
public final class TaxFileSaveOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(TaxFileSaveOp.class);

    /**
     * 效能日志
     */
    private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(), LOGGER);

    /**
     * 主表数据上下文
     */
    private final TaxFileOpContext taxFileOpContext = new TaxFileOpContext();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // 报税信息实体映射属性
        TaxFileInfoService infoService = TaxFileInfoServiceFactory.byEntityNumber("itc_taxfile");
        // Loads every property mapped for itc_taxfile, so the fields the mapping names are present
        // on the data entities.
        fieldKeys.addAll(infoService.propMappings().values());
        // Creator and createtime are loaded because saveNewVersionFile overwrites them on imported
        // records.
        fieldKeys.add("creator");
        fieldKeys.add("createtime");
        // 记录外部信息参数
        String outerInfoStr = getOption().getVariableValue("outerInfo", "");
        if (StringUtils.isNotEmpty(outerInfoStr)) {
            // Storing outerInfo here keeps it in the context even when onAddValidators returns
            // early in the permission scene.
            this.taxFileOpContext.putOptionPara("outerInfo", outerInfoStr);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        OperateOption option = getOption();
        String action = option.getVariableValue("action", "");
        String scene = option.getVariableValue("scene", "");
        // 权限场景下的此类操作不添加校验器
        if (StringUtils.equals(action, "1")
            && StringUtils.equals(scene, "PERMISSION")) {
            return;
        }
        // 主表数据上下文-初始化操作参数
        String outerInfoStr = option.getVariableValue("outerInfo", "");
        this.taxFileOpContext.putOptionPara("sourceFrom", "save");
        this.taxFileOpContext.putOptionPara("src", option.getVariableValue("src", ""));
        String status = option.getVariableValue("status", "");
        this.taxFileOpContext.putOptionPara("status", status);
        // Defaults to "0" when the option is absent; TaxFileImportOp sets "2".
        String actionWay = option.getVariableValue("ITCFILE_ACTIONWAY", "0");
        this.taxFileOpContext.putOptionPara("actionWay", actionWay);
        if (StringUtils.isNotEmpty(outerInfoStr)) {
            this.taxFileOpContext.putOptionPara("outerInfo", outerInfoStr);
        }

        // The permission validator applies only to action ways "2" and "1", and never in the
        // COORDINATE scene. A plain save with the default "0" has no permission check.
        if ((StringUtils.equals(actionWay, "2")
            || StringUtils.equals(actionWay, "1"))
            && !StringUtils.equals(scene, "COORDINATE")) {
            // 权限校验
            args.addValidator(new TaxFilePermissionValidator());
        }

        // From here the validators are registered in a fixed sequence and all share
        // taxFileOpContext, except TaxFileNumberValidator. New validators should be placed with
        // that sequence in mind.
        args.addValidator(new TaxFileSaveFillIdValidator(this.taxFileOpContext));
        if (StringUtils.equals(actionWay, "2")) {
            // 导入时的人员校验
            args.addValidator(new TaxFileImportEmployeeValidator(this.taxFileOpContext));
        }
        // 人员信息校验
        args.addValidator(new TaxFileSaveEmployeeInfoValidator(this.taxFileOpContext));
        if (StringUtils.equals(actionWay, "2")) {
            // 拆分校验
            args.addValidator(new TaxFileBillSplitValidator(this.taxFileOpContext));
        }
        // 离职报税校验
        args.addValidator(new TaxFileSaveQuitTaxValidator(this.taxFileOpContext));
        // 基础信息收集
        args.addValidator(new TaxFileSaveInfoGatherValidator(this.taxFileOpContext));
        // 基础信息校验器
        args.addValidator(new TaxFileSaveValidator(this.taxFileOpContext));
        // 子信息校验
        args.addValidator(new TaxFileSubInfoValidator(this.taxFileOpContext));
        // 编号校验
        args.addValidator(new TaxFileNumberValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        String operationKey = args.getOperationKey();
        DynamicObject[] dataEntities = args.getDataEntities();
        LOGGER.info("by jdoe endOperationTransaction file.id = {}", dataEntities[0].get("id"));
        this.effectLogger.start("TaxFileSaveOp endOperationTransaction");
        // For saveafteraudit, neither id remapping nor version regeneration runs.
        if ("saveafteraudit".equals(operationKey)) {
            String src = getOption().getVariableValue("src", "");
            // The match ignores case and checks only the suffix, so "synapi" or any value ending
            // in SYNAPI qualifies. Other sources do nothing on this key.
            if (StringUtils.endsWithIgnoreCase(src, "SYNAPI")) {
                this.effectLogger.start("TaxFileSaveOp endOperationTransaction invokeSubInfoOp");
                TaxFileInfoServiceFactory.invokeSubInfoOp(dataEntities, this.taxFileOpContext);
                this.effectLogger.end("TaxFileSaveOp endOperationTransaction invokeSubInfoOp");
            }
        } else {
            // Runs before saveNewVersionFile and invokeSubInfoOp, so both see the remapped ids.
            this.taxFileOpContext.reMappingFileId();
            // 新版本数据保存
            saveNewVersionFile(dataEntities);
            // 下游引擎的数据维护处理
            this.effectLogger.start("TaxFileSaveOp endOperationTransaction invokeSubInfoOp");
            TaxFileInfoServiceFactory.invokeSubInfoOp(dataEntities, this.taxFileOpContext);
            this.effectLogger.end("TaxFileSaveOp endOperationTransaction invokeSubInfoOp");
        }
        this.effectLogger.end("TaxFileSaveOp endOperationTransaction");
    }

    /**
     * 导入时为非当前版本的A状态数据重新生成版本数据
     *
     * @param dataEntities 数据包数据 Array
     */
    private void saveNewVersionFile(DynamicObject[] dataEntities) {
        // Reads the same option as actionWay, but with an empty default. Only "2" triggers
        // regeneration either way.
        String action = getOption().getVariableValue("ITCFILE_ACTIONWAY", "");

        // 当前用户与时间
        DynamicObject currUser = new HRBaseServiceHelper("bos_user").generateEmptyDynamicObject();
        currUser.set("id", RequestContext.get()
            .getCurrUserId());
        Date currDate = new Date();

        if (StringUtils.equals(action, "2")) {
            List<DynamicObject> newVersions = Lists.newArrayListWithCapacity(dataEntities.length);
            for (DynamicObject value : dataEntities) {
                // Example: an imported record with iscurrentversion false and status A gets new
                // creator and modifier values and is rebuilt. A current-version record, or one
                // with status B, is left unchanged.
                if (!value.getBoolean("iscurrentversion")
                    && StringUtils.equals(value.getString("status"), "A")) {
                    value.set("creator", currUser);
                    value.set("createtime", currDate);
                    value.set("modifier", currUser);
                    value.set("modifytime", currDate);

                    newVersions.add(value);
                }
            }

            if (CollectionUtils.isEmpty(newVersions)) {
                return;
            }
            // 获取实体编码
            String entityCode = newVersions.get(0).getDataEntityType().getName();
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityCode);
            List<Long> ids = newVersions.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
            // 删除旧数据后重新生成版本数据
            serviceHelper.delete(ids.toArray(new Object[ids.size()]));
            BaseDataHisHelper.createDataVersions(newVersions, null);
        }
    }
}
