/*
 * Save operation for special info records. It loads the itc_specialinfo mapped fields, registers
 * SpecialInfoSaveValidator, and sets system properties on new records before the transaction
 * begins.
 */
package kd.sit.itc.opplugin.web.tax;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.sit.itc.opplugin.validator.taxfile.SpecialInfoSaveValidator;
import kd.sit.sitbp.common.api.TaxFileInfoService;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.util.SitBaseUtil;

public final class SpecialInfoSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeysAdd = e.getFieldKeys();
		// Field keys come from the values of the info service's property mapping for this entity.
		TaxFileInfoService infoService = TaxFileInfoServiceFactory.byEntityNumber("itc_specialinfo");
		fieldKeysAdd.addAll(infoService.propMappings().values());
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		// The "entityNumber" option is set to itc_specialinfo before the validator is added.
		getOption().setVariableValue("entityNumber", "itc_specialinfo");
		args.addValidator(new SpecialInfoSaveValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
		DynamicObject[] dataEntities = args.getDataEntities();
		for (DynamicObject dynamicObject : dataEntities) {
			// System properties are initialised only for records that have never been stored.
			if (!dynamicObject.getDataEntityState().getFromDatabase()) {
				SitBaseUtil.initSystemProp(dynamicObject);
			}
		}
	}
}
