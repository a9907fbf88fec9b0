/*
 * Accumulated results: save with its tax-file and accumulator rules, delete with its details.
 */
package kd.sit.itc.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.sit.itc.opplugin.OperationTestSupport;

class AccResultOpTest extends OperationTestSupport {

    /**
     * Every result built here points at tax file 11 (number TF11) and accumulator 5 (累计收入); only
     * the file's tax status, the file's region id and the accumulator's country id vary, so each
     * test chooses which save rule a row meets.
     */
    private static DynamicObject accResult(long id, String taxStatus, long regionId, long countryId) {
        return row("itc_accresult", "id", id,
                "taxfile", ref("itc_taxfile", 11, "number", "TF11", "taxstatus", taxStatus, "taxregion", ref("bd_country", regionId)),
                "accumulator", ref("itc_accumulator", 5, "name", "累计收入", "country", ref("bd_country", countryId)));
    }

    @Test
    void saveStoresAResultOfACalculatingFileInItsRegion() {
        // Status "1" with region and country both 1000001 is the accepted case; the messages are
        // passed to the assertion so a failure shows why.
        OperationResult result = run("save", accResult(101, "1", 1000001, 1000001));
        assertTrue(result.isSuccess(), messages(result).toString());
        assertNotNull(load("itc_accresult", 101));
    }

    @Test
    void saveRefusesAStoppedFileAndAnAccumulatorOfAnotherCountry() {
        // Row 101 differs from the accepted row only by status "0", and row 102 only by country
        // 1000002 against region 1000001; each gets exactly one message and neither is stored.
        OperationResult result = run("save", accResult(101, "0", 1000001, 1000001), accResult(102, "1", 1000001, 1000002));
        assertFalse(result.isSuccess());
        assertEquals(1, messagesOf(result, 101).size());
        assertEquals(1, messagesOf(result, 102).size());
        assertNull(load("itc_accresult", 101));
        assertNull(load("itc_accresult", 102));
        // A row that breaks both rules still saves when the option ignoreValidate is "true", so
        // that option bypasses both checks.
        assertTrue(run("save", option("ignoreValidate", "true"), accResult(103, "0", 1000001, 1000002)).isSuccess());
    }

    @Test
    void deleteRemovesTheResultAndItsDetailsOnly() {
        store(accResult(101, "1", 1000001, 1000001));
        // Detail 201 belongs to result 101, while detail 202 points at result 102, which is never
        // stored; only the deleted result's details may go.
        store(row("itc_accdetail", "id", 201L, "accresult", ref("itc_accresult", 101)));
        store(row("itc_accdetail", "id", 202L, "accresult", ref("itc_accresult", 102)));
        OperationResult result = run("delete", load("itc_accresult", 101));
        assertTrue(result.isSuccess(), messages(result).toString());
        assertNull(load("itc_accresult", 101));
        assertNull(load("itc_accdetail", 201));
        assertNotNull(load("itc_accdetail", 202));
    }

    @Test
    void deleteRefusesAResultMadeByACalculationRun() {
        DynamicObject made = store(accResult(101, "1", 1000001, 1000001));
        // The instancenum is written with store(), which runs no operation, so the stored result
        // carries CAL-1 without passing save's rules.
        made.set("instancenum", "CAL-1");
        store(made);
        OperationResult result = run("delete", load("itc_accresult", 101));
        List<String> messages = messagesOf(result, 101);
        assertEquals(1, messages.size());
        // The refusal names both the file number and the accumulator name, so the message
        // identifies the row.
        assertTrue(messages.get(0).contains("TF11") && messages.get(0).contains("累计收入"), messages.toString());
        assertNotNull(load("itc_accresult", 101));
    }
}
