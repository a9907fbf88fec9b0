/*
 * Constants of the tax file: START_EMPDATE is the earliest employment date (July 2020) for which
 * the year-of-employment situation may be filled in.
 */
package kd.sit.itc.common.constants;

import java.util.Date;

import kd.bos.login.utils.DateUtils;

public final class TaxFileConstants {

    public static final Date START_EMPDATE = DateUtils.parseDate("2020-07-01");

    private TaxFileConstants() {
    }
}
