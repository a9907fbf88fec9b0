/*
 * Entry point to the tax file and its six sub-information entities (itc_taxcontact,
 * itc_employment, itc_bankcard, itc_investor, itc_overseasperson, itc_specialinfo).
 * byEntityNumber gives an entity's property mapping. invokeSubInfoOp saves, after a file
 * operation, the sub-information records the TaxFileOpContext holds for the files, through each
 * entity's "save" operation; validateSubInfo runs the same operation with option validate "1"
 * (validation only) and gives the messages per file. Each run hands the operation the context's
 * option parameters, the files' status and relateFileKeyInfo, the JSON of each file's bsed and its
 * person's credential type and number keyed by file id and boid. deleteTaxFiles removes all
 * versions of files with their sub-information; abandonTaxFiles marks files abandoned (E).
 */
package kd.sit.sitbp.common.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.api.TaxFileInfoService;
import kd.sit.sitbp.common.util.BaseResult;

public final class TaxFileInfoServiceFactory {

    private static final Log LOGGER = LogFactory.getLog(TaxFileInfoServiceFactory.class);

    /**
     * The sub-information entities of a tax file.
     */
    public static final List<String> SUB_INFO_ENTITIES = List.of("itc_taxcontact", "itc_employment",
            "itc_bankcard", "itc_investor", "itc_overseasperson", "itc_specialinfo");

    private static final Map<String, TaxFileInfoService> SERVICES = new HashMap<>();

    static {
        SERVICES.put("itc_taxfile", () -> Map.of("id", "boid"));
        for (String entityNumber : SUB_INFO_ENTITIES) {
            SERVICES.put(entityNumber, () -> Map.of("id", "taxfile"));
        }
    }

    private TaxFileInfoServiceFactory() {
    }

    public static TaxFileInfoService byEntityNumber(String entityNumber) {
        return SERVICES.get(entityNumber);
    }

    /**
     * Saves the sub-information records of the files, with each file's current status.
     */
    public static void invokeSubInfoOp(DynamicObject[] files, TaxFileOpContext taxFileOpContext) {
        runSubInfoSave(files, taxFileOpContext, null, false);
    }

    /**
     * Validates the sub-information records of the files without saving them, with the given
     * status (null: each file's own); gives the messages keyed by file id.
     */
    public static Map<Long, List<String>> validateSubInfo(DynamicObject[] files, TaxFileOpContext taxFileOpContext,
                                                          String status) {
        return runSubInfoSave(files, taxFileOpContext, status, true);
    }

    /**
     * Removes every version of the files (same boid) and their sub-information rows.
     */
    public static BaseResult<?> deleteTaxFiles(List<DynamicObject> files) {
        try {
            Set<Long> boids = files.stream().map(file -> file.getLong("boid")).collect(Collectors.toSet());
            new HRBaseServiceHelper("itc_taxfile").deleteByFilter(new QFilter[] {new QFilter("boid", "in", boids)});
            for (String entityNumber : SUB_INFO_ENTITIES) {
                new HRBaseServiceHelper(entityNumber).deleteByFilter(
                        new QFilter[] {new QFilter("taxfile.boid", "in", boids)});
            }
            return BaseResult.success();
        } catch (RuntimeException e) {
            LOGGER.error("deleteTaxFiles error", e);
            return BaseResult.fail(e.getMessage());
        }
    }

    /**
     * Sets the files' status to abandoned (E) and stores them.
     */
    public static BaseResult<?> abandonTaxFiles(List<DynamicObject> files) {
        try {
            for (DynamicObject file : files) {
                file.set("status", "E");
            }
            new HRBaseServiceHelper("itc_taxfile").save(files.toArray(new DynamicObject[0]));
            return BaseResult.success();
        } catch (RuntimeException e) {
            LOGGER.error("abandonTaxFiles error", e);
            return BaseResult.fail(e.getMessage());
        }
    }

    /**
     * Runs each sub-information entity's "save" over the records the context holds for the files
     * it has not failed, each record linked to its file. Records whose files differ in status go
     * through separate runs, as the status is one option of a run. Gives the row messages keyed by
     * file id.
     */
    private static Map<Long, List<String>> runSubInfoSave(DynamicObject[] files, TaxFileOpContext taxFileOpContext,
                                                         String status, boolean validateOnly) {
        Map<Long, List<String>> fileMessages = new LinkedHashMap<>();
        List<DynamicObject> activeFiles = new ArrayList<>();
        for (DynamicObject file : files) {
            if (!taxFileOpContext.isFailed(file.getLong("id"))) {
                activeFiles.add(file);
            }
        }
        String relateFileKeyInfo = SerializationUtils.toJsonString(
                relateFileKeyInfo(activeFiles, taxFileOpContext.getInfo("iit_employee")));
        for (String entityNumber : SUB_INFO_ENTITIES) {
            Map<Long, DynamicObject> info = taxFileOpContext.getInfo(entityNumber);
            if (info == null) {
                continue;
            }
            // status -> records of the files with that status; record id -> its file id
            Map<String, List<DynamicObject>> recordsByStatus = new LinkedHashMap<>();
            Map<Long, Long> recordFileIds = new HashMap<>();
            for (DynamicObject file : activeFiles) {
                DynamicObject record = info.get(file.getLong("id"));
                if (record == null) {
                    continue;
                }
                record.set("taxfile", file);
                String fileStatus = status == null ? file.getString("status") : status;
                recordsByStatus.computeIfAbsent(fileStatus, k -> new ArrayList<>()).add(record);
                recordFileIds.put(record.getLong("id"), file.getLong("id"));
            }
            recordsByStatus.forEach((fileStatus, records) -> {
                OperateOption option = OperateOption.create();
                taxFileOpContext.getOptionParas().forEach(option::setVariableValue);
                option.setVariableValue("status", fileStatus);
                option.setVariableValue("relateFileKeyInfo", relateFileKeyInfo);
                if (validateOnly) {
                    option.setVariableValue("validate", "1");
                }
                OperationResult result = new OperationServiceImpl().localInvokeOperation("save",
                        records.toArray(new DynamicObject[0]), option);
                result.getRowMessages().forEach((recordId, messages) -> fileMessages
                        .computeIfAbsent(recordFileIds.get(recordId), k -> new ArrayList<>()).addAll(messages));
            });
        }
        return fileMessages;
    }

    /**
     * Per file, keyed by its id and by its boid (as text): its bsed and its person's credential
     * type and number.
     */
    private static Map<String, Map<String, Object>> relateFileKeyInfo(List<DynamicObject> files,
                                                                      Map<Long, DynamicObject> persons) {
        Map<String, Map<String, Object>> keyInfo = new HashMap<>();
        for (DynamicObject file : files) {
            Map<String, Object> fileInfo = new HashMap<>();
            fileInfo.put("bsed", file.getDate("bsed"));
            DynamicObject person = persons == null ? null : persons.get(file.getLong("id"));
            if (person != null) {
                fileInfo.put("iit_employee.credentialstype", Map.of("id", person.getLong("credentialstype.id")));
                fileInfo.put("iit_employee.percrenumber", person.getString("percrenumber"));
            }
            keyInfo.put(String.valueOf(file.getLong("id")), fileInfo);
            keyInfo.put(String.valueOf(file.getLong("boid")), fileInfo);
        }
        return keyInfo;
    }
}
