/*
 * What the current user may import tax files into: whether the user is a super user, the
 * business units, tax units and tax-file groups the user holds rights on (from the user's
 * bos_user row), the groups of the tax application, and the default tax region (China).
 */
package kd.sit.itc.business.taxfile;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.constants.TaxFileConstants;

public class TaxFileImportInfo {

    /**
     * The current user's row and the application's groups, each read once per instance.
     */
    private DynamicObject currentUser;

    private Set<Long> appEmpGroupIds;

    public boolean isSuperUser() {
        return currentUser().getBoolean("issuperuser");
    }

    /**
     * The business units the user holds rights on; null (no restriction) for a super user.
     */
    public Set<Long> getOrgIds() {
        return isSuperUser() ? null : userRightIds("permorgs");
    }

    /**
     * The tax units the user holds rights on; null (no restriction) for a super user.
     */
    public Set<Long> getTaxUnitIds() {
        return isSuperUser() ? null : userRightIds("permtaxunits");
    }

    /**
     * The tax-file groups of the tax application (business type "itc").
     */
    public Set<Long> getAppEmpGroupIds() {
        if (appEmpGroupIds == null) {
            appEmpGroupIds = new HashSet<>();
            for (DynamicObject group : new HRBaseServiceHelper("itc_empgroup").query("id",
                    new QFilter[] {new QFilter("businesstype", "=", "itc")})) {
                appEmpGroupIds.add(group.getLong("id"));
            }
        }
        return appEmpGroupIds;
    }

    /**
     * The application's tax-file groups the user may use: all of them for a super user.
     */
    public Set<Long> getEmpGroupIds() {
        Set<Long> ids = new HashSet<>(getAppEmpGroupIds());
        if (!isSuperUser()) {
            ids.retainAll(userRightIds("permempgroups"));
        }
        return ids;
    }

    public DynamicObject getCountryDyn() {
        DynamicObject country = new HRBaseServiceHelper("bd_country").generateEmptyDynamicObject();
        country.set("id", TaxFileConstants.CHINA_COUNTRY_ID);
        return country;
    }

    /**
     * The current user's bos_user row; a user missing from the store has no rights.
     */
    private DynamicObject currentUser() {
        if (currentUser == null) {
            DynamicObject[] users = new HRBaseServiceHelper("bos_user").loadDynamicObjectArray(
                    new QFilter[] {new QFilter("id", "=", RequestContext.get().getCurrUserId())});
            currentUser = users.length == 0 ? new DynamicObject("bos_user") : users[0];
        }
        return currentUser;
    }

    private Set<Long> userRightIds(String collection) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : currentUser().getDynamicObjectCollection(collection)) {
            ids.add(row.getLong("fbasedataid_id"));
        }
        return ids;
    }
}
