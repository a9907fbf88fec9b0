/*
 * Tax tasks: save with unit collection and snapshot, the task rules, and delete with the data
 * derived from the task.
 */
package kd.sit.itc.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.sit.itc.opplugin.OperationTestSupport;

class TaxTaskOpTest extends OperationTestSupport {

    /**
     * Builds an unsaved task of type 1 with one category entry per given id, each with taxdatanum
     * 3, and a single unit entry for unit 501. Passing no ids gives a task with no category entry,
     * and a repeated id gives repeated entries; the refusal test relies on both.
     */
    private static DynamicObject task(long id, long... categoryIds) {
        DynamicObject task = row("itc_taxtask", "id", id, "taxtasktype", ref("itc_taxtasktype", 1));
        for (long categoryId : categoryIds) {
            DynamicObject entry = task.getDynamicObjectCollection("taxtaskcatgentry").addNew();
            entry.set("taxcategory", ref("itc_taxcategory", categoryId));
            entry.set("taxdatanum", 3);
        }
        task.getDynamicObjectCollection("taxtaskunitentry").addNew().set("taxunit", ref("itc_taxunit", 501));
        return task;
    }

    /**
     * Task 601 with categories 1 and 2 must save and fill its taxunitcol collection from the unit
     * entry, so unit 501 comes first. It must also leave exactly two snapshot rows pointing at the
     * task, one per category entry.
     */
    @Test
    void saveStoresTheTaskWithItsUnitsAndASnapshotPerCategory() {
        OperationResult result = run("save", task(601, 1, 2));
        assertTrue(result.isSuccess(), messages(result).toString());
        DynamicObject saved = load("itc_taxtask", 601);
        assertEquals(501L, saved.getDynamicObjectCollection("taxunitcol").get(0).getLong("fbasedataid_id"));
        assertEquals(2, stored("itc_taxtasksnapshot", new QFilter("taxtask.id", "=", 601L)).length);
    }

    /**
     * Each of the three rows fails for its own reason, so three row messages are expected. Because
     * every row fails, none of them may reach the store.
     */
    @Test
    void saveRefusesAMissingTypeNoCategoryAndARepeatedCategory() {
        DynamicObject noType = task(601, 1);
        // Clearing the type after task() has set it makes this the only fault of row 601, since it
        // keeps category 1.
        noType.set("taxtasktype", null);
        OperationResult result = run("save", noType, task(602), task(603, 1, 1));
        assertFalse(result.isSuccess());
        assertEquals(3, result.getRowMessages().size());
        assertEquals(0, stored("itc_taxtask").length);
    }

    /**
     * Derived data hangs off the task in two steps. The snapshot and basic row 801 refer to task
     * 601, and the declare record refers to row 801 through a copy of it. Basic row 802 belongs to
     * task 602 and must survive, so the delete may reach only data linked to the deleted task.
     */
    @Test
    void deleteRemovesTheTaskSnapshotsBasicDataAndDeclareRecords() {
        // isexisttaxrecord false is what lets this delete through; the next test flips it.
        store(row("itc_taxtask", "id", 601L, "isexisttaxrecord", false, "taxperiod", ref("itc_taxperiod", 1, "name", "2025-01")));
        store(row("itc_taxtasksnapshot", "id", 701L, "taxtask", ref("itc_taxtask", 601)));
        DynamicObject basic = store(row("itc_taxdatabasic", "id", 801L, "taxtask", ref("itc_taxtask", 601)));
        store(row("itc_persondeclarerecord", "id", 901L, "taxdatabasicid", basic.copy()));
        store(row("itc_taxdatabasic", "id", 802L, "taxtask", ref("itc_taxtask", 602)));
        OperationResult result = run("delete", load("itc_taxtask", 601));
        assertTrue(result.isSuccess(), messages(result).toString());
        assertNull(load("itc_taxtask", 601));
        assertNull(load("itc_taxtasksnapshot", 701));
        assertNull(load("itc_taxdatabasic", 801));
        assertNull(load("itc_persondeclarerecord", 901));
        assertNotNull(load("itc_taxdatabasic", 802));
    }

    /**
     * With isexisttaxrecord true the delete is refused. The message for task 601 must contain the
     * period's name, 2025-01, and the task must stay stored.
     */
    @Test
    void deleteRefusesATaskWithTaxRecords() {
        store(row("itc_taxtask", "id", 601L, "isexisttaxrecord", true, "taxperiod", ref("itc_taxperiod", 1, "name", "2025-01")));
        OperationResult result = run("delete", load("itc_taxtask", 601));
        assertTrue(messagesOf(result, 601).get(0).contains("2025-01"));
        assertNotNull(load("itc_taxtask", 601));
    }
}
