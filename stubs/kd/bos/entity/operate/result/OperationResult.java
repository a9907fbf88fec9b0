/*
 * Stand-in for the host platform's operation result: success, cancelled, the failure message, and
 * the validation messages per row id.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OperationResult {

    private boolean success = true;

    private boolean cancel;

    private String message = "";

    private final Map<Long, List<String>> rowMessages = new LinkedHashMap<>();

    public boolean isSuccess() {
        return success;
    }

    public boolean isCancel() {
        return cancel;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Validation messages keyed by row id (new rows that kept id 0 share one key).
     */
    public Map<Long, List<String>> getRowMessages() {
        return rowMessages;
    }

    public void addRowMessages(long id, List<String> messages) {
        rowMessages.computeIfAbsent(id, k -> new ArrayList<>()).addAll(messages);
        success = false;
    }

    public void cancel() {
        cancel = true;
        success = false;
    }

    public void fail(String message) {
        this.message = message;
        success = false;
    }
}
