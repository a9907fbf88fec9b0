/*
 * Date helpers of the tax application: whether two effective ranges overlap, and a date's year
 * and month as the number yyyyMM.
 */
package kd.sit.sitbp.common.util;

import java.util.Calendar;
import java.util.Date;

public final class SitDateUtil {

    private SitDateUtil() {
    }

    /**
     * True when start1..end1 and start2..end2 share a day; a null bound is open.
     */
    public static boolean isDateRangeOverlap(Date start1, Date end1, Date start2, Date end2) {
        return (start1 == null || end2 == null || !start1.after(end2))
                && (start2 == null || end1 == null || !start2.after(end1));
    }

    /**
     * The date's year and month as yyyyMM, e.g. 202007; 0 for no date.
     */
    public static int toYearMonth(Date date) {
        if (date == null) {
            return 0;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH) + 1;
    }
}
