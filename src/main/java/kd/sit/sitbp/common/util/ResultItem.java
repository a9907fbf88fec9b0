/*
 * One item of a batch result: the item's data and its message.
 */
package kd.sit.sitbp.common.util;

public class ResultItem<T> {

    private final T data;

    private final String message;

    public ResultItem(T data, String message) {
        this.data = data;
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
