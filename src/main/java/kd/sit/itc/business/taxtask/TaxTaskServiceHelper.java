/*
 * Snapshots of tax tasks: createTaxTaskSnapshot replaces each task's itc_taxtasksnapshot rows by
 * one row per tax category entry of the task (taxtask, taxcategory, taxdatanum) and keeps them in
 * a cache by task id; clearCache drops a task's entry.
 */
package kd.sit.itc.business.taxtask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class TaxTaskServiceHelper {

    /**
     * Task id -> its snapshot rows.
     */
    private static final Map<Long, List<DynamicObject>> SNAPSHOT_CACHE = new ConcurrentHashMap<>();

    private TaxTaskServiceHelper() {
    }

    public static void createTaxTaskSnapshot(DynamicObject[] taxTasks) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxtasksnapshot");
        for (DynamicObject taxTask : taxTasks) {
            long taskId = taxTask.getLong("id");
            helper.deleteByFilter(new QFilter[] {new QFilter("taxtask.id", "=", taskId)});
            List<DynamicObject> snapshots = new ArrayList<>();
            for (DynamicObject entry : taxTask.getDynamicObjectCollection("taxtaskcatgentry")) {
                DynamicObject taskRef = new DynamicObject("itc_taxtask");
                taskRef.set("id", taskId);
                DynamicObject snapshot = helper.generateEmptyDynamicObject();
                snapshot.set("taxtask", taskRef);
                snapshot.set("taxcategory", entry.get("taxcategory"));
                snapshot.set("taxdatanum", entry.get("taxdatanum"));
                snapshots.add(snapshot);
            }
            helper.save(snapshots.toArray(new DynamicObject[0]));
            SNAPSHOT_CACHE.put(taskId, snapshots);
        }
    }

    public static void clearCache(long taskId) {
        SNAPSHOT_CACHE.remove(taskId);
    }
}
