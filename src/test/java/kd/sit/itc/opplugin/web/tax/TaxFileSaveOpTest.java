/*
 * Tax-file save: a new file, the clash of employee, region and unit, the save chain's person and
 * number rules, stopping tax calculation, saving after audit from API sync, validation only, and
 * the re-save of the file's sub-information.
 */
package kd.sit.itc.opplugin.web.tax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

class TaxFileSaveOpTest extends TaxFileTestSupport {

    /**
     * Two files of one person with the same region and unit give this message. newFile always uses
     * region 1000001 and unit 501, so any two files of one employee clash.
     */
    private static final String CLASH = "同一个人员，不允许个税管理属地相同、纳税单位相同的个税档案存在。";

    /**
     * A new file of person 8 must become its own boid and current version, end on 2999-12-31 and
     * have datastatus "1". Credential type 1010 comes from person(8)'s iit_employee row. Position
     * relation 88 is the hrpi_empposorgrel id, 8 + 80.
     */
    @Test
    void saveStoresANewFileAsItsOwnCurrentVersion() {
        person(8);
        DynamicObject file = newFile(8, "TF0102");
        OperationResult result = run("save", file);
        assertTrue(result.isSuccess(), messages(result).toString());
        DynamicObject saved = load("itc_taxfile", file.getLong("id"));
        assertEquals(saved.getLong("id"), saved.getLong("boid"));
        assertTrue(saved.getBoolean("iscurrentversion"));
        assertEquals(date("2999-12-31"), saved.getDate("bsled"));
        assertEquals("1", saved.getString("datastatus"));
        assertEquals(1010L, saved.getLong("taxcrdltype.id"));
        assertEquals(88L, saved.getLong("empposorgrel.id"));
    }

    /**
     * Stored file 11 of employee 7 clashes with the new file of employee 7. The files first and
     * clashBatch both belong to employee 8 in one batch, so the first passes and the second
     * clashes with it. Only first joins file 11 in the store, two files in all.
     */
    @Test
    void saveRefusesAFileClashingWithAStoredOneOrOneOfTheSameBatch() {
        person(7);
        person(8);
        storedFile(11, 7, "C");
        DynamicObject clashStored = newFile(7, "TF0101");
        DynamicObject first = newFile(8, "TF0102");
        DynamicObject clashBatch = newFile(8, "TF0103");
        OperationResult result = run("save", clashStored, first, clashBatch);
        assertEquals(List.of(CLASH), messagesOf(result, clashStored.getLong("id")));
        assertEquals(List.of(CLASH), messagesOf(result, clashBatch.getLong("id")));
        assertEquals(2, stored("itc_taxfile").length);
    }

    /**
     * Employee 10 has no person rows. Stored file 11 has number TF11, so a new file numbered TF11
     * finds that number taken. An empty number gets the no-coding-rule message, because this test
     * stores no bos_coderule. Only stored file 11 remains.
     */
    @Test
    void saveRefusesAFileWithoutPersonOrWithAMissingOrTakenNumber() {
        person(7);
        person(8);
        storedFile(11, 9, "C");
        DynamicObject noPerson = newFile(10, "TF0110");
        DynamicObject noNumber = newFile(7, "");
        DynamicObject taken = newFile(8, "TF11");
        OperationResult result = run("save", noPerson, noNumber, taken);
        assertTrue(messagesOf(result, noPerson.getLong("id")).contains("没有人员信息。"));
        assertEquals(List.of("个税档案无可用的编码规则。"), messagesOf(result, noNumber.getLong("id")));
        assertEquals(List.of("编码“TF11”已存在。"), messagesOf(result, taken.getLong("id")));
        assertEquals(1, stored("itc_taxfile").length);
    }

