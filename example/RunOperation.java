/*
 * Runs one operation the way the host does when a user runs it on a form. It reads a JSON file:
 * {"user": 1, "store": {entity: [rows]}, "entity": ..., "operation": ..., "option": {...},
 * "data": [rows]}, fills the store, builds the rows (a row whose id is stored is that stored row
 * with the given fields laid over it; any other row is new), runs the operation through
 * OperationServiceImpl, and prints the result with each row's messages, then every store entity.
 * JSON objects become referenced objects, arrays of objects entry rows, yyyy-MM-dd text dates.
 */

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads the JSON with one shared mapper, saves every "store" entity first so the "data" lookups by
 * id can find those rows, then builds the operation's rows and options and calls the operation
 * locally on this thread's request context. Afterwards it loads every entity back from the store,
 * so saves made by the operation appear in the output. toValue and toObject turn JSON values into
 * field values recursively, and toJson turns stored objects back into that JSON shape.
 */
public final class RunOperation {

    /**
     * Only text that is wholly four, two and two digits joined by hyphens becomes a date; text
     * with a one-digit month or extra characters stays a string.
     */
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    /**
     * Whole numbers arrive as Long, so the Number cast for "user" and long id fields work, and
     * decimals arrive as BigDecimal, so ratios keep their exact digits.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.USE_LONG_FOR_INTS, DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws IOException {
        Map<String, Object> input = MAPPER.readValue(new File(args[0]), Map.class);
        // Without "user" the current user id is 0.
        RequestContext.get().setCurrUserId(((Number) input.getOrDefault("user", 0L)).longValue());
        Map<String, List<Map<String, Object>>> store = (Map<String, List<Map<String, Object>>>) input.getOrDefault("store", Map.of());
        // Each entity's rows go to the store in one save call.
        store.forEach((entity, rows) -> new HRBaseServiceHelper(entity).save(
                rows.stream().map(row -> toObject(entity, row)).toArray(DynamicObject[]::new)));

        String entity = (String) input.get("entity");
        String operation = (String) input.get("operation");
        OperateOption option = OperateOption.create();
        ((Map<String, Object>) input.getOrDefault("option", Map.of())).forEach((name, value) ->
                option.setVariableValue(name, value instanceof String ? (String) value : MAPPER.valueToTree(value).toString()));
        List<DynamicObject> data = new ArrayList<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) input.get("data")) {
            // A row without an id, or whose id has no stored row, starts as a new object; its id
            // is still set by the loop below.
            DynamicObject[] stored = row.get("id") == null ? new DynamicObject[0] : new HRBaseServiceHelper(entity)
                    .loadDynamicObjectArray(new QFilter[] {new QFilter("id", "=", row.get("id"))});
            DynamicObject object = stored.length == 0 ? new DynamicObject(entity) : stored[0];
            row.forEach((name, value) -> object.set(name, toValue(name, value)));
            data.add(object);
        }

        OperationResult result = new OperationServiceImpl().localInvokeOperation(operation, data.toArray(new DynamicObject[0]), option);
        // Success is checked before cancel, so any result that is neither is reported as failed.
        System.out.println(entity + "." + operation + ": " + (result.isSuccess() ? "success" : result.isCancel() ? "cancelled" : "failed")
                + (result.getMessage().isEmpty() ? "" : " - " + result.getMessage()));
        result.getRowMessages().forEach((id, messages) -> messages.forEach(message -> System.out.println("  row " + id + ": " + message)));
        // Sorted so the entities print in name order.
        for (String number : new TreeSet<>(HRBaseServiceHelper.getEntityNumbers())) {
            // A null filter loads every row of the entity.
            DynamicObject[] rows = new HRBaseServiceHelper(number).loadDynamicObjectArray(null);
            if (rows.length > 0) {
                System.out.println(number + ":");
            }
            for (DynamicObject row : rows) {
                System.out.println("  " + MAPPER.writeValueAsString(toJson(row)));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object toValue(String name, Object value) {
        if (value instanceof Map) {
            return toObject(name, (Map<String, Object>) value);
        }
        // An empty list also passes allMatch and becomes an empty entry collection; a list mixing
        // objects and plain values stays a list.
        if (value instanceof List && ((List<?>) value).stream().allMatch(Map.class::isInstance)) {
            DynamicObjectCollection rows = new DynamicObjectCollection(name);
            ((List<Map<String, Object>>) value).forEach(row -> rows.add(toObject(name, row)));
            return rows;
        }
        return value instanceof String && DATE.matcher((String) value).matches() ? DateUtils.parseDate((String) value) : value;
    }

    /**
     * A nested object takes its field's name as its entity name, and its own fields are converted
     * the same way.
     */
    private static DynamicObject toObject(String entity, Map<String, Object> fields) {
        DynamicObject object = new DynamicObject(entity);
        fields.forEach((name, value) -> object.set(name, toValue(name, value)));
        return object;
    }

    private static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            Map<String, Object> fields = new LinkedHashMap<>();
            for (String name : new ArrayList<>(object.getDataEntityType().getProperties().keySet())) {
                // Null fields are left out of the printed JSON.
                if (object.get(name) != null) {
                    fields.put(name, toJson(object.get(name)));
                }
            }
            return fields;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(RunOperation::toJson).toArray();
        }
        // Dates print as yyyy-MM-dd, the same form that the input parsing accepts.
        return value instanceof Date ? DateUtils.formatDate((Date) value, "yyyy-MM-dd") : value;
    }
}
