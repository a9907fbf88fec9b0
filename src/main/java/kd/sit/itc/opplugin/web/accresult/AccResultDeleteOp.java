/*
 * Deletes accumulated results and, at the end of the operation's transaction, the accumulated
 * details that belong to them. AccResultDeleteValidator is registered first to veto deletions.
 */
package kd.sit.itc.opplugin.web.accresult;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.sit.itc.business.accresult.AccResultHelper;
import kd.sit.itc.opplugin.validator.accresult.AccResultDeleteValidator;

/**
 * 累计结果删除
 * */
public final class AccResultDeleteOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// These extra fields are loaded onto each entity so the validator and the end step can
		// read them.
		List<String> fieldKeysAdd = e.getFieldKeys();
		fieldKeysAdd.add("taxfile.number");
		fieldKeysAdd.add("accumulator.name");
		fieldKeysAdd.add("instancenum");
	}

	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new AccResultDeleteValidator());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs args) {
		// The ids are gathered into a set, so duplicate ids pass to the helper once.
		DynamicObject[] dys = args.getDataEntities();
		// 收集被删除累计结果的id
		Set<Long> accResultIds = Arrays.stream(dys)
				.map(dy -> dy.getLong("id"))
				.collect(Collectors.toSet());
		// 删除累计结果对应的累计明细
		AccResultHelper.deleteAccDetailByAccResultIds(accResultIds);
	}
}
