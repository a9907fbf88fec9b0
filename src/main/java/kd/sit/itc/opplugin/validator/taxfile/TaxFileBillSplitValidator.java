/*
 * Import only: imported tax-file rows that share a number are versions of one file. Rows with an
 * empty number are left alone. Within each number the rows are ordered by bsed; the latest is the
 * current version, and each earlier one is not current, takes the latest's boid and ends (bsled)
 * the day before the next one's bsed. Rows already refused by an earlier validator are left out,
 * as TaxFileNumberValidator does. Of two rows of one number with the same bsed, the later row
 * in the batch is refused, both as an error and in the shared TaxFileOpContext.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.common.model.EffectLogger;
import kd.sit.sitbp.common.model.TaxFileOpContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 个税档案导入,按档案编号拆分版本
 */
public class TaxFileBillSplitValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(TaxFileBillSplitValidator.class);

    private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(), LOGGER);

    private final TaxFileOpContext taxFileOpContext;

    public TaxFileBillSplitValidator(TaxFileOpContext taxFileOpContext) {
        this.taxFileOpContext = taxFileOpContext;
    }

    @Override
    public void validate() {
        effectLogger.start("TaxFileBillSplitValidator validate");
        dealData();
        effectLogger.end("TaxFileBillSplitValidator validate");
    }

    private void dealData() {
        // <number, rows in batch order>
        Map<String, List<ExtendedDataEntity>> numberMap = new LinkedHashMap<>();
        HashSet<Integer> errorDataIndexs = getValidateContext().getValidateResults().getErrorDataIndexs();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            String number = dataEntity.getDataEntity().getString("number");
            if (StringUtils.isEmpty(number) || errorDataIndexs.contains(dataEntity.getDataEntityIndex())) {
                continue;
            }
            numberMap.computeIfAbsent(number, k -> new ArrayList<>()).add(dataEntity);
        }
        for (Map.Entry<String, List<ExtendedDataEntity>> entry : numberMap.entrySet()) {
            splitVersions(entry.getKey(), entry.getValue());
        }
    }

    private void splitVersions(String number, List<ExtendedDataEntity> rows) {
        String repeatMsg = ResManager.loadKDString("档案编号“{0}”存在生效日期相同的多条数据。",
                "TaxFileBillSplitValidator_0", "sit-itc-opplugin", number);
        // 同一生效日期只保留批次中的第一行，之后的行报错
        List<ExtendedDataEntity> versions = new ArrayList<>(rows.size());
        for (ExtendedDataEntity row : rows) {
            Date bsed = row.getDataEntity().getDate("bsed");
            boolean repeated = versions.stream()
                    .anyMatch(version -> Objects.equals(version.getDataEntity().getDate("bsed"), bsed));
            if (repeated) {
                addFatalErrorMessage(row, repeatMsg);
                taxFileOpContext.taxFileFail(row.getDataEntity().getLong("id"), repeatMsg);
                continue;
            }
            versions.add(row);
        }
        versions.sort(Comparator.comparing(row -> row.getDataEntity().getDate("bsed"),
                Comparator.nullsFirst(Comparator.naturalOrder())));
        // 生效日期最晚的为当前版本，之前的版本取其 boid，失效日期为下一版本生效日期的前一天
        DynamicObject latest = versions.get(versions.size() - 1).getDataEntity();
        latest.set("iscurrentversion", Boolean.TRUE);
        long boid = latest.getLong("boid");
        for (int i = 0; i < versions.size() - 1; i++) {
            DynamicObject version = versions.get(i).getDataEntity();
            Date nextBsed = versions.get(i + 1).getDataEntity().getDate("bsed");
            version.set("iscurrentversion", Boolean.FALSE);
            version.set("boid", boid);
            version.set("bsled", DateUtils.addDays(nextBsed, -1));
        }
    }
}