    /**
     * Both contacts have empty phones. For unaudited file 11 the contact is saved again and its
     * taxpayernum filled from person 7. Audited file 12 is refused with the audit message, and
     * contact 22 keeps an empty taxpayernum.
     */
    @Test
    void saveResavesTheStoredContactAndRefusesOneAnAuditedFileCannotHave() {
        person(7);
        person(8);
        storedFile(11, 7, "A");
        storedFile(12, 8, "C");
        contact(21, 11, "");
        contact(22, 12, "");
        OperationResult result = run("save", load("itc_taxfile", 11), load("itc_taxfile", 12));
        assertEquals(List.of("联系信息的手机号为空，不能进行审核操作。"), messagesOf(result, 12));
        DynamicObject contact = load("itc_taxcontact", 21);
        assertEquals("11010119900101007", contact.getString("taxpayernum"));
        assertEquals("", load("itc_taxcontact", 22).getString("taxpayernum"));
    }

    /**
     * Audited file 11 has employment quitting on 2025-02-28. Setting taxstatus "0" from 2025-03-01
     * keeps id 11 as the current, stopped version. The prior state is stored as another row with
     * boid 11: taxstatus "1", ending 2025-02-28 (the day before the new start), not current,
     * datastatus "2". The employment's referenced file then reads "0".
     */
    @Test
    void saveWithTaxStatusZeroStopsCalculationAfterTheQuitDate() {
        person(7);
        storedFile(11, 7, "C");
        employment(31, 11, "2025-02-28");
        DynamicObject file = load("itc_taxfile", 11);
        file.set("taxstatus", "0");
        file.set("bsed", date("2025-03-01"));
        OperationResult result = run("save", file);
        assertTrue(result.isSuccess(), messages(result).toString());
        assertEquals("0", load("itc_taxfile", 11).getString("taxstatus"));
        DynamicObject[] earlier = stored("itc_taxfile", new QFilter("boid", "=", 11L), new QFilter("id", "!=", 11L));
        assertEquals(1, earlier.length);
        assertEquals("1", earlier[0].getString("taxstatus"));
        assertEquals(date("2025-02-28"), earlier[0].getDate("bsled"));
        assertFalse(earlier[0].getBoolean("iscurrentversion"));
        assertEquals("2", earlier[0].getString("datastatus"));
        assertEquals("0", load("itc_employment", 31).getString("taxfile.taxstatus"));
    }

    /**
     * Here the stop comes only from the option bsed "2025-03-01", and the loaded file itself is
     * unchanged. Employment 32 has no bsed, yet the save still succeeds and sets taxstatus "0".
     */
    @Test
    void stoppingTaxByTheBsedOptionTakesEmploymentsWithoutStartOrEndDate() {
        person(7);
        storedFile(11, 7, "C");
        employment(31, 11, "2025-02-28");
        DynamicObject noBsed = employment(32, 11, "2025-02-28");
        noBsed.set("bsed", null);
        store(noBsed);
        OperationResult result = run("save", option("bsed", "2025-03-01"), load("itc_taxfile", 11));
        assertTrue(result.isSuccess(), messages(result).toString());
        assertEquals("0", load("itc_taxfile", 11).getString("taxstatus"));
    }

    /**
     * With option stopEmployment "1", the stop date is written into the employment. Employment 31
     * of file 11 had no quit date and gets 2025-03-01. Employment 32 of file 12 began on
     * 2025-06-01, later than 2025-03-01, so the quit date is refused, the message goes to file 12,
     * and its tax status stays "1".
     */
    @Test
    void stopEmploymentSavesTheQuitDateAndRefusesAFileWhoseEmploymentCannotTakeIt() {
        person(7);
        person(8);
        storedFile(11, 7, "C");
        employment(31, 11, null);
        storedFile(12, 8, "C");
        subInfo("itc_employment", 32, 12, "emptype", ref("itc_emptype", 1010), "empdate", "2025-06-01");
        DynamicObject[] files = {load("itc_taxfile", 11), load("itc_taxfile", 12)};
        for (DynamicObject file : files) {
            file.set("taxstatus", "0");
            file.set("bsed", date("2025-03-01"));
        }
        OperationResult result = run("save", option("stopEmployment", "1"), files);
        assertEquals(List.of("任职受雇从业信息离职日期保存失败：离职日期不能早于任职受雇日期。"), messagesOf(result, 12));
        assertEquals(date("2025-03-01"), load("itc_employment", 31).getDate("quitdate"));
        assertEquals("0", load("itc_taxfile", 11).getString("taxstatus"));
        assertEquals("1", load("itc_taxfile", 12).getString("taxstatus"));
    }

