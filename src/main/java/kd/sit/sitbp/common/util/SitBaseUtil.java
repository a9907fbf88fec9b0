/*
 * Fills the system properties of a new record: creator and modifier are the current user (a
 * bos_user reference), createtime and modifytime are now.
 */
package kd.sit.sitbp.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public final class SitBaseUtil {

    private SitBaseUtil() {
    }

    public static void initSystemProp(DynamicObject dynamicObject) {
        DynamicObject currUser = new DynamicObject("bos_user");
        currUser.set("id", RequestContext.get().getCurrUserId());
        Date now = new Date();
        dynamicObject.set("creator", currUser);
        dynamicObject.set("createtime", now);
        dynamicObject.set("modifier", currUser);
        dynamicObject.set("modifytime", now);
    }
}
