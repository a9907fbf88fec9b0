/*
 * Tax-file import: numbers from the coding rule, versions split by number, the cancel of action
 * 1, and the import's employee and permission checks.
 */
package kd.sit.itc.opplugin.web.tax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

class TaxFileImportOpTest extends TaxFileTestSupport {

    /**
     * Each test starts with a coding rule for itc_taxfile with prefix TF, 4 digits and serial 0,
     * so the first generated number is TF0001. It also creates persons 7 and 8, whose employee
     * numbers are E7 and E8.
     */
    @BeforeEach
    void codeRuleAndPersons() {
        store(row("bos_coderule", "entity", "itc_taxfile", "prefix", "TF", "digits", 4, "serial", 0L));
        person(7);
        person(8);
    }

    /**
     * An import row names its employee only by employee number. It sets tax status "1", the start
     * date bsed and unit 501 (TU01). An empty number asks for one from the coding rule.
     */
    private static DynamicObject importRow(String number, String empNumber, String bsed) {
        return row("itc_taxfile", "number", number, "employeeempnumber", empNumber, "taxstatus", "1", "bsed", bsed,
                "taxunit", ref("itc_taxunit", 501, "number", "TU01"));
    }

    /**
     * User 1 is a super user, so no group or unit right refuses a row. The unnumbered row gets
     * TF0001, employee 8 from E8, and region 1000001 even though the row sets no region. The two
     * IMP-7 rows become two versions of one file, with the later one current. The earlier one
     * takes the later one's id as boid, gets datastatus "2", and ends the day before the later
     * start: 2025-01-01 gives 2024-12-31.
     */
    @Test
    void importNumbersNewFilesAndSplitsRowsOfOneNumberIntoVersions() {
        store(row("bos_user", "id", 1L, "issuperuser", true));
        DynamicObject unnumbered = importRow("", "E8", "2025-01-01");
        DynamicObject earlier = importRow("IMP-7", "E7", "2024-01-01");
        DynamicObject later = importRow("IMP-7", "E7", "2025-01-01");
        OperationResult result = run("import", unnumbered, earlier, later);
        assertTrue(result.isSuccess(), messages(result).toString());
        DynamicObject numbered = load("itc_taxfile", unnumbered.getLong("id"));
        assertEquals("TF0001", numbered.getString("number"));
        assertEquals(8L, numbered.getLong("employee.id"));
        assertEquals(1000001L, numbered.getLong("taxregion.id"));
        DynamicObject[] versions = stored("itc_taxfile", new QFilter("number", "=", "IMP-7"));
        assertEquals(2, versions.length);
        DynamicObject old = load("itc_taxfile", earlier.getLong("id"));
        assertEquals(later.getLong("id"), old.getLong("boid"));
        assertFalse(old.getBoolean("iscurrentversion"));
        assertEquals(date("2024-12-31"), old.getDate("bsled"));
        assertEquals("2", old.getString("datastatus"));
        assertTrue(load("itc_taxfile", later.getLong("id")).getBoolean("iscurrentversion"));
    }

    /**
     * With the option action set to "1", the whole import is cancelled and nothing is stored, even
     * for a super user.
     */
    @Test
    void importWithAction1IsCancelled() {
        store(row("bos_user", "id", 1L, "issuperuser", true));
        OperationResult result = run("import", option("action", "1"), importRow("", "E8", "2025-01-01"));
        assertTrue(result.isCancel());
        assertEquals(0, stored("itc_taxfile").length);
    }

    /**
     * User 1 is not a super user and holds rights only to group 2 and unit 501. Group 1 is stored
     * with business type itc but has no right; group 3 is not stored at all and must get the
     * business-type message. Of the HIST-9 rows, the 2024-07-01 one is in unit 502 without right.
     * The 2023-01-01 row is therefore left alone and is stored as its own boid and current
     * version. Unknown E99 and the empty employee number each get a message, so only one file of
     * the six rows is stored.
     */
    @Test
    void importRefusesUnknownEmployeesAndGroupsOrUnitsWithoutRightsAndSplitsOnlyTheRest() {
        DynamicObject user = row("bos_user", "id", 1L, "issuperuser", false);
        user.getDynamicObjectCollection("permempgroups").addNew().set("fbasedataid_id", 2L);
        user.getDynamicObjectCollection("permtaxunits").addNew().set("fbasedataid_id", 501L);
        store(user);
        store(row("itc_empgroup", "id", 1L, "businesstype", "itc"));
        store(row("itc_empgroup", "id", 2L, "businesstype", "itc"));
        DynamicObject noRight = importRow("", "E7", "2025-01-01");
        noRight.set("empgroup", ref("itc_empgroup", 1, "number", "G1"));
        DynamicObject otherApp = importRow("", "E8", "2025-01-01");
        otherApp.set("empgroup", ref("itc_empgroup", 3, "number", "G3"));
        person(9);
        DynamicObject otherUnit = importRow("HIST-9", "E9", "2024-07-01");
        otherUnit.set("taxunit", ref("itc_taxunit", 502, "number", "TU02"));
        DynamicObject earlierVersion = importRow("HIST-9", "E9", "2023-01-01");
        DynamicObject unknown = importRow("", "E99", "2025-01-01");
        DynamicObject noEmpNumber = importRow("", "", "2025-01-01");
        OperationResult result = run("import", noRight, otherApp, otherUnit, earlierVersion, unknown, noEmpNumber);
        assertEquals(List.of("您没有该个税档案分组“G1”的操作权限，请联系管理员。"), messagesOf(result, noRight.getLong("id")));
        assertEquals(List.of("请填写所属业务类型为“个税管理”的个税档案分组。"), messagesOf(result, otherApp.getLong("id")));
        assertEquals(List.of("您没有该纳税单位“TU02”的操作权限，请联系管理员。"), messagesOf(result, otherUnit.getLong("id")));
        assertTrue(messagesOf(result, unknown.getLong("id")).contains("没有人员信息。"));
        assertTrue(messagesOf(result, noEmpNumber.getLong("id")).contains("请填写工号。"));
        DynamicObject[] files = stored("itc_taxfile");
        assertEquals(1, files.length);
        assertEquals(earlierVersion.getLong("id"), files[0].getLong("boid"));
        assertTrue(files[0].getBoolean("iscurrentversion"));
    }
}
