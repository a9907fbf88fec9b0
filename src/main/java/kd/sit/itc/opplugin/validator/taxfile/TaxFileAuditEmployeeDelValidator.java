/*
 * Blocks the audit of tax files whose linked employee record has isdeleted set. Each such file is
 * marked failed in the shared TaxFileOpContext, and an error is added for it.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.sitbp.common.model.TaxFileOpContext;

public class TaxFileAuditEmployeeDelValidator extends AbstractValidator {

    /**
     * Marking a file failed here lets TaxFileAuditValidator, when given the same context, skip
     * that file.
     */
    private final TaxFileOpContext taxFileOpContext;

    public TaxFileAuditEmployeeDelValidator(TaxFileOpContext taxFileOpContext) {
        this.taxFileOpContext = taxFileOpContext;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyObj = dataEntity.getDataEntity();
            DynamicObject employee = dyObj.getDynamicObject("employee");
            // A file with no employee is not checked here.
            if (employee != null) {
                if (employee.getBoolean("isdeleted")) {
                    // The message is filled with the employee's name and empnumber.
                    String message = ResManager.loadKDString("{0}（{1}）的入职已被撤销，不允许审核档案。", "TaxFileAuditEmployeeDelValidator_01", "sit-itc-opplugin", employee.getString("name"), employee.getString("empnumber"));
                    taxFileOpContext.taxFileFail(dyObj.getLong("id"), message);
                    addErrorMessage(dataEntity, message);
                }
            }
        }
    }
}
