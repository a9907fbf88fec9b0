/*
 * Stand-in for the host HR layer's date helpers.
 */
package kd.hr.hbp.common.util;

import java.util.Date;

import kd.bos.login.utils.DateUtils;

public final class HRDateTimeUtils {

    private HRDateTimeUtils() {
    }

    /**
     * The open end of an effective range: 2999-12-31.
     */
    public static Date getSysMaxDate() {
        return DateUtils.parseDate("2999-12-31");
    }
}
