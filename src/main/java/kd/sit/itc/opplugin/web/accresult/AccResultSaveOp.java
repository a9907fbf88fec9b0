/*
 * Registers AccResultSaveValidator for saving accumulated results, unless the caller opts out
 * through an option.
 */
package kd.sit.itc.opplugin.web.accresult;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.sit.itc.opplugin.validator.accresult.AccResultSaveValidator;

/**
 * 累计结果 保存操作插件，添加了如下字段和校验器
 */
public final class AccResultSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The tax file and accumulator sub-fields are loaded so the validator can read them
		// without a further query.
		List<String> fieldKeysAdd = e.getFieldKeys();
		fieldKeysAdd.add("taxfile.taxstatus");
		fieldKeysAdd.add("taxfile.taxregion");
		fieldKeysAdd.add("taxfile.taxunit.id");
		fieldKeysAdd.add("accumulator.country");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		// Only the exact string "true" skips validation; a missing value defaults to "" and keeps
		// it.
		String ignoreValidate = getOption().getVariableValue("ignoreValidate", "");
		// ignoreValidate 为 true 时不添加校验器
		if ("true".equals(ignoreValidate)) {
			return;
		}
		args.addValidator(new AccResultSaveValidator());
	}
}
