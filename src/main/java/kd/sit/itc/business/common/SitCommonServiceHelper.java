/*
 * Queries shared by the tax application's operations: the effective versions of tax files.
 */
package kd.sit.itc.business.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class SitCommonServiceHelper {

    private SitCommonServiceHelper() {
    }

    /**
     * Per tax-file boid, its itc_taxfile versions that are future, in effect or past (datastatus
     * 0, 1, 2), oldest bsed first; a boid without such versions has no key.
     */
    public static Map<Long, List<DynamicObject>> getTaxFileEffectRecords(Set<Long> boids) {
        QFilter filter = new QFilter("boid", "in", boids);
        filter.and("datastatus", "in", new String[] {"0", "1", "2"});
        DynamicObject[] files = new HRBaseServiceHelper("itc_taxfile").load(null, new QFilter[] {filter}, "bsed asc");
        Map<Long, List<DynamicObject>> result = new HashMap<>(boids.size());
        for (DynamicObject file : files) {
            result.computeIfAbsent(file.getLong("boid"), k -> new ArrayList<>()).add(file);
        }
        return result;
    }
}
