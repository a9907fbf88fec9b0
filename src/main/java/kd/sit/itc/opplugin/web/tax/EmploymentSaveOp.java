/*
 * Save operation for employment records. It loads the itc_employment mapped fields, registers
 * EmploymentSaveValidator, and fills system properties on new records just before the transaction.
 */
package kd.sit.itc.opplugin.web.tax;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.sit.itc.opplugin.validator.taxfile.EmploymentSaveValidator;
import kd.sit.sitbp.common.api.TaxFileInfoService;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.util.SitBaseUtil;

public final class EmploymentSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeysAdd = e.getFieldKeys();
		// The service's property mapping for this entity decides which extra fields get loaded.
		TaxFileInfoService infoService = TaxFileInfoServiceFactory.byEntityNumber("itc_employment");
		fieldKeysAdd.addAll(infoService.propMappings().values());
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		// Publishes the entity number as an operation option before adding the validator.
		getOption().setVariableValue("entityNumber", "itc_employment");
		args.addValidator(new EmploymentSaveValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
		DynamicObject[] dataEntities = args.getDataEntities();
		for (DynamicObject dynamicObject : dataEntities) {
			// Only records that did not come from the database get system properties initialised.
			if (!dynamicObject.getDataEntityState().getFromDatabase()) {
				SitBaseUtil.initSystemProp(dynamicObject);
			}
		}
	}
}
