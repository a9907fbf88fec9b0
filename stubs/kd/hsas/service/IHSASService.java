/*
 * Stand-in for the host platform's salary application (its salary-file service), computed from
 * the store: relates each employee's hsas_salaryfile rows to the given tax file. An employee
 * without a salary file is a failed item whose message is a pattern with {0} the name and {1} the
 * tax file number.
 */
package kd.hsas.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class IHSASService {

    /**
     * @param param "data": employee id -> tax file id; "region" and "dateMap" are accepted as sent
     * @return {"success": true, "data": [{"employee", "success", "message"} per employee]}
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> batchRelateSalaryTaxFile(Map<String, Object> param) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hsas_salaryfile");
        List<Map<String, Object>> items = new ArrayList<>();
        ((Map<Long, Long>) param.get("data")).forEach((employeeId, fileId) -> {
            DynamicObject[] salaryFiles = helper.query("id,taxfile", new QFilter[] {new QFilter("employee.id", "=", employeeId)});
            Map<String, Object> item = new HashMap<>();
            item.put("employee", employeeId);
            item.put("success", salaryFiles.length > 0);
            if (salaryFiles.length == 0) {
                item.put("message", ResManager.loadKDString("{0}（{1}）没有薪资档案，无法关联。", "IHSASService_0", "swc-hsas"));
            }
            for (DynamicObject salaryFile : salaryFiles) {
                DynamicObject taxFile = new DynamicObject("itc_taxfile");
                taxFile.set("id", fileId);
                salaryFile.set("taxfile", taxFile);
            }
            helper.save(salaryFiles);
            items.add(item);
        });
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("data", items);
        return result;
    }
}
