/*
 * Shared state of one tax-file operation, carried from its validators to its end step: the
 * option parameters, the ids of files that failed (with their messages), and per entity number a
 * map of tax-file id -> record (sub-information and the file's person, iit_employee).
 */
package kd.sit.sitbp.common.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxFileOpContext {

    private final Map<String, String> optionParas = new LinkedHashMap<>();

    private final Map<Long, String> failedFiles = new HashMap<>();

    private final Map<String, Map<Long, DynamicObject>> extraInfo = new HashMap<>();

    public void putOptionPara(String key, String value) {
        optionParas.put(key, value);
    }

    public Map<String, String> getOptionParas() {
        return optionParas;
    }

    public void taxFileFail(long taxFileId, String message) {
        failedFiles.merge(taxFileId, message, (old, added) -> old + added);
    }

    public boolean isFailed(long taxFileId) {
        return failedFiles.containsKey(taxFileId);
    }

    /**
     * The records of an entity keyed by tax-file id, or null when none were added.
     */
    public Map<Long, DynamicObject> getInfo(String entityNumber) {
        return extraInfo.get(entityNumber);
    }

    public void addExtraInfo(String entityNumber, Map<Long, DynamicObject> info) {
        extraInfo.computeIfAbsent(entityNumber, k -> new HashMap<>()).putAll(info);
    }

    /**
     * Points each sub-information record at the tax-file id it is keyed under (the person records
     * of iit_employee are not the file's and stay as they are).
     */
    public void reMappingFileId() {
        extraInfo.forEach((entityNumber, info) -> {
            if (!"iit_employee".equals(entityNumber)) {
                info.forEach((fileId, record) -> {
                    DynamicObject taxFile = record.getDynamicObject("taxfile");
                    if (taxFile == null) {
                        taxFile = new DynamicObject("itc_taxfile");
                        record.set("taxfile", taxFile);
                    }
                    taxFile.set("id", fileId);
                });
            }
        });
    }
}
