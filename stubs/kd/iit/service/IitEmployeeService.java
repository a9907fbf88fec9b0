/*
 * Stand-in for the host platform's personal-tax application (its person service), computed from
 * the store: for each tax file, the iit_employee row of the given employee whose bsed..bsled
 * overlaps the given range.
 */
package kd.iit.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.model.DateRange;
import kd.sit.sitbp.common.util.SitDateUtil;

public class IitEmployeeService {

    /**
     * @param fileRequests tax file id -> {"employeeId": Long, "dateRange": DateRange}
     * @return tax file id -> its person, for the files that have one
     */
    public HashMap<Long, DynamicObject> findByIdsAndDateRanges(Map<Long, Map<String, Object>> fileRequests, Object unused) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("iit_employee");
        HashMap<Long, DynamicObject> persons = new HashMap<>();
        fileRequests.forEach((fileId, request) -> {
            DateRange range = (DateRange) request.get("dateRange");
            for (DynamicObject person : helper.query("id", new QFilter[] {new QFilter("employee.id", "=", request.get("employeeId"))})) {
                if (SitDateUtil.isDateRangeOverlap(person.getDate("bsed"), person.getDate("bsled"), range.getStartDate(), range.getEndDate())) {
                    persons.put(fileId, person);
                    break;
                }
            }
        });
        return persons;
    }
}
