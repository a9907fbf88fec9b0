/*
 * Tax-file helpers of the save and import operations: the administrative-division level and
 * country the residence fields must have, the person fields a tax file needs, the employees and
 * their position relations found by employee number or assignment, and gatherExtraInfo, which
 * fills a file's tax credential type from its person and, for a new file, its employee,
 * assignment and primary position relation.
 */
package kd.sit.itc.business.taxfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.constants.TaxFileConstants;
import kd.sit.sitbp.common.model.TaxFileOpContext;
import kd.sit.sitbp.common.util.BatchResult;

import org.apache.commons.lang3.StringUtils;

public final class TaxFileServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(TaxFileServiceHelper.class);

    /**
     * The bd_admindivision level each residence field must have: both take a province.
     */
    private static final Map<String, Integer> FIELD_LEVELS = Map.of("regpermres", 1, "habitres", 1);

    private TaxFileServiceHelper() {
    }

    public static int getLevelByField(String field) {
        return FIELD_LEVELS.getOrDefault(field, 0);
    }

    /**
     * True when the region chosen in the field belongs to China.
     */
    public static boolean validateIsBelongToChina(String field, long countryId) {
        return countryId == TaxFileConstants.CHINA_COUNTRY_ID;
    }

    /**
     * "" when the person has name, credential type, credential number, gender and birthday, else
     * one message naming the missing ones.
     */
    public static String validateEmployeeMustInput(DynamicObject person, String actionWay) {
        Map<String, String> fieldNames = new LinkedHashMap<>();
        fieldNames.put("name", ResManager.loadKDString("姓名", "TaxFileServiceHelper_0", "sit-itc-opplugin"));
        fieldNames.put("credentialstype", ResManager.loadKDString("证件类型", "TaxFileServiceHelper_1", "sit-itc-opplugin"));
        fieldNames.put("percrenumber", ResManager.loadKDString("证件号码", "TaxFileServiceHelper_2", "sit-itc-opplugin"));
        fieldNames.put("gender", ResManager.loadKDString("性别", "TaxFileServiceHelper_3", "sit-itc-opplugin"));
        fieldNames.put("birthday", ResManager.loadKDString("出生日期", "TaxFileServiceHelper_4", "sit-itc-opplugin"));
        List<String> missing = new ArrayList<>();
        fieldNames.forEach((field, name) -> {
            if (StringUtils.isEmpty(person.getString(field))) {
                missing.add(name);
            }
        });
        if (missing.isEmpty()) {
            return "";
        }
        return ResManager.loadKDString("人员信息的{0}未填写。", "TaxFileServiceHelper_5", "sit-itc-opplugin",
                String.join("、", missing));
    }

    /**
     * The hrpi_employee rows with the given employee numbers.
     */
    public static DynamicObject[] getEmployeeIdOrPIDsByEmpNumber(Set<String> empNumbers) {
        return new HRBaseServiceHelper("hrpi_employee").query("id,empnumber,assignment.id",
                new QFilter[] {new QFilter("empnumber", "in", empNumbers)});
    }

    /**
     * The hrpi_empposorgrel rows of the given assignments, grouped by their employee's number.
     */
    public static Map<String, List<DynamicObject>> getExperiences(Set<Long> assignmentIds) {
        DynamicObject[] rows = new HRBaseServiceHelper("hrpi_empposorgrel").query(
                "id,employee,assignment,isprimary,startdate",
                new QFilter[] {new QFilter("assignment.id", "in", assignmentIds)});
        Map<String, List<DynamicObject>> result = new HashMap<>();
        for (DynamicObject row : rows) {
            result.computeIfAbsent(row.getString("employee.empnumber"), k -> new ArrayList<>()).add(row);
        }
        return result;
    }

    /**
     * Among the primary relations, the one that started last; null when none is primary.
     */
    public static DynamicObject getLastEmpPosorgrel(List<DynamicObject> empposorgrels) {
        return empposorgrels.stream()
                .filter(row -> row.getBoolean("isprimary"))
                .max(Comparator.comparing(row -> row.getDate("startdate"), Comparator.nullsFirst(Comparator.naturalOrder())))
                .orElse(null);
    }

    /**
     * Fills each file's taxcrdltype from its person in the context (iit_employee); a file without
     * one is a failed item. A new file without empposorgrel gets employee, assignment and
     * empposorgrel from its employee's primary relation. An exception fails the whole batch.
     */
    public static BatchResult<DynamicObject> gatherExtraInfo(List<DynamicObject> files, TaxFileOpContext taxFileOpContext) {
        BatchResult<DynamicObject> result = new BatchResult<>();
        try {
            Map<Long, DynamicObject> persons = taxFileOpContext.getInfo("iit_employee");
            String noPersonMessage = ResManager.loadKDString("没有人员信息。", "TaxFileServiceHelper_6", "sit-itc-opplugin");
            List<DynamicObject> filesWithoutRel = new ArrayList<>();
            Set<Long> employeeIds = new HashSet<>();
            for (DynamicObject file : files) {
                DynamicObject person = persons == null ? null : persons.get(file.getLong("id"));
                if (person == null) {
                    result.addFail(file, noPersonMessage);
                } else {
                    file.set("taxcrdltype", person.get("taxcrdltype"));
                }
                if (!file.getDataEntityState().getFromDatabase() && file.get("empposorgrel") == null) {
                    filesWithoutRel.add(file);
                    employeeIds.add(file.getLong("employee.id"));
                }
            }
            if (filesWithoutRel.isEmpty()) {
                return result;
            }
            DynamicObject[] rels = new HRBaseServiceHelper("hrpi_empposorgrel").query(
                    "id,employee,assignment,isprimary,startdate",
                    new QFilter[] {new QFilter("employee.id", "in", employeeIds)});
            Map<Long, List<DynamicObject>> relsByEmployee = new HashMap<>();
            for (DynamicObject rel : rels) {
                relsByEmployee.computeIfAbsent(rel.getLong("employee.id"), k -> new ArrayList<>()).add(rel);
            }
            for (DynamicObject file : filesWithoutRel) {
                List<DynamicObject> employeeRels = relsByEmployee.get(file.getLong("employee.id"));
                DynamicObject rel = employeeRels == null ? null : getLastEmpPosorgrel(employeeRels);
                if (rel != null) {
                    file.set("employee", rel.getDynamicObject("employee"));
                    file.set("assignment", rel.getDynamicObject("assignment"));
                    file.set("empposorgrel", rel);
                }
            }
            return result;
        } catch (RuntimeException e) {
            LOGGER.error("gatherExtraInfo error", e);
            return BatchResult.fail(e.getMessage());
        }
    }
}
