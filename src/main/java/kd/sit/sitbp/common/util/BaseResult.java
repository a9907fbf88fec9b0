/*
 * Outcome of a service call: success, or failure with its message.
 */
package kd.sit.sitbp.common.util;

public class BaseResult<T> {

    private final boolean success;

    private final String message;

    /**
     * The constructor is private, so instances come only from success() and fail(); T is never
     * stored and only types the result for the caller.
     */
    private BaseResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static <T> BaseResult<T> success() {
        // A success carries an empty message rather than null, so getMessage() is never null here.
        return new BaseResult<>(true, "");
    }

    public static <T> BaseResult<T> fail(String message) {
        return new BaseResult<>(false, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
