/*
 * Checks that the user may work on each imported tax-file row and that stored files are in an
 * editable status. Rows loaded from the database, and non-current versions with a boid, are
 * checked on status first, while new rows instead receive a default tax region. If no status
 * message arises, validatePerm compares the row's employee group against id sets from
 * TaxFileImportInfo, and for non-super users also its business unit and tax unit. All messages
 * found for a row are joined into one error.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import java.text.MessageFormat;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.itc.business.taxfile.TaxFileImportInfo;
import kd.sit.sitbp.common.model.EffectLogger;

import org.apache.commons.lang3.StringUtils;

public class TaxFilePermissionValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(TaxFilePermissionValidator.class);

    /**
     * 日志记录
     */
    private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(), LOGGER);

    /**
     * Supplies the permitted id sets, the super-user flag and the default country object, shared
     * by every row this validator checks.
     */
    private final TaxFileImportInfo importInfo = new TaxFileImportInfo();

    @Override
    public void validate(){
        this.effectLogger.start("TaxFilePermissionValidator validate");
        dealData();
        this.effectLogger.end("TaxFilePermissionValidator validate");
    }

    private void dealData() {
        final String action = this.getOption().getVariableValue("action","");
        // Action "2" skips both the status and the permission checks.
        if (StringUtils.equals(action,"2")) {
            return;
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities.length == 0){
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject taxFile = dataEntity.getDataEntity();
            String msg = "";
            // A status message short-circuits the permission check, so a row reports either its
            // status problem or its permission problems, never both.
            if(taxFile.getDataEntityState().getFromDatabase() ||
                    (!taxFile.getBoolean("iscurrentversion") && taxFile.getLong("boid") != 0L)){
                msg = validateFileStatue(taxFile);
            }else{
                taxFileNewDefaultSet(taxFile);
            }
            if (StringUtils.isEmpty(msg)) {
                msg = validatePerm(taxFile);
            }
            if (!StringUtils.isEmpty(msg)) {
                this.addErrorMessage(dataEntity,msg);
            }
        }
    }

    private void taxFileNewDefaultSet(DynamicObject taxFile) {
        if (StringUtils.isEmpty(taxFile.getString("taxregion"))){
            taxFile.set("taxregion",importInfo.getCountryDyn());
        }
    }

    /**
     * 个税档案分组/业务单元/纳税单位权限配置
     */
    private String validatePerm(DynamicObject taxFile) {
        String fieldCode = "empgroup.id";
        String tipFieldCode = "empgroup.number";
        String fieldName = ResManager.loadKDString("个税档案分组","TaxFileImportValidator_3", "sit-itc-opplugin");
        // The group check runs for every user, super users included. Its message and those for
        // business unit and tax unit are concatenated without a separator, so one row can carry up
        // to three texts in a single error.
        String msg = hasPermission(fieldCode, fieldName, tipFieldCode, importInfo.getEmpGroupIds(), taxFile);
        if (!importInfo.isSuperUser()) {
            fieldCode = "org.id";
            tipFieldCode = "org.number";
            fieldName = ResManager.loadKDString("业务单元","TaxFileImportValidator_6", "sit-itc-opplugin");
            msg = msg + hasPermission(fieldCode, fieldName, tipFieldCode, importInfo.getOrgIds(), taxFile);
            Set<Long> taxUnitIds = importInfo.getTaxUnitIds();
            fieldCode = "taxunit.id";
            tipFieldCode = "taxunit.number";
            fieldName = ResManager.loadKDString("纳税单位","TaxFileImportValidator_7", "sit-itc-opplugin");
            msg = msg + hasPermission(fieldCode, fieldName, tipFieldCode, taxUnitIds, taxFile);
        }
        return msg;
    }

    private String hasPermission(String fieldCode, String fieldName, String tipFieldCode, Set<Long> permissionIds, DynamicObject taxFile) {
        String msg = "";
        // A null set means the field is not restricted, and an id of 0 means the field is empty on
        // the row, which also passes. Example: with permitted org ids {5, 8}, a row with org id 8
        // passes, while id 3 fails and yields the formatted message naming the field and the row's
        // number for it.
        if (permissionIds == null){
            return msg;
        }
        long permId = taxFile.getLong(fieldCode);
        boolean isHasePerm = permId == 0L || permissionIds.contains(permId);
        if (!isHasePerm) {
            // For the group field, an id outside the non-empty set from getAppEmpGroupIds gets a
            // message asking for a group of the tax business type, instead of the generic
            // no-permission text.
            if (StringUtils.equals(fieldCode, "empgroup.id") && !CollectionUtils.isEmpty(importInfo.getAppEmpGroupIds()) && !importInfo.getAppEmpGroupIds().contains(permId)) {
                msg = ResManager.loadKDString("请填写所属业务类型为“个税管理”的个税档案分组。","TaxFileImportValidator_8", "sit-itc-opplugin");
            } else {
                msg = MessageFormat.format(ResManager.loadKDString("您没有该{0}“{1}”的操作权限，请联系管理员。", "TaxFileImportValidator_9", "sit-itc-opplugin"), fieldName, taxFile.getString(tipFieldCode));
            }
        }
        return msg;
    }

    private String validateFileStatue(DynamicObject taxFile) {
        String msg = "";
        // Only status "E" is rejected; any other status, including an empty one, passes.
        if (StringUtils.equals(taxFile.getString("status"),"E")){
            msg = ResManager.loadKDString("已废弃状态下的单据不允许修改","TaxFileImportValidator_11", "sit-itc-opplugin");
        }
        return msg;
    }
}
