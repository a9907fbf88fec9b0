/*
 * Checks tax files before they are deleted or abandoned. A file already abandoned (status E) is
 * refused, and so is a file that has tax raw data (itc_taxrawdatabasic rows with taxfile.boid = its
 * boid and a status other than E). Each refused file gets an error and is marked failed in the
 * shared TaxFileOpContext, which the delete operation reads after the transaction.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.model.TaxFileOpContext;

/**
 * 个税档案删除校验器
 */
public class TaxFileDeleteValidator extends AbstractValidator {

    private final TaxFileOpContext taxFileOpContext;

    public TaxFileDeleteValidator(TaxFileOpContext taxFileOpContext) {
        this.taxFileOpContext = taxFileOpContext;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        String abandonMsg = ResManager.loadKDString("个税档案已废弃，不能删除。",
                "TaxFileDeleteValidator_0", "sit-itc-opplugin");
        String rawDataMsg = ResManager.loadKDString("个税档案已存在个税源数据，不能删除。",
                "TaxFileDeleteValidator_1", "sit-itc-opplugin");
        // 查询存在个税源数据的档案
        Set<Long> boids = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getLong("boid"))
                .collect(Collectors.toSet());
        HRBaseServiceHelper rawDataHelper = new HRBaseServiceHelper("itc_taxrawdatabasic");
        QFilter rawDataFilter = new QFilter("taxfile.boid", "in", boids);
        rawDataFilter.and("status", "!=", "E");
        DynamicObject[] rawData = rawDataHelper.query("id,taxfile.boid", new QFilter[]{rawDataFilter});
        Set<Long> rawDataBoids = Arrays.stream(rawData)
                .map(data -> data.getLong("taxfile.boid"))
                .collect(Collectors.toSet());

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject taxFile = dataEntity.getDataEntity();
            long fileId = taxFile.getLong("id");
            if ("E".equals(taxFile.getString("status"))) {
                addErrorMessage(dataEntity, abandonMsg);
                taxFileOpContext.taxFileFail(fileId, abandonMsg);
                continue;
            }
            if (rawDataBoids.contains(taxFile.getLong("boid"))) {
                addErrorMessage(dataEntity, rawDataMsg);
                taxFileOpContext.taxFileFail(fileId, rawDataMsg);
            }
        }
    }
}
