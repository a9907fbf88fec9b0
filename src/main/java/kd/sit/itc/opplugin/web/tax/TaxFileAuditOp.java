/*
 * Audit operation for tax files. It loads the mapped tax-file fields plus bsled, status and
 * declarestatus, then runs three validators that share one TaxFileOpContext. At the end of the
 * transaction it passes the audited files and that same context to the sub-info operations, and
 * logs how long they took.
 */
package kd.sit.itc.opplugin.web.tax;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileAuditEmployeeDelValidator;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileAuditValidator;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileSubInfoValidator;
import kd.sit.sitbp.common.api.TaxFileInfoService;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.model.TaxFileOpContext;

public final class TaxFileAuditOp extends AbstractOperationServicePlugIn {

	protected static final Log LOGGER = LogFactory.getLog(TaxFileAuditOp.class);

	/**
	 * One context per operation instance carries validator outcomes through to the sub-info step
	 * at the end.
	 */
	private final TaxFileOpContext taxFileOpContext = new TaxFileOpContext();

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeysAdd = e.getFieldKeys();
		TaxFileInfoService infoService = TaxFileInfoServiceFactory.byEntityNumber("itc_taxfile");
		fieldKeysAdd.addAll(infoService.propMappings().values());
		fieldKeysAdd.add("bsled");
		fieldKeysAdd.add("status");
		fieldKeysAdd.add("declarestatus");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		// Validators are added in this order, all sharing the same context object.
		args.addValidator(new TaxFileAuditEmployeeDelValidator(this.taxFileOpContext));
		args.addValidator(new TaxFileSubInfoValidator(this.taxFileOpContext));
		args.addValidator(new TaxFileAuditValidator(this.taxFileOpContext));
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs args) {
		super.endOperationTransaction(args);
		DynamicObject[] taxFiles = args.getDataEntities();
		// A null entity array ends the step before any sub-info work.
		if (taxFiles == null) {
			return;
		}
		long startTime = System.currentTimeMillis();
		// Gets the same context the validators filled, so the sub-info operations can see their
		// results.
		TaxFileInfoServiceFactory.invokeSubInfoOp(taxFiles, this.taxFileOpContext);
		LOGGER.info("TaxFileInfoServiceFactory.invokeSubInfoOp use time:{}", System.currentTimeMillis() - startTime);
	}

}
