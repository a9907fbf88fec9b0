/*
 * Tax-file test data: persons (personal-tax person, employee and primary job), stored and new
 * tax files, and the stored sub-information of a file.
 */
package kd.sit.itc.opplugin.web.tax;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.itc.opplugin.OperationTestSupport;

abstract class TaxFileTestSupport extends OperationTestSupport {

    /**
     * Stores three rows whose ids derive from the employee id; for 7 these are iit_employee 70,
     * hrpi_employee 7 (E7, assignment 97) and primary position relation 87. The credential number
     * is 1101011990010100 followed by the id, so 7 gives 11010119900101007, which is the
     * taxpayernum the tests expect.
     */
    protected static void person(long employeeId) {
        store(row("iit_employee", "id", employeeId * 10, "employee", ref("hrpi_employee", employeeId),
                "name", "人员" + employeeId, "credentialstype", ref("bd_credentialstype", 1010),
                "percrenumber", "1101011990010100" + employeeId, "gender", ref("bd_gender", 1), "birthday", "1990-01-01",
                "taxcrdltype", ref("bd_credentialstype", 1010), "bsed", "2020-01-01"));
        store(row("hrpi_employee", "id", employeeId, "name", "人员" + employeeId, "empnumber", "E" + employeeId,
                "assignment", ref("hrpi_assignment", employeeId + 90)));
        store(row("hrpi_empposorgrel", "id", employeeId + 80, "employee", employee(employeeId),
                "assignment", ref("hrpi_assignment", employeeId + 90), "isprimary", true, "startdate", "2020-01-01"));
    }

    /**
     * A reference carrying name and employee number, the two values that the person messages in
     * the tests show, such as person 9 with E9.
     */
    protected static DynamicObject employee(long employeeId) {
        return ref("hrpi_employee", employeeId, "name", "人员" + employeeId, "empnumber", "E" + employeeId);
    }

    /**
     * Builds an unsaved file with status "A", tax status "1" and start date 2025-01-01. Every file
     * built here shares region 1000001 and unit 501.
     */
    protected static DynamicObject newFile(long employeeId, String number) {
        return row("itc_taxfile", "number", number, "status", "A", "taxstatus", "1", "bsed", "2025-01-01",
                "employee", employee(employeeId), "taxregion", ref("bd_country", 1000001),
                "taxunit", ref("itc_taxunit", 501, "number", "TU01"));
    }

    /**
     * Stores a file under the given id as its own boid, current, datastatus "1", effective from
     * 2024-01-01 to 2999-12-31. Its number is "TF" plus the id, so 11 gives TF11, not a four-digit
     * coding-rule number.
     */
    protected static DynamicObject storedFile(long id, long employeeId, String status) {
        DynamicObject file = newFile(employeeId, "TF" + id);
        file.set("id", id);
        file.set("boid", id);
        file.set("status", status);
        file.set("iscurrentversion", true);
        file.set("datastatus", "1");
        file.set("bsed", date("2024-01-01"));
        file.set("bsled", date("2999-12-31"));
        return store(file);
    }

    /** A stored sub-information record of the file. */
    protected static DynamicObject subInfo(String entity, long id, long fileId, Object... pairs) {
        // The pairs are applied first, so the id, file reference, start date and datastatus set
        // below override any pair with the same name.
        DynamicObject record = row(entity, pairs);
        record.set("id", id);
        // The reference carries boid equal to the file id, matching what storedFile gives its
        // files.
        record.set("taxfile", ref("itc_taxfile", fileId, "boid", fileId));
        record.set("bsed", date("2024-01-01"));
        record.set("datastatus", "1");
        return store(record);
    }

    protected static DynamicObject contact(long id, long fileId, String phone) {
        return subInfo("itc_taxcontact", id, fileId, "phone", phone, "email", "");
    }

    /**
     * A null quitDate leaves the employment without a quit date, which the stop-tax tests rely on.
     */
    protected static DynamicObject employment(long id, long fileId, String quitDate) {
        return subInfo("itc_employment", id, fileId, "emptype", ref("itc_emptype", 1010), "empdate", "2024-01-01", "quitdate", quitDate);
    }
}
