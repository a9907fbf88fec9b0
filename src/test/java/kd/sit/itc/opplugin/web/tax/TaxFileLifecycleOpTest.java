/*
 * Tax-file submit, audit, delete and relation to salary files, with the sub-information checked
 * before a submit or audit, delete versus abandon by status and source, and the relation's refusals.
 */
package kd.sit.itc.opplugin.web.tax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

class TaxFileLifecycleOpTest extends TaxFileTestSupport {

    /**
     * Both files start at "A", each with a contact. File 11 has a valid phone, so it moves to "B"
     * and its contact's taxpayernum is filled from person 7's credential number. File 12's phone
     * "123" gets exactly one format message, and the file stays at "A".
     */
    @Test
    void submitSetsStatusBAndRefusesAFileWithBadSubInformation() {
        person(7);
        person(8);
        storedFile(11, 7, "A");
        storedFile(12, 8, "A");
        contact(21, 11, "13800138000");
        contact(22, 12, "123");
        OperationResult result = run("submit", load("itc_taxfile", 11), load("itc_taxfile", 12));
        assertEquals("B", load("itc_taxfile", 11).getString("status"));
        assertEquals("11010119900101007", load("itc_taxcontact", 21).getString("taxpayernum"));
        assertEquals(List.of("联系信息的手机号码格式错误。"), messagesOf(result, 12));
        assertEquals("A", load("itc_taxfile", 12).getString("status"));
    }

    /**
     * Files 11 to 14 all start at "B". File 11 has employment and contact and is audited to "C".
     * File 12 has neither and gets two messages, employment first and then contact. File 13's
     * employee 9 is flagged deleted, so its message names person 9 and E9. File 14's contact has
     * an empty phone; it is run separately with validatephone "1" and must pass.
     */
    @Test
    void auditSetsStatusCAndRefusesMissingInformationOrARevokedEmployee() {
        for (long employee = 7; employee <= 10; employee++) {
            person(employee);
        }
        storedFile(11, 7, "B");
        employment(31, 11, null);
        contact(21, 11, "13800138000");
        storedFile(12, 8, "B");
        DynamicObject revoked = storedFile(13, 9, "B");
        // The employee object is the reference held inside the file, so setting isdeleted and
        // storing the file again saves the flag with it.
        revoked.getDynamicObject("employee").set("isdeleted", true);
        store(revoked);
        storedFile(14, 10, "B");
        employment(34, 14, null);
        contact(24, 14, "");
        OperationResult result = run("audit", load("itc_taxfile", 11), load("itc_taxfile", 12), load("itc_taxfile", 13));
        assertEquals("C", load("itc_taxfile", 11).getString("status"));
        assertEquals(List.of("任职受雇从业信息未填写，不能进行审核操作。", "联系信息未填写，不能进行审核操作。"), messagesOf(result, 12));
        assertEquals(List.of("人员9（E9）的入职已被撤销，不允许审核档案。"), messagesOf(result, 13));
        result = run("audit", option("validatephone", "1"), load("itc_taxfile", 14));
        assertTrue(result.isSuccess(), messages(result).toString());
        assertEquals("C", load("itc_taxfile", 14).getString("status"));
    }

    /**
     * Deleting saved file 11 ("A") must remove every version with boid 11 (itself and version 12)
     * and its contact 21. It must also put TF0003 into the rule's recycled list. Audited file 13
     * is not removed but set to "E". Files 14 ("B"), 15 ("E") and 16 each get one message, and
     * file 16 stays "C". A later delete of file 14 with src "API" succeeds and removes it.
     */
    @Test
    void deleteRemovesSavedFilesRecyclingTheirNumbersAndAbandonsAuditedOnes() {
        store(row("bos_coderule", "entity", "itc_taxfile", "prefix", "TF", "digits", 4, "serial", 5L));
        DynamicObject saved = storedFile(11, 7, "A");
        saved.set("number", "TF0003");
        store(saved);
        DynamicObject oldVersion = storedFile(12, 7, "A");
        oldVersion.set("boid", 11L);
        store(oldVersion);
        contact(21, 11, "");
        storedFile(13, 8, "C");
        storedFile(14, 9, "B");
        storedFile(15, 10, "E");
        storedFile(16, 6, "C");
        // Files 13 and 16 are both audited, and this raw data row referring to file 16 is the only
        // difference between them. It is why file 16 is refused rather than abandoned.
        store(row("itc_taxrawdatabasic", "id", 61L, "taxfile", ref("itc_taxfile", 16, "boid", 16L), "status", "A"));
        OperationResult result = run("delete", load("itc_taxfile", 11), load("itc_taxfile", 13), load("itc_taxfile", 14),
                load("itc_taxfile", 15), load("itc_taxfile", 16));
        assertEquals(0, stored("itc_taxfile", new QFilter("boid", "=", 11L)).length);
        assertNull(load("itc_taxcontact", 21));
        assertEquals("TF0003", stored("bos_coderule")[0].getDynamicObjectCollection("recycled").get(0).getString("number"));
        assertEquals("E", load("itc_taxfile", 13).getString("status"));
        assertEquals(1, messagesOf(result, 14).size());
        assertEquals(1, messagesOf(result, 15).size());
        assertEquals(1, messagesOf(result, 16).size());
        assertEquals("C", load("itc_taxfile", 16).getString("status"));
        assertTrue(run("delete", option("src", "API"), load("itc_taxfile", 14)).isSuccess());
        assertNull(load("itc_taxfile", 14));
    }

    /**
     * Only employee 7 has a salary file, 71, which must gain a link to file 11 while file 11 gets
     * no message. Person 8 has no salary file, and the message names the file number TF12 set by
     * storedFile. File 13 is abandoned ("E"). Files 14 and 15 are both current files of employee
     * 10, who has no salary file either, and each gets one message.
     */
    @Test
    void relateSalaryFileLinksTheEmployeesSalaryFilesAndRefusesTheRest() {
        storedFile(11, 7, "C");
        storedFile(12, 8, "C");
        storedFile(13, 9, "E");
        storedFile(14, 10, "C");
        storedFile(15, 10, "C");
        store(row("hsas_salaryfile", "id", 71L, "employee", ref("hrpi_employee", 7)));
        OperationResult result = run("relatesalaryfile", load("itc_taxfile", 11), load("itc_taxfile", 12),
                load("itc_taxfile", 13), load("itc_taxfile", 14), load("itc_taxfile", 15));
        assertEquals(11L, load("hsas_salaryfile", 71).getLong("taxfile.id"));
        assertTrue(messagesOf(result, 11).isEmpty());
        assertEquals(List.of("人员8（TF12）没有薪资档案，无法关联。"), messagesOf(result, 12));
        assertEquals(List.of("个税档案为已废弃，无法关联薪资档案。"), messagesOf(result, 13));
        assertEquals(1, messagesOf(result, 14).size());
        assertEquals(1, messagesOf(result, 15).size());
    }
}
