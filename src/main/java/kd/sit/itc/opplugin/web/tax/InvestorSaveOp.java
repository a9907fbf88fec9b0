/*
 * Save operation for investor records. It loads the fields the tax-file info service maps for
 * itc_investor, registers InvestorSaveValidator, and initialises system properties on new records
 * before the transaction runs.
 */
package kd.sit.itc.opplugin.web.tax;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.sit.itc.opplugin.validator.taxfile.InvestorSaveValidator;
import kd.sit.sitbp.common.api.TaxFileInfoService;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.util.SitBaseUtil;

public final class InvestorSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeysAdd = e.getFieldKeys();
		// Every value in the property mapping is appended as a field key to load.
		TaxFileInfoService infoService = TaxFileInfoServiceFactory.byEntityNumber("itc_investor");
		fieldKeysAdd.addAll(infoService.propMappings().values());
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		// Sets the "entityNumber" option to itc_investor before the validator is added.
		getOption().setVariableValue("entityNumber", "itc_investor");
		args.addValidator(new InvestorSaveValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
		DynamicObject[] dataEntities = args.getDataEntities();
		for (DynamicObject dynamicObject : dataEntities) {
			// Existing records are left unchanged; new ones receive initial system properties.
			if (!dynamicObject.getDataEntityState().getFromDatabase()) {
				SitBaseUtil.initSystemProp(dynamicObject);
			}
		}
	}
}
