/*
 * Tax data: undoing the "declared" mark on basic records and their person declare records.
 */
package kd.sit.itc.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.sit.itc.opplugin.OperationTestSupport;

class TaxDataBasicUnmarkOpTest extends OperationTestSupport {

    private static DynamicObject basic(long id, String declareStatus) {
        // The basic row is stored before it is returned, so each test starts from a saved record
        // on file 11 numbered TF11.
        return store(row("itc_taxdatabasic", "id", id, "declarestatus", declareStatus, "taxfile", ref("itc_taxfile", 11, "number", "TF11")));
    }

    @Test
    void unmarkResetsTheBasicRecordAndItsDeclareRecords() {
        basic(301, "1");
        // Record 401 belongs to basic 301; record 402 points at basic 999, which is never stored,
        // and stands as a record that unmark must leave alone.
        store(row("itc_persondeclarerecord", "id", 401L, "taxdatabasicid", ref("itc_taxdatabasic", 301),
                "declaremonth", "202501", "declarestatus", "1", "declareway", "1"));
        store(row("itc_persondeclarerecord", "id", 402L, "taxdatabasicid", ref("itc_taxdatabasic", 999),
                "declaremonth", "202501", "declarestatus", "1", "declareway", "1"));
        // The row is reloaded from the store so that unmark sees the stored status.
        OperationResult result = run("unmark", load("itc_taxdatabasic", 301));
        assertTrue(result.isSuccess(), messages(result).toString());
        assertEquals("0", load("itc_taxdatabasic", 301).getString("declarestatus"));
        DynamicObject record = load("itc_persondeclarerecord", 401);
        assertEquals("0", record.getString("declarestatus"));
        // Unmark clears declaremonth and declareway as well as resetting the status to "0".
        assertNull(record.get("declaremonth"));
        assertNull(record.get("declareway"));
        assertEquals("1", load("itc_persondeclarerecord", 402).getString("declarestatus"));
    }

    @Test
    void unmarkRefusesARecordNotMarkedDeclared() {
        // Status "0" means the record is not marked declared, so unmark refuses it, and the
        // message names file TF11.
        basic(301, "0");
        OperationResult result = run("unmark", load("itc_taxdatabasic", 301));
        assertFalse(result.isSuccess());
        assertTrue(messagesOf(result, 301).get(0).contains("TF11"));
    }
}
