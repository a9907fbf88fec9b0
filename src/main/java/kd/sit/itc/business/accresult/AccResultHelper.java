/*
 * Data of accumulated results: deletes the accumulated details (itc_accdetail) of given results.
 */
package kd.sit.itc.business.accresult;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class AccResultHelper {

    private AccResultHelper() {
    }

    public static void deleteAccDetailByAccResultIds(Set<Long> accResultIds) {
        new HRBaseServiceHelper("itc_accdetail").deleteByFilter(new QFilter[] {new QFilter("accresult.id", "in", accResultIds)});
    }
}
