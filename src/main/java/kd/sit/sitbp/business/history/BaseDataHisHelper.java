/*
 * Versioned base data (rows with boid, iscurrentversion, bsed/bsled and datastatus): the filter
 * for current versions, and storing rows as versions of their business object, with boid
 * defaulting to the row's id and datastatus following bsed/bsled against today (0 future,
 * 1 in effect, 2 past).
 */
package kd.sit.sitbp.business.history;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.lang3.time.DateUtils;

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
        Date today = DateUtils.truncate(new Date(), Calendar.DATE);
        for (DynamicObject row : rows) {
            if (row.getLong("boid") == 0L) {
                row.set("boid", row.getLong("id"));
            }
            Date bsed = row.getDate("bsed");
            Date bsled = row.getDate("bsled");
            if (bsed != null && bsed.after(today)) {
                row.set("datastatus", "0");
            } else if (bsled != null && bsled.before(today)) {
                row.set("datastatus", "2");
            } else {
                row.set("datastatus", "1");
            }
        }
        String entityNumber = rows.get(0).getDataEntityType().getName();
        new HRBaseServiceHelper(entityNumber).save(rows.toArray(new DynamicObject[0]));
    }
}
