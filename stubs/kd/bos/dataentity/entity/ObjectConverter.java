/*
 * Stand-in for the host platform's value converter. Dates come from a Date, epoch milliseconds or
 * yyyy-MM-dd text.
 */
package kd.bos.dataentity.entity;

import java.util.Date;

import kd.bos.login.utils.DateUtils;

public final class ObjectConverter {

    private ObjectConverter() {
    }

    public static Object convert(Object value, Class<?> type, boolean allowNull) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == Date.class) {
            if (value instanceof Number) {
                return new Date(((Number) value).longValue());
            }
            String text = value.toString().trim();
            return text.isEmpty() ? null : DateUtils.parseDate(text);
        }
        throw new IllegalArgumentException("cannot convert " + value + " to " + type.getSimpleName());
    }
}
