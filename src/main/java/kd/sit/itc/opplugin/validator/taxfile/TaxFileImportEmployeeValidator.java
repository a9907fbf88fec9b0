/*
 * Checks imported tax-file rows against employee records and, for rows identified by employee
 * number, resolves and fills in the employee, assignment and position-relation references.
 * validate first sorts the rows into two kinds. A row with a file number and a linked employee is
 * checked in place for name and employee-number agreement. Any other row is grouped under its
 * employee number for one batch lookup. The grouped numbers are resolved through
 * TaxFileServiceHelper to employees and then to experience records by assignment, and
 * getMatchedEmpposorgrel writes the chosen record back onto each row. A failure at either lookup
 * stage is reported both as a fatal validator error and to the shared TaxFileOpContext.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.sitbp.common.model.TaxFileOpContext;

public class TaxFileImportEmployeeValidator extends AbstractValidator {
    /**
     * Shared with the caller; every row that fails a lookup is registered here through taxFileFail
     * with its id and message, in addition to the validator error.
     */
    private final TaxFileOpContext taxFileOpContext;

    public TaxFileImportEmployeeValidator(TaxFileOpContext taxFileOpContext) {
        this.taxFileOpContext = taxFileOpContext;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String msg = ResManager.loadKDString("请填写工号。", "TaxFileImportEmployeeValidator_0", "sit-itc-opplugin");
        String employeeErrMsg = ResManager.loadKDString("档案编号对应的姓名、工号和填写的姓名、工号不一致请检查。", "TaxFileImportEmployeeValidator_2", "sit-itc-opplugin");
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        // The entity type is checked once on the first row, on the assumption that all rows share
        // one type. If it has no employeeempnumber property, every row gets the parameter error
        // and nothing else is checked.
        if (!dataEntities[0].getDataEntity().getDataEntityType().getProperties().containsKey("employeeempnumber")) {
            String message = ResManager.loadKDString("参数输入有误，请检查actionWay是否符合当前场景（0:页面新增；1：薪资核算应用内导入；2：个税应用内导入；-1：其他）", "TaxFileImportEmployeeValidator_3", "sit-itc-opplugin");
            for (ExtendedDataEntity dataEntity : dataEntities) {
                this.addErrorMessage(dataEntity, message);
            }
            return;
        }
        // In the "COORDINATE" scene, the ids of employees already set on rows are collected so the
        // later lookup keeps only those employees. In any other scene the set stays empty and acts
        // as no filter.
        String scene = this.getOption().getVariableValue("scene", "");
        Set<Long> coordEmployeeIds = Sets.newHashSetWithExpectedSize(16);
        Map<String, List<ExtendedDataEntity>> map = Maps.newHashMapWithExpectedSize(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (HRStringUtils.equals(scene, "COORDINATE") && null != dataEntity.getDataEntity().get("employee")) {
                coordEmployeeIds.add(dataEntity.getDataEntity().getLong("employee.id"));
            }
            // A row without a file number must carry an employee number. Rows that have one go
            // into map keyed by that number, so many rows sharing a number are resolved by a
            // single query.
            if (StringUtils.isEmpty(dataEntity.getDataEntity().getString("number"))) {
                if (StringUtils.isEmpty(dataEntity.getDataEntity().getString("employeeempnumber"))) {
                    this.addErrorMessage(dataEntity, msg);
                } else {
                    map.computeIfAbsent(dataEntity.getDataEntity().getString("employeeempnumber"), k -> Lists.newArrayListWithExpectedSize(10)).add(dataEntity);
                }
            } else {
                DynamicObject employee = dataEntity.getDataEntity().getDynamicObject("employee");
                if (null == employee) {
                    // A file number with no linked employee also goes to the lookup, keyed by
                    // employeeempnumber as it stands, even when that value is empty.
                    map.computeIfAbsent(dataEntity.getDataEntity().getString("employeeempnumber"), k -> Lists.newArrayListWithExpectedSize(10)).add(dataEntity);
                } else {
                    // Only filled-in values are compared, and an empty name or employee number
                    // counts as agreeing. A row with both empty and a linked employee therefore
                    // passes unchecked.
                    boolean nameErr = StringUtils.isNotEmpty(dataEntity.getDataEntity().getString("employeename"))
                            && !dataEntity.getDataEntity().getString("employeename").equals(employee.getString("name"));
                    boolean numberErr = StringUtils.isNotEmpty(dataEntity.getDataEntity().getString("employeeempnumber"))
                            && !dataEntity.getDataEntity().getString("employeeempnumber").equals(employee.getString("empnumber"));
                    if (nameErr || numberErr) {
                        this.addErrorMessage(dataEntity, employeeErrMsg);
                    }
                }
            }

        }
        if (CollectionUtils.isEmpty(map)) {
            return;
        }
        DynamicObject[] dys = TaxFileServiceHelper.getEmployeeIdOrPIDsByEmpNumber(map.keySet());
        Set<Long> assignmentIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> employeeIds = Sets.newHashSetWithExpectedSize(16);

        Map<String, Long> employeeMap = Maps.newHashMapWithExpectedSize(map.size());
        if (ArrayUtils.isNotEmpty(dys)) {
            for (DynamicObject dy : dys) {
                // With coordEmployeeIds empty, every returned employee is kept; otherwise only ids
                // in the set are kept. Example: in the COORDINATE scene with rows linked to
                // employees 7 and 9, a returned employee 12 is dropped, and its number then
                // reports noEmployeeMessage.
                if (CollectionUtils.isEmpty(coordEmployeeIds) || coordEmployeeIds.contains(dy.getLong("id"))) {
                    // If several records share one employee number, the last one read wins in
                    // employeeMap, while all their ids and assignment ids still go into the sets.
                    employeeMap.put(dy.getString("empnumber"), dy.getLong("id"));
                    employeeIds.add(dy.getLong("id"));
                    assignmentIds.add(dy.getLong("assignment.id"));
                }
            }
        }
        // Experience records for the collected assignments. The map is read below with the
        // employee-number keys of map, so each group needs an entry under its own number.
        Map<String, List<DynamicObject>> result = TaxFileServiceHelper.getExperiences(assignmentIds);
        String empErrMessage = ResManager.loadKDString("人员无主任职，请检查人员信息。", "TaxFileImportEmployeeValidator_4", "sit-itc-opplugin");
        String noEmployeeMessage = ResManager.loadKDString("没有人员信息。", "TaxFileSaveEmployeeInfoValidator_0", "sit-itc-opplugin");

        for (Map.Entry<String, List<ExtendedDataEntity>> entry : map.entrySet()) {
            List<ExtendedDataEntity> taxFileBillDys = entry.getValue();
            // Each group can fail at two stages: no matching employee, or no experience records
            // for the number. Either failure marks every row of the group fatal and skips the rest
            // of that group.
            if (CollectionUtils.isEmpty(employeeMap) || !employeeMap.containsKey(entry.getKey())) {
                taxFileBillDys.forEach(taxBillDy -> {
                    this.addFatalErrorMessage(taxBillDy, noEmployeeMessage);
                    this.taxFileOpContext.taxFileFail(taxBillDy.getDataEntity().getLong("id"), noEmployeeMessage);
                });
                continue;
            }
            if (CollectionUtils.isEmpty(result) || CollectionUtils.isEmpty(result.get(entry.getKey()))) {
                taxFileBillDys.forEach(taxBillDy -> {
                    this.addFatalErrorMessage(taxBillDy, empErrMessage);
                    this.taxFileOpContext.taxFileFail(taxBillDy.getDataEntity().getLong("id"), empErrMessage);
                });
                continue;
            }
            this.getMatchedEmpposorgrel(taxFileBillDys, result.get(entry.getKey()), empErrMessage);
        }
    }

    /**
     * Runs once per group, and getLastEmpPosorgrel is called per row with the same list. A null
     * result reports empErrMessage. A name mismatch is reported as fatal, but the references are
     * written onto the row in either case, so later steps see the resolved employee.
     */
    private void getMatchedEmpposorgrel(List<ExtendedDataEntity> dataEntities, List<DynamicObject> empposorgrelDys, String empErrMessage) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject lastEmpposorgrel = TaxFileServiceHelper.getLastEmpPosorgrel(empposorgrelDys);
            if (null == lastEmpposorgrel) {
                this.addFatalErrorMessage(dataEntity, empErrMessage);
                this.taxFileOpContext.taxFileFail(dataEntity.getDataEntity().getLong("id"), empErrMessage);
                continue;
            }
            String errMsg = ResManager.loadKDString("工号对应的姓名和填写的姓名不一致。", "TaxFileImportEmployeeValidator_1", "sit-itc-opplugin");
            if (StringUtils.isNotEmpty(dataEntity.getDataEntity().getString("employeename")) &&
                    !dataEntity.getDataEntity().getString("employeename").equals(lastEmpposorgrel.getString("employee.name"))) {
                this.addFatalErrorMessage(dataEntity, errMsg);
            }
            dataEntity.getDataEntity().set("employee", lastEmpposorgrel.getDynamicObject("employee"));
            dataEntity.getDataEntity().set("assignment", lastEmpposorgrel.getDynamicObject("assignment"));
            dataEntity.getDataEntity().set("empposorgrel", lastEmpposorgrel);
        }
    }
}
