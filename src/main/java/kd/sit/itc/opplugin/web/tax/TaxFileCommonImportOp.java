/*
 * Cancels the operation before its transaction when the "action" option is "1", and logs the
 * entity name and action first.
 */
package kd.sit.itc.opplugin.web.tax;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public final class TaxFileCommonImportOp extends AbstractOperationServicePlugIn {
	private static final Log logger = LogFactory.getLog(TaxFileCommonImportOp.class);
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
		String action = getOption().getVariableValue("action", "");
		// Only the first entity is read, and only for its type name, so at least one entity is
		// expected.
		DynamicObject data = args.getDataEntities()[0];
		String enName = data.getDataEntityType().getName();
		logger.info("by dev TaxFileCommonImportOp beforeExecuteOperationTransaction {}, action = {} ", enName,  action);
		// Any other action value, including the default "", lets the operation continue.
		if (StringUtils.equals(action, "1")) {
			// action 为 1 时取消操作
			args.setCancel(true);
		}
	}
}
