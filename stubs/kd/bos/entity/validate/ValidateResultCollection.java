/*
 * Stand-in for the host platform's validation results: error messages per row index.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ValidateResultCollection {

    private final Map<Integer, List<String>> messages = new TreeMap<>();

    public void addMessage(int dataIndex, String message) {
        messages.computeIfAbsent(dataIndex, k -> new ArrayList<>()).add(message);
    }

    public HashSet<Integer> getErrorDataIndexs() {
        return new HashSet<>(messages.keySet());
    }

    public Map<Integer, List<String>> getMessages() {
        return messages;
    }
}
