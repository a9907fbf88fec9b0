/*
 * Checks the numbers of tax-file rows that start a new file and, in one import mode, first fills
 * them from the itc_taxfile coding rule. dealData skips rows that earlier validators already
 * failed and keeps new rows that are current versions or have no boid. It may inject numbers, then
 * rejects rows with no number and rows whose number already exists among stored tax files. The
 * coding-rule service decides which of two messages a clash gets: a number the rule accepts points
 * the user at the rule's gap table, and any other number is reported as existing.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.model.EffectLogger;

import org.apache.commons.lang3.StringUtils;

/**
 * @描述 个税档案编号校验:新增或第一条数据的编号需是否和其他已存在的编号相同
 */
public class TaxFileNumberValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(TaxFileNumberValidator.class);

    /**
     * 日志记录
     */
    private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(), LOGGER);

    /**
     * Loaded once per validator instance and used when a row has no number and no coding rule
     * exists.
     */
    private final String msg = ResManager.loadKDString("个税档案无可用的编码规则。", "TaxFileNumberValidator_0","sit-itc-opplugin");

    @Override
    public void validate() {
        this.effectLogger.start("TaxFileNumberValidator validate");
        this.dealData();
        this.effectLogger.end("TaxFileNumberValidator validate");
    }

    private void dealData() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String actionWay = this.getOption().getVariableValue("ITCFILE_ACTIONWAY", "");
        final String action = this.getOption().getVariableValue("action","");
        // When the action option is "2", no number checks run at all.
        if (StringUtils.equals(action,"2")) {
            return;
        }
        List<ExtendedDataEntity> addNewDataEntitys = Lists.newArrayListWithCapacity(dataEntities.length);
        // The indexes come from the shared validation results, so rows rejected by validators that
        // ran before this one are neither numbered nor checked.
        HashSet<Integer> errorDataIndexs = this.getErrorDataIndexs();
        for (int i = 0; i < dataEntities.length; i++) {
            if (!errorDataIndexs.contains(i)) {
                ExtendedDataEntity dataEntity = dataEntities[i];
                DynamicObject taxFile = dataEntity.getDataEntity();
                //是新建单据，且为当前版本或没有boid时，需要校验number
                if (!taxFile.getDataEntityState().getFromDatabase() &&
                        (taxFile.getBoolean("iscurrentversion") || taxFile.getLong("boid") == 0L)) {
                    addNewDataEntitys.add(dataEntity);
                }
            }
        }
        if (CollectionUtils.isEmpty(addNewDataEntitys)) {
            return;
        }
        final ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
        // One coding rule is fetched for the whole batch, using the first new row as context, and
        // reused for every row.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("itc_taxfile", addNewDataEntitys.get(0).getDataEntity(), null);
        // Numbers are injected only when ITCFILE_ACTIONWAY is "2". In other modes a missing number
        // is reported below rather than generated.
        if (StringUtils.equals(actionWay, "2")) {
            injectNumber(addNewDataEntitys, codeRuleService, codeRule);
        }

        Map<String, ExtendedDataEntity> newNumberEntityMap = Maps.newHashMapWithExpectedSize(addNewDataEntitys.size());
        for (ExtendedDataEntity dataEntity : addNewDataEntitys) {
            DynamicObject taxFile = dataEntity.getDataEntity();
            String fileNum = taxFile.getString("number");
            if (StringUtils.isEmpty(fileNum)) {
                if(codeRule == null){
                    this.addErrorMessage(dataEntity,msg);
                }else {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("档案编号不能为空", "", ""));
                }
            } else {
                // Keyed by number, so if two new rows carry the same number, the later one
                // replaces the earlier and only it can receive the duplicate message below.
                newNumberEntityMap.put(fileNum, dataEntity);
            }
        }
        if (CollectionUtils.isEmpty(newNumberEntityMap)) {
            return;
        }
        DynamicObject[] query = queryExistNumbers(newNumberEntityMap.keySet());
        if (query == null || query.length == 0) {
            return;
        }
        // existNumbers holds only numbers that came back from the query, so each lookup into
        // newNumberEntityMap finds the row that submitted that number.
        Set<String> existNumbers = Arrays.stream(query).map(obj -> obj.getString("number")).collect(Collectors.toSet());
        for (String existNumber : existNumbers) {
            ExtendedDataEntity dataEntity = newNumberEntityMap.get(existNumber);
            if (codeRule != null && codeRuleService.checkNumber(dataEntity.getDataEntity(), existNumber, codeRule)) {
                this.addErrorMessage(dataEntity, String.format(Locale.ROOT,
                        ResManager.loadKDString("编码规则生成的编码“%s”已被占用，请检查编码规则断号表并重试。","TaxFileNumberValidator_1", "sit-itc-opplugin"), existNumber));
            } else {
                this.addErrorMessage(dataEntity, String.format(Locale.ROOT,
                        ResManager.loadKDString("编码“%s”已存在。","TaxFileNumberValidator_2", "sit-itc-opplugin"), existNumber));
            }
        }
    }

    /**
     * Does nothing without a coding rule. A row is renumbered when its number is empty or when
     * checkNumber returns true for its current number under this rule. All such rows are sent to
     * injectNumbers in one batch, and the other rows keep their numbers.
     */
    private void injectNumber(List<ExtendedDataEntity> addNewDataEntitys, ICodeRuleService codeRuleService, CodeRuleInfo codeRule) {
        if (codeRule == null) {
            return;
        }
        List<DynamicObject> needNumberFiles = Lists.newArrayListWithCapacity(addNewDataEntitys.size());
        for (ExtendedDataEntity dataEntity : addNewDataEntitys) {
            DynamicObject taxFile = dataEntity.getDataEntity();
            String fileNum = taxFile.getString("number");
            if (StringUtils.isEmpty(fileNum) || codeRuleService.checkNumber(taxFile, fileNum, codeRule)) {
                needNumberFiles.add(taxFile);
            }
        }
        if (!CollectionUtils.isEmpty(needNumberFiles)) {
            // 如果没进错误单据，保存前生成编码
            CodeRuleServiceHelper.injectNumbers("itc_taxfile", needNumberFiles);
        }
    }

    /**
     * Falls back to an empty set when the context has no results or no error indexes, so the
     * caller never has to test for null.
     */
    private HashSet<Integer> getErrorDataIndexs() {
        HashSet<Integer> errorDataIndexs = null;
        ValidateResultCollection validateResults = this.getValidateContext().getValidateResults();
        if (validateResults != null) {
            errorDataIndexs = validateResults.getErrorDataIndexs();
        }
        if (errorDataIndexs == null) {
            errorDataIndexs = Sets.newHashSetWithExpectedSize(0);
        }
        return errorDataIndexs;
    }

    /**
     * Fetches only the number field of itc_taxfile records whose number is in the given set,
     * narrowed by the filter BaseDataHisHelper.getHisCurrFilter() returns.
     */
    private DynamicObject[] queryExistNumbers(Set<String> newNumbers) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
        QFilter filter = new QFilter("number", "in", newNumbers);
        filter.and(BaseDataHisHelper.getHisCurrFilter());
        return serviceHelper.query("number", new QFilter[]{filter});
    }
}
