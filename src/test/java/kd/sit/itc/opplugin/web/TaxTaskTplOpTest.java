/*
 * Tax task templates: save with its unit rules, and enable.
 */
package kd.sit.itc.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.sit.itc.opplugin.OperationTestSupport;

class TaxTaskTplOpTest extends OperationTestSupport {

    /**
     * Builds an unsaved template that is not enabled ("0"), with one unit entry per given id.
     * Setting nameCustom true without setting any name body is the case that save must refuse.
     */
    private static DynamicObject template(long id, boolean nameCustom, long... unitIds) {
        DynamicObject template = row("itc_taxtasktpl", "id", id, "namecustom", nameCustom, "enable", "0");
        for (long unitId : unitIds) {
            template.getDynamicObjectCollection("taxtasktplunitent").addNew().set("taxunit", ref("itc_taxunit", unitId));
        }
        return template;
    }

    /**
     * Two unit entries must come back as two rows of the separate taxtasktplunit collection.
     */
    @Test
    void saveStoresTheTemplateWithItsUnitCollection() {
        OperationResult result = run("save", template(501, false, 1, 2));
        assertTrue(result.isSuccess(), messages(result).toString());
        assertEquals(2, load("itc_taxtasktpl", 501).getDynamicObjectCollection("taxtasktplunit").size());
    }

    /**
     * Row 501 has no unit, row 502 repeats unit 1, and row 503 asks for a custom name with no
     * body. Each row gets its own message, three in all.
     */
    @Test
    void saveRefusesNoUnitARepeatedUnitAndACustomNameWithoutBody() {
        OperationResult result = run("save", template(501, false), template(502, false, 1, 1), template(503, true, 1));
        assertFalse(result.isSuccess());
        assertEquals(3, result.getRowMessages().size());
    }

    /**
     * The first enable turns "0" into "1". Enabling the now enabled template again must yield
     * exactly one message for it.
     */
    @Test
    void enableSetsTheTemplateEnabledOnce() {
        store(template(501, false, 1));
        assertTrue(run("enable", load("itc_taxtasktpl", 501)).isSuccess());
        assertEquals("1", load("itc_taxtasktpl", 501).getString("enable"));
        OperationResult again = run("enable", load("itc_taxtasktpl", 501));
        assertEquals(1, messagesOf(again, 501).size());
    }
}