    /**
     * Each file is stopped on its bseds entry. File 11 is only at "B". File 12 has been effective
     * since 2024-01-01, and 2024-01-20 falls in that same month, 202401. File 13's employment
     * quits on 2025-04-01, after the stop date of 2025-03-01. File 14 has no employment, so there
     * is no quit date. Each file gets just its own message, and file 14 keeps status "1".
     */
    @Test
    void stoppingTaxIsRefusedForAnUnauditedFileTheFirstMonthAQuitDateAfterItOrNoEmployment() {
        long[] employees = {7, 8, 9, 10};
        for (long employee : employees) {
            person(employee);
        }
        storedFile(11, 7, "B");
        storedFile(12, 8, "C");
        storedFile(13, 9, "C");
        employment(33, 13, "2025-04-01");
        storedFile(14, 10, "C");
        String[] bseds = {"2025-03-01", "2024-01-20", "2025-03-01", "2025-03-01"};
        DynamicObject[] files = new DynamicObject[4];
        // Files are loaded as 11 + i, so index i pairs file 11 + i with bseds[i]; for example,
        // index 1 is file 12 with 2024-01-20.
        for (int i = 0; i < files.length; i++) {
            files[i] = load("itc_taxfile", 11 + i);
            files[i].set("taxstatus", "0");
            files[i].set("bsed", date(bseds[i]));
        }
        OperationResult result = run("save", files);
        assertEquals(List.of("档案状态为暂存或已提交或已废弃，不允许停止算税。"), messagesOf(result, 11));
        assertEquals(List.of("停止算税生效日期所在年月须晚于档案最早生效日期所在年月202401。"), messagesOf(result, 12));
        assertEquals(List.of("停止算税的生效日期不能早于任职受雇从业信息的离职日期2025-04-01。"), messagesOf(result, 13));
        assertEquals(List.of("请先维护任职受雇从业信息中的离职日期。"), messagesOf(result, 14));
        assertEquals("1", load("itc_taxfile", 14).getString("taxstatus"));
    }

    /**
     * With src API the save passes and contact 21 keeps an empty taxpayernum, so nothing from the
     * sub-information is saved again. With SYNAPI, file 11's quit date of 2023-12-01, before its
     * empdate of 2024-01-01, is refused. Contact 22 of file 12 is saved with taxpayernum from
     * person 8.
     */
    @Test
    void saveAfterAuditChecksAndResavesSubInformationOnlyForApiSync() {
        person(7);
        person(8);
        storedFile(11, 7, "C");
        contact(21, 11, "13800138000");
        employment(31, 11, "2023-12-01");
        storedFile(12, 8, "C");
        contact(22, 12, "13800138000");
        assertTrue(run("saveafteraudit", option("src", "API"), load("itc_taxfile", 11)).isSuccess());
        assertEquals("", load("itc_taxcontact", 21).getString("taxpayernum"));
        OperationResult result = run("saveafteraudit", option("src", "SYNAPI"), load("itc_taxfile", 11), load("itc_taxfile", 12));
        assertEquals(List.of("离职日期不能早于任职受雇日期。"), messagesOf(result, 11));
        assertEquals("11010119900101008", load("itc_taxcontact", 22).getString("taxpayernum"));
    }

    /**
     * With option validate "1", the clash is reported on its row and the result is cancelled
     * rather than successful. No file is added, not even the valid one for employee 8.
     */
    @Test
    void validateOnlyReportsWithoutSaving() {
        person(7);
        person(8);
        storedFile(11, 7, "C");
        DynamicObject clash = newFile(7, "TF0101");
        OperationResult result = run("save", option("validate", "1"), clash, newFile(8, "TF0102"));
        assertTrue(result.isCancel());
        assertEquals(List.of(CLASH), messagesOf(result, clash.getLong("id")));
        assertEquals(1, stored("itc_taxfile").length);
        assertFalse(result.isSuccess());
    }
}
