/*
 * Sub-information of a tax file: saving contact, employment, bank card, investor, overseas and
 * special records, auditing a contact, and the rules each save rests on.
 */
package kd.sit.itc.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.sit.itc.opplugin.OperationTestSupport;

class SubInfoOpTest extends OperationTestSupport {

    /**
     * Every sub-record below hangs off this same reference to tax file 11 (boid 11, effective from
     * 2024-01-01, employee 7 numbered E007); the file itself is not stored unless a test stores
     * it.
     */
    private static DynamicObject file() {
        return ref("itc_taxfile", 11, "boid", 11L, "bsed", date("2024-01-01"),
                "employee", ref("hrpi_employee", 7, "empnumber", "E007"));
    }

    private static DynamicObject contact(long id, String phone) {
        // The email starts empty so that only the phone decides whether a plain contact passes.
        return row("itc_taxcontact", "id", id, "taxfile", file(), "phone", phone, "email", "");
    }

    /**
     * The id and taxfile are set after the pairs, so they win over any id or taxfile passed in the
     * pairs.
     */
    private static DynamicObject employment(long id, Object... pairs) {
        DynamicObject employment = row("itc_employment", pairs);
        employment.set("id", id);
        employment.set("taxfile", file());
        return employment;
    }

    @Test
    void saveContactStoresItWithTheTaxpayerNumberOfAnIdentityCard() {
        DynamicObject contact = contact(21, "13800138000");
        // The surrounding spaces are there to show that save trims the email.
        contact.set("email", " li@example.com ");
        // The option is JSON keyed by file id 11, giving that file's iit_employee credential type
        // 1010 and credential number; save copies the number into taxpayernum.
        String keyInfo = "{\"11\":{\"iit_employee.credentialstype\":{\"id\":1010},\"iit_employee.percrenumber\":\"110101199001011234\"}}";
        OperationResult result = run("save", option("relateFileKeyInfo", keyInfo), contact);
        assertTrue(result.isSuccess(), messages(result).toString());
        DynamicObject saved = load("itc_taxcontact", 21);
        assertEquals("li@example.com", saved.getString("email"));
        assertEquals("110101199001011234", saved.getString("taxpayernum"));
        // Creator id 1 comes from the current user set in resetStore.
        assertEquals(1L, saved.getLong("creator.id"));
    }

    @Test
    void saveContactChecksPhoneEmailAndResidence() {
        DynamicObject badEmail = contact(22, "13800138000");
        badEmail.set("email", "li@");
        DynamicObject noDetail = contact(23, "");
        // The city's parent is the province, so the two match; the row is refused only because no
        // detailed address is filled.
        noDetail.set("regpermres", ref("bd_admindivision", 110000, "level", 1, "country", ref("bd_country", 1000001)));
        noDetail.set("regpermrescity", ref("bd_admindivision", 110100, "parent", ref("bd_admindivision", 110000)));
        DynamicObject wrongCity = contact(24, "");
        wrongCity.set("habitres", ref("bd_admindivision", 310000, "level", 1, "country", ref("bd_country", 1000001)));
        // The city's parent is 110000 while the province is 310000, so the pair does not match
        // even though the detail is filled.
        wrongCity.set("habitrescity", ref("bd_admindivision", 110100, "parent", ref("bd_admindivision", 110000)));
        wrongCity.set("habitresinfo", "某路1号");
        // With status "C", save also requires a phone, so the empty-phone rows 23 and 24 get that
        // message; contact 21 has ten digits and fails the 11-digit format.
        OperationResult result = run("save", option("status", "C"),
                contact(21, "1380013800"), badEmail, noDetail, wrongCity, contact(25, "13800138000"));
        assertEquals(List.of("联系信息的手机号码格式错误。"), messagesOf(result, 21));
        assertEquals(List.of("邮箱格式不正确。"), messagesOf(result, 22));
        // The phone message comes before the residence message in the list.
        assertEquals(List.of("联系信息的手机号为空，不能进行审核操作。", "请填写户籍所在地（详细地址）。"), messagesOf(result, 23));
        assertEquals(List.of("联系信息的手机号为空，不能进行审核操作。", "经常居住地（省）与经常居住地（市）不匹配。"), messagesOf(result, 24));
        assertNotNull(load("itc_taxcontact", 25));
        // Row 25 is stored while the failing row 21 is not, so each row is judged on its own.
        assertNull(load("itc_taxcontact", 21));
    }

