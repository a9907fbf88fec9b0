/*
 * Blocks saving a new tax file when the same employee already has a current file with the same tax
 * region and tax unit. Only new or current-version entities in the batch are checked. Existing
 * current records for those employees whose status is not E are read once and keyed by employee,
 * region and unit. Each candidate is then matched against that map, and accepted candidates are
 * added to it, so clashes inside the same batch are caught too. A rejection is recorded both in
 * the shared TaxFileOpContext and as a validation message on the entity.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.model.EffectLogger;
import kd.sit.sitbp.common.model.TaxFileOpContext;

import org.apache.commons.lang3.StringUtils;

/**
 * 档案保存校验：同一人员不允许个税管理属地相同、纳税单位相同的个税档案重复存在
 */
public class TaxFileSaveValidator extends AbstractValidator {

	private static final Log LOGGER = LogFactory.getLog(TaxFileSaveValidator.class);

	/**
	 * Times the whole validate call under the "taxfile import" label.
	 */
	private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(), LOGGER);

	/**
	 * Shared with the owning operation, which reads the failures recorded here.
	 */
	private final TaxFileOpContext taxFileOpContext;

	public TaxFileSaveValidator(TaxFileOpContext taxFileOpContext) {
		this.taxFileOpContext = taxFileOpContext;
	}

	@Override
	public void validate() {
		effectLogger.start("TaxFileSaveValidator validate");
		dealData();
		effectLogger.end("TaxFileSaveValidator validate");
	}

	private void dealData(){
		// Reads index 0 only for the log line, so the validator expects at least one data entity.
		effectLogger.log("by dev  TaxFileSaveValidator validate : file.id" + this.getDataEntities()[0].getDataEntity().get("id"));
		String action = getOption().getVariableValue("action", "");
		// An "action" option of "2" skips the duplicate check entirely.
		if (StringUtils.equals(action, "2")) {
			return ;
		}
		validateBusinessKey(getDataEntities());
	}

	private void validateBusinessKey(ExtendedDataEntity[] dataEntities) {
		List<ExtendedDataEntity> newTaxFiles = Lists.newArrayListWithCapacity(dataEntities.length);
		Set<Long> employeeIds = Sets.newHashSetWithExpectedSize(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject taxFile = dataEntity.getDataEntity();
			// An entity is checked only if it was not loaded from the database and is either the
			// current version or has boid 0.
			if (taxFile.getDataEntityState().getFromDatabase()
					|| !taxFile.getBoolean("iscurrentversion") && taxFile.getLong("boid") != 0) {
				continue;
			}
			newTaxFiles.add(dataEntity);
			employeeIds.add(taxFile.getLong("employee.id"));
		}
		// With no candidates the query is not run.
		if (CollectionUtils.isEmpty(employeeIds)) {
			return;
		}
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");

		QFilter employeeFilter = new QFilter("employee.id", "in", employeeIds);
		// The filter limits the query to current history versions; the next line also drops
		// records with status E.
		QFilter defaultFilter = BaseDataHisHelper.getHisCurrFilter();
		defaultFilter.and(new QFilter("status",  "!=","E"));
		DynamicObject[] existTaxFiles = serviceHelper.query("id,boid,employee.id,taxregion.id,taxunit.id",
				new QFilter[] {employeeFilter, defaultFilter});
		Map<String, String> existsBizKeyMap = Maps.newHashMapWithExpectedSize(dataEntities.length);
		// If two existing records share a key, the later one in the result overwrites the earlier
		// boid.
		Arrays.stream(existTaxFiles).forEach(obj -> {
			existsBizKeyMap.put(bizKey(obj), obj.getString("boid"));
		});

		String messageBizRepeat = ResManager.loadKDString(
				"同一个人员，不允许个税管理属地相同、纳税单位相同的个税档案存在。", "TaxFileSaveValidator_0",
				"sit-itc-opplugin");

		for (ExtendedDataEntity dataEntity : newTaxFiles) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			String businessKey = bizKey(dynamicObject);
			String boid = dynamicObject.getString("boid");
			String existBoid = existsBizKeyMap.get(businessKey);

			// It is a clash only when the key is taken by a different boid; a matching boid means
			// it is the same file's own record.
			if (!kd.bos.dataentity.utils.StringUtils.isEmpty(existBoid)
					&& !kd.bos.dataentity.utils.StringUtils.equals(boid, existBoid)) {
				long taxFileId = dynamicObject.getLong("boid");
				taxFileOpContext.taxFileFail(taxFileId, messageBizRepeat);
				addMessage(dataEntity, messageBizRepeat);
				continue;
			}
			// The accepted file claims its key, using "1" when its boid is empty or 0. For example,
			// two new files with boid 0 and the same key: the first stores "1", and the second
			// fails because "0" differs from "1".
			existsBizKeyMap.put(businessKey, kd.bos.dataentity.utils.StringUtils.isEmpty(boid) || "0".equals(boid) ? "1" : boid);
		}
	}

	/**
	 * Joins the ids with hyphens, e.g. employee 100, region 200 and unit 300 give "100-200-300".
	 */
	private String bizKey(DynamicObject obj) {
		return obj.getString("employee.id") + "-" + obj.getString("taxregion.id")
				+ "-" + obj.getString("taxunit.id");
	}

}
