/*
 * Options for operations the tax application runs on its own behalf: unLimitPermissionOption()
 * marks an operation as needing no permission check of the current user.
 */
package kd.sit.sitbp.business.servicehelper;

import kd.bos.dataentity.OperateOption;

public final class SitDataServiceHelper {

    private SitDataServiceHelper() {
    }

    public static OperateOption unLimitPermissionOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("unlimitpermission", "true");
        return option;
    }
}
