/*
 * Yes/no flags as the tax application stores them in text options and fields: "1" is yes.
 */
package kd.sit.sitbp.common.enums;

public enum YesOrNoEnum {

    YES("1");

    private final String value;

    YesOrNoEnum(String value) {
        this.value = value;
    }

    public static boolean isYes(String value) {
        return YES.value.equals(value);
    }
}
