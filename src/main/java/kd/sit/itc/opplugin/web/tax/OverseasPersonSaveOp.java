/*
 * Save operation for overseas person records. It loads the fields mapped for itc_overseasperson,
 * registers OverseasPersonSaveValidator, and initialises system properties on records not read
 * from the database before the transaction.
 */
package kd.sit.itc.opplugin.web.tax;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.sit.itc.opplugin.validator.taxfile.OverseasPersonSaveValidator;
import kd.sit.sitbp.common.api.TaxFileInfoService;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.util.SitBaseUtil;

public final class OverseasPersonSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeysAdd = e.getFieldKeys();
		// The mapping for itc_overseasperson supplies the extra field keys, taken from the map's
		// values.
		TaxFileInfoService infoService = TaxFileInfoServiceFactory.byEntityNumber("itc_overseasperson");
		fieldKeysAdd.addAll(infoService.propMappings().values());
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		// Stores the entity number as an operation option before the validator is registered.
		getOption().setVariableValue("entityNumber", "itc_overseasperson");
		args.addValidator(new OverseasPersonSaveValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
		DynamicObject[] dataEntities = args.getDataEntities();
		for (DynamicObject dynamicObject : dataEntities) {
			// The database check leaves records that were loaded from storage unchanged.
			if (!dynamicObject.getDataEntityState().getFromDatabase()) {
				SitBaseUtil.initSystemProp(dynamicObject);
			}
		}
	}
}
