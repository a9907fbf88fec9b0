/*
 * Validates tax tasks before they are saved: the task type (taxtasktype) is required, the tax
 * category entry (taxtaskcatgentry) needs at least one row, and no tax category may appear in it
 * twice.
 */
package kd.sit.itc.opplugin.validator.taxtask;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 个税任务保存校验器
 */
public class TaxTaskSaveValidator extends AbstractValidator {

    /**
     * Type and entry checks give one message each, but the duplicate check gives one per repeat,
     * so a category listed three times yields two messages.
     */
    @Override
    public void validate() {
        // Both fixed messages are loaded once and shared by every task in the batch.
        String typeMsg = ResManager.loadKDString("请填写个税任务类型。", "TaxTaskSaveValidator_0",
                "sit-itc-opplugin");
        String entryMsg = ResManager.loadKDString("请至少添加一行个税类别。", "TaxTaskSaveValidator_1",
                "sit-itc-opplugin");
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject taxTask = dataEntity.getDataEntity();
            if (taxTask.get("taxtasktype") == null) {
                addErrorMessage(dataEntity, typeMsg);
            }
            DynamicObjectCollection entries = taxTask.getDynamicObjectCollection("taxtaskcatgentry");
            if (entries.isEmpty()) {
                addErrorMessage(dataEntity, entryMsg);
                // With no rows there is nothing to compare, so the duplicate check is skipped.
                continue;
            }
            // 个税类别不能重复
            Set<Long> categoryIds = new HashSet<>(entries.size());
            for (DynamicObject entry : entries) {
                long categoryId = entry.getLong("taxcategory.id");
                // Id 0 is a row with no category and is never counted; add returns false on a
                // repeat, so ids 5, 5, 0, 0 give exactly one message.
                if (categoryId != 0L && !categoryIds.add(categoryId)) {
                    // Names the repeated category as the later row shows it.
                    addErrorMessage(dataEntity, ResManager.loadKDString("个税类别“{0}”重复。",
                            "TaxTaskSaveValidator_2", "sit-itc-opplugin", entry.getString("taxcategory.name")));
                }
            }
        }
    }
}