    @Test
    void auditContactNeedsAWellFormedPhoneUnlessSkipped() {
        // The three stored contacts have a valid phone, an empty phone, and a four-digit phone.
        store(contact(21, "13800138000"));
        store(contact(22, ""));
        store(contact(23, "1234"));
        OperationResult result = run("audit", load("itc_taxcontact", 21), load("itc_taxcontact", 22), load("itc_taxcontact", 23));
        // Contact 21 reaches status C even though the others fail in the same call.
        assertEquals("C", load("itc_taxcontact", 21).getString("status"));
        assertEquals(List.of("联系信息的手机号为空，不能进行审核操作。"), messagesOf(result, 22));
        assertEquals(List.of("联系信息的手机号码格式错误。"), messagesOf(result, 23));
        // With validatephone "1", the empty-phone contact passes audit.
        assertTrue(run("audit", option("validatephone", "1"), load("itc_taxcontact", 22)).isSuccess());
    }

    @Test
    void saveEmploymentStoresAValidRecord() {
        OperationResult result = run("save", employment(31, "emptype", ref("itc_emptype", 1010), "empdate", "2024-01-01",
                "bsed", "2024-01-01", "bsled", "2999-12-31"));
        assertTrue(result.isSuccess(), messages(result).toString());
        DynamicObject saved = load("itc_employment", 31);
        // The input end date 2999-12-31 is stored as no end date (null).
        assertNull(saved.get("bsled"));
    }

    @Test
    void saveEmploymentChecksDatesTypeAndTheFile() {
        // Two versions of file boid 11 are stored: the first runs from 2024-01-01 to 2025-02-28,
        // the next starts 2025-03-01 with taxstatus "0", which is the stop date quoted in the
        // message for row 35.
        store(row("itc_taxfile", "id", 11L, "boid", 11L, "bsed", "2024-01-01", "bsled", "2025-02-28", "taxstatus", "1", "datastatus", "2"));
        store(row("itc_taxfile", "id", 12L, "boid", 11L, "bsed", "2025-03-01", "bsled", "2999-12-31", "taxstatus", "0", "datastatus", "1"));
        OperationResult result = run("save",
                employment(31, "emptype", ref("itc_emptype", 1010), "bsed", "2024-01-01"),
                employment(32, "emptype", ref("itc_emptype", 1050), "empsituation", "1", "empdate", "2024-01-01", "bsed", "2024-01-01"),
                employment(33, "emptype", ref("itc_emptype", 1010), "empdate", "2024-05-01", "quitdate", "2024-04-01", "bsed", "2024-01-01"),
                employment(34, "emptype", ref("itc_emptype", 1010), "empdate", "2023-01-01", "bsed", "2023-06-01", "quitdate", "2024-12-31"),
                employment(35, "emptype", ref("itc_emptype", 1010), "empdate", "2024-01-01", "bsed", "2024-01-01"),
                employment(36, "emptype", ref("itc_emptype", 1010), "empdate", "2024-01-01", "bsed", "2024-01-01", "quitdate", "2025-02-28"));
        // Row 31 has no employment date; row 32 pairs type 1050 with empsituation "1" and gets one
        // message; row 33 quits on 2024-04-01, before starting on 2024-05-01.
        assertEquals(List.of("请填写任职受雇日期。"), messagesOf(result, 31));
        assertEquals(1, messagesOf(result, 32).size());
        assertEquals(List.of("离职日期不能早于任职受雇日期。"), messagesOf(result, 33));
        // Row 34 becomes effective on 2023-06-01, before the file's earliest 2024-01-01; its quit
        // date is set, so that is its only message.
        assertEquals(List.of("任职受雇从业信息的生效日期不能早于档案的最早生效日期2024-01-01。"), messagesOf(result, 34));
        // Row 35 has no quit date while the file stops on 2025-03-01; row 36 quits on 2025-02-28,
        // the day before the stop, and is stored.
        assertEquals(List.of("档案停止算税日期为2025-03-01，请维护离职日期。"), messagesOf(result, 35));
        assertNotNull(load("itc_employment", 36));
    }

