/*
 * An effective date range, start to end; a null end is open.
 */
package kd.sit.sitbp.common.model;

import java.util.Date;

public class DateRange {

    private final Date startDate;

    private final Date endDate;

    public DateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
