/*
 * Audit operation for tax contacts, whose only job is to register TaxContactAuditValidator.
 */
package kd.sit.itc.opplugin.web.tax;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.sit.itc.opplugin.validator.taxfile.TaxContactAuditValidator;

public final class TaxContactAuditOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new TaxContactAuditValidator());
	}
}
