/*
 * Constants of the tax file: START_EMPDATE is the earliest employment date (July 2020) for which
 * the year-of-employment situation may be filled in, and CHINA_COUNTRY_ID is the bd_country id of
 * China, the default tax region.
 */
package kd.sit.itc.common.constants;

import java.util.Date;

import kd.bos.login.utils.DateUtils;

public final class TaxFileConstants {

    public static final Date START_EMPDATE = DateUtils.parseDate("2020-07-01");

    public static final long CHINA_COUNTRY_ID = 1000001L;

    private TaxFileConstants() {
    }
}
