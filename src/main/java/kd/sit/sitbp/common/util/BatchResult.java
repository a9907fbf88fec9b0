/*
 * Outcome of a call over a batch of data: the batch as a whole succeeds or fails with a message,
 * and a batch that succeeds lists the items that failed, each with its data and message.
 */
package kd.sit.sitbp.common.util;

import java.util.ArrayList;
import java.util.List;

public class BatchResult<T> {

    private boolean success = true;

    private String message = "";

    private final List<ResultItem<T>> failResultOriginal = new ArrayList<>();

    public static <T> BatchResult<T> fail(String message) {
        BatchResult<T> result = new BatchResult<>();
        result.success = false;
        result.message = message;
        return result;
    }

    public void addFail(T data, String message) {
        failResultOriginal.add(new ResultItem<>(data, message));
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<ResultItem<T>> getFailResultOriginal() {
        return failResultOriginal;
    }
}
