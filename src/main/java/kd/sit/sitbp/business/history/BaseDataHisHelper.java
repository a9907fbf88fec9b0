/*
 * Versioned base data (rows with boid, iscurrentversion, bsed/bsled and datastatus): the filter
 * for current versions, and storing rows as versions of their business object, with boid
 * defaulting to the row's id; the data service's save of a versioned row sets its open bsled and
 * its datastatus from bsed/bsled against today.
 */
package kd.sit.sitbp.business.history;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class BaseDataHisHelper {

    private BaseDataHisHelper() {
    }

    /**
     * A new filter on each call, so callers may and() to it: current versions only.
     */
    public static QFilter getHisCurrFilter() {
        return new QFilter("iscurrentversion", "=", Boolean.TRUE);
    }

    /**
     * Stores the rows, all of one entity, as versions of their business object.
     */
    public static void createDataVersions(List<DynamicObject> rows, OperateOption option) {
        for (DynamicObject row : rows) {
            if (row.getLong("boid") == 0L) {
                row.set("boid", row.getLong("id"));
            }
        }
        String entityNumber = rows.get(0).getDataEntityType().getName();
        new HRBaseServiceHelper(entityNumber).save(rows.toArray(new DynamicObject[0]));
    }
}
