/*
 * Submits tax files. It loads the mapped itc_taxfile properties plus bsled and status, and
 * validates sub-information with TaxFileSubInfoValidator. After the transaction, it passes the
 * data entities and the same context to the downstream sub-info processing and logs the elapsed
 * milliseconds.
 */
package kd.sit.itc.opplugin.web.tax;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.itc.opplugin.validator.taxfile.TaxFileSubInfoValidator;
import kd.sit.sitbp.common.api.TaxFileInfoService;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.model.TaxFileOpContext;

/**
 * 报税信息提交插件
 *
 */
public final class TaxFileSubmitOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(TaxFileSubmitOp.class);

    /**
     * 主表数据上下文
     */
    private final TaxFileOpContext taxFileOpContext = new TaxFileOpContext();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // 报税信息实体映射属性
        TaxFileInfoService infoService = TaxFileInfoServiceFactory.byEntityNumber("itc_taxfile");
        fieldKeys.addAll(infoService.propMappings()
            .values());
        fieldKeys.add("bsled");
        fieldKeys.add("status");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // 子信息校验
        args.addValidator(new TaxFileSubInfoValidator(this.taxFileOpContext));
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        // Timing starts before the super call, so the logged duration includes the base-class
        // processing.
        long startTime = System.currentTimeMillis();
        super.endOperationTransaction(args);

        // 下游引擎的数据维护处理
        TaxFileInfoServiceFactory.invokeSubInfoOp(args.getDataEntities(), this.taxFileOpContext);
        LOGGER.info("TaxFileSubmitOp.endOperationTransaction use time:{}", System.currentTimeMillis() - startTime);
    }

}
