/*
 * Save operation for bank card records. It loads the fields the tax-file info service maps for
 * itc_bankcard and registers BankCardSaveValidator. Before the transaction it initialises system
 * properties on records not yet in the database.
 */
package kd.sit.itc.opplugin.web.tax;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.sit.itc.opplugin.validator.taxfile.BankCardSaveValidator;
import kd.sit.sitbp.common.api.TaxFileInfoService;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.util.SitBaseUtil;

public final class BankCardSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeysAdd = e.getFieldKeys();
		// The mapped property names (the map's values) become extra fields to load.
		TaxFileInfoService infoService = TaxFileInfoServiceFactory.byEntityNumber("itc_bankcard");
		fieldKeysAdd.addAll(infoService.propMappings().values());
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		// The entity number is set as an option variable before the validator is added.
		getOption().setVariableValue("entityNumber", "itc_bankcard");
		args.addValidator(new BankCardSaveValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
		DynamicObject[] dataEntities = args.getDataEntities();
		for (DynamicObject dynamicObject : dataEntities) {
			// Records read from the database keep their existing system properties; only new ones
			// are initialised.
			if (!dynamicObject.getDataEntityState().getFromDatabase()) {
				SitBaseUtil.initSystemProp(dynamicObject);
			}
		}
	}
}
