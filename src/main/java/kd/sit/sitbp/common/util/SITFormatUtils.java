/*
 * Format checks of the tax application's text fields.
 */
package kd.sit.sitbp.common.util;

import java.util.regex.Pattern;

public final class SITFormatUtils {

    /**
     * A mainland mobile number: 11 digits starting with 1.
     */
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");

    private SITFormatUtils() {
    }

    public static boolean checkPhone(String phone) {
        return PHONE.matcher(phone).matches();
    }
}