    @Test
    void saveBankCardFillsTheCardVersionAndProvince() {
        // The stored card 41 has source version 4101, and its bank's province is named 北京; save
        // reads both values from here.
        store(row("hsbs_perbankcard", "id", 41L, "boid", 41L, "sourcevid", 4101L, "bankcardnum", "6222000011112222",
                "employee", ref("hrpi_employee", 7),
                "bankdeposit", ref("bd_bebank", 5, "name", "工商银行", "province", ref("bd_admindivision", 110000, "name", "北京"))));
        // Card 51 refers to card 41, which belongs to employee 7, the file's own employee, so save
        // fills perbankcardvid with 4101 and the province from the bank.
        DynamicObject card = row("itc_bankcard", "id", 51L, "taxfile", file(), "perbankcard", ref("hsbs_perbankcard", 41, "boid", 41L, "employee", ref("hrpi_employee", 7)));
        // Card 52 refers to card 42 of employee 8, not the file's employee 7, so it gets the
        // mismatch message; card 42 is never stored.
        DynamicObject otherPerson = row("itc_bankcard", "id", 52L, "taxfile", file(),
                "perbankcard", ref("hsbs_perbankcard", 42, "boid", 42L, "employee", ref("hrpi_employee", 8, "empnumber", "E008")));
        // Row 53 has no perbankcard at all and gets the missing-card message.
        OperationResult result = run("save", card, otherPerson, row("itc_bankcard", "id", 53L, "taxfile", file()));
        DynamicObject saved = load("itc_bankcard", 51);
        assertEquals(4101L, saved.getLong("perbankcardvid.id"));
        assertEquals("北京", saved.getString("province.name"));
        assertEquals(List.of("当前填写的银行卡信息与该个税人员不匹配。"), messagesOf(result, 52));
        assertEquals(List.of("请维护“银行卡信息”。"), messagesOf(result, 53));
    }

    @Test
    void saveInvestorNeedsARatioAboveZeroUpToAHundred() {
        // Ratio 0 and ratio 100.5 are each refused while 100 is stored, so the accepted range is
        // above 0 up to and including 100.
        OperationResult result = run("save", row("itc_investor", "id", 61L, "taxfile", file(), "investratio", new BigDecimal("0")),
                row("itc_investor", "id", 62L, "taxfile", file(), "investratio", new BigDecimal("100.5")),
                row("itc_investor", "id", 63L, "taxfile", file(), "investratio", new BigDecimal("100")));
        assertEquals(1, messagesOf(result, 61).size());
        assertEquals(1, messagesOf(result, 62).size());
        assertNotNull(load("itc_investor", 63));
    }

    @Test
    void saveOverseasPersonNeedsDepartureNotBeforeEntry() {
        // Departure one day before entry is refused; departure on the entry day is stored.
        OperationResult result = run("save", row("itc_overseasperson", "id", 71L, "taxfile", file(), "entrydate", "2024-05-01", "departuredate", "2024-04-30"),
                row("itc_overseasperson", "id", 72L, "taxfile", file(), "entrydate", "2024-05-01", "departuredate", "2024-05-01"));
        assertEquals(1, messagesOf(result, 71).size());
        assertNotNull(load("itc_overseasperson", 72));
    }

    @Test
    void saveSpecialInfoNeedsTheNumberOfEachMarkedCase() {
        // Rows 81 and 82 mark disability and martyr without a number, while row 83 marks
        // disability and gives number D1.
        OperationResult result = run("save", row("itc_specialinfo", "id", 81L, "taxfile", file(), "isdisability", true),
                row("itc_specialinfo", "id", 82L, "taxfile", file(), "ismartyr", true),
                row("itc_specialinfo", "id", 83L, "taxfile", file(), "isdisability", true, "disabilitynum", "D1"));
        assertEquals(1, messagesOf(result, 81).size());
        assertEquals(1, messagesOf(result, 82).size());
        assertNotNull(load("itc_specialinfo", 83));
        // The whole result reports failure because rows 81 and 82 fail, even though row 83 is
        // stored.
        assertFalse(result.isSuccess());
    }
}
