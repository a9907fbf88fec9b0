/*
 * Gives new tax-file rows their identity before the other save checks run. A row not loaded from
 * the database gets a new id when its id is 0; when its boid is 0 it becomes its own file, with
 * boid = id and iscurrentversion = true. Rows already stored are left unchanged.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.common.model.EffectLogger;
import kd.sit.sitbp.common.model.TaxFileOpContext;

/**
 * 个税档案,保存时填充id、boid
 */
public class TaxFileSaveFillIdValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(TaxFileSaveFillIdValidator.class);

    private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(), LOGGER);

    /**
     * Shared with the other validators of the operation; this one refuses no file.
     */
    private final TaxFileOpContext taxFileOpContext;

    public TaxFileSaveFillIdValidator(TaxFileOpContext taxFileOpContext) {
        this.taxFileOpContext = taxFileOpContext;
    }

    @Override
    public void validate() {
        effectLogger.start("TaxFileSaveFillIdValidator validate");
        dealData();
        effectLogger.end("TaxFileSaveFillIdValidator validate");
    }

    private void dealData() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject taxFile = dataEntity.getDataEntity();
            if (taxFile.getDataEntityState().getFromDatabase()) {
                continue;
            }
            if (taxFile.getLong("id") == 0L) {
                taxFile.set("id", ID.genLongId());
            }
            // 新档案：boid 即自身 id，且为当前版本
            if (taxFile.getLong("boid") == 0L) {
                taxFile.set("boid", taxFile.getLong("id"));
                taxFile.set("iscurrentversion", Boolean.TRUE);
            }
        }
    }
}
