/*
 * Date display of the tax application's fields: a date field's value as yyyy-MM-dd.
 */
package kd.sit.sitbp.common.util;

import java.util.Date;

import kd.bos.login.utils.DateUtils;

public final class SITInteDateTimeUtil {

    private SITInteDateTimeUtil() {
    }

    /**
     * The date as the given field of the given entity shows it; every date field shows yyyy-MM-dd.
     */
    public static String formatDate(String entityNumber, String field, Date date) {
        return DateUtils.formatDate(date, "yyyy-MM-dd");
    }
}
