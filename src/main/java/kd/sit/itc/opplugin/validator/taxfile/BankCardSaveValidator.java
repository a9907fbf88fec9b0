/*
 * Checks that each tax-file row being saved points to a personal bank card owned by the same
 * employee, and adds an error message to rows that fail. Rows that pass have their card ids
 * collected into one list, so all the cards are loaded in a single query. Each row whose card
 * matches a loaded card then gets its perbankcardvid and province fields filled from that card.
 * The two loops over getDataEntities must run in this order, because the lookup map only exists
 * after every row has been checked.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.model.EffectLogger;

import org.apache.commons.lang3.StringUtils;

/**
 * 将自然人银行卡信息填充到个税档案的个税自然人银行卡VID字段。
 */
public class BankCardSaveValidator extends AbstractValidator {
    private final static Log LOGGER = LogFactory.getLog(BankCardSaveValidator.class);
    /**
     * Timing logger whose start and end calls bracket the whole of validate, tagged with the
     * "taxfile import" scenario and this instance's string form.
     */
    private final EffectLogger effectLogger = new EffectLogger("taxfile import", this.toString(), LOGGER);

    @Override
    public void validate() {
        this.effectLogger.start("BankCardSaveValidator validate");
        dealData();
        this.effectLogger.end("BankCardSaveValidator validate");
    }

    private void dealData() {
        if (StringUtils.equals(this.getOption().getVariableValue("action", ""), "2")) {
            // action 参数为 2 时跳过校验
            return;
        }
        // Sized to the batch because at most one card id is collected per row, and only from rows
        // that passed validateFields.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> ids = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            validateFields(dataEntity, ids);
        }
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hsbs_perbankcard");
        DynamicObject[] dys = helper.query("id,boid,sourcevid,bankdeposit,bankdeposit.province,bankdeposit.province.id," +
                "bankdeposit.province.name, bankcardnum", new QFilter[]{new QFilter("id", "in", ids)});
        // Keys the loaded cards by boid, not by the queried id; when two cards share a boid, the
        // merge function keeps the first one the query returned.
        Map<Long, DynamicObject> bankCardMap = Arrays.stream(dys).collect(Collectors.toMap(dy -> dy.getLong("boid"),
                dy -> dy, (k1, k2) -> k1));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            // This loop runs over every row again, not only those that passed, so any row whose
            // card boid matches a loaded card is filled.
            if (bankCardMap.containsKey(dy.getLong("perbankcard.boid"))) {
                setPerBankInfo(bankCardMap, dy);
            }
        }
    }

    private void validateFields(ExtendedDataEntity dataEntity, List<Long> ids) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        long bankId = dynamicObject.getLong("perbankcard.id");
        // A card id of 0 means no card is selected; the row gets the "maintain bank card" message
        // and contributes no id.
        if (bankId == 0) {
            addMessage(dataEntity, ResManager.loadKDString("请维护“银行卡信息”。", "BankCardValidator_1", "sit-itc-opplugin"));
            return;
        }
        Long cardEmployeeId = dynamicObject.getDynamicObject("perbankcard").getLong("employee.id");
        Long fileEmployeeId = dynamicObject.getDynamicObject("taxfile").getLong("employee.id");
        String cardEmployeeNumber = dynamicObject.getDynamicObject("perbankcard").getString("employee.empnumber");
        String fileEmployeeNumber = dynamicObject.getDynamicObject("taxfile").getString("employee.empnumber");
        // A mismatch is reported only when both employee ids differ and the employee numbers also
        // differ. For example, ids 101 and 202 that share the number "E1" pass the check.
        if (!Objects.isNull(cardEmployeeId) && !Objects.isNull(fileEmployeeId) && !cardEmployeeId.equals(fileEmployeeId)
                && !StringUtils.equals(cardEmployeeNumber, fileEmployeeNumber)) {
            addMessage(dataEntity, ResManager.loadKDString("当前填写的银行卡信息与该个税人员不匹配。",
                    "BankCardValidator_4", "sit-itc-opplugin"));
            return;
        }
        ids.add(bankId);
    }

    private void setPerBankInfo(Map<Long, DynamicObject> bankCardMap, DynamicObject dy) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hsbs_perbankcard");
        DynamicObject dynamicObject = bankCardMap.get(dy.getLong("perbankcard.boid"));
        DynamicObject perBankCard = serviceHelper.generateEmptyDynamicObject("hsbs_perbankcard");
        // The reference gets the card's sourcevid as its id, so perbankcardvid points at the card
        // version rather than at the id that was queried.
        perBankCard.set("id", dynamicObject.getLong("sourcevid"));
        perBankCard.set("bankcardnum", dynamicObject.getString("bankcardnum"));
        // The bank and the administrative division are empty objects that carry only an id and a
        // name copied from the loaded card's bankdeposit path.
        DynamicObject beBank = serviceHelper.generateEmptyDynamicObject("bd_bebank");
        beBank.set("id", dynamicObject.getLong("bankdeposit.id"));
        beBank.set("name", dynamicObject.getString("bankdeposit.name"));
        perBankCard.set("bankdeposit", beBank);
        dy.set("perbankcardvid", perBankCard);
        DynamicObject admindivision = serviceHelper.generateEmptyDynamicObject("bd_admindivision");
        admindivision.set("id", dynamicObject.getLong("bankdeposit.province.id"));
        admindivision.set("name", dynamicObject.getString("bankdeposit.province.name"));
        dy.set("province", admindivision);
    }
}
