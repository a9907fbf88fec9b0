/*
 * Stand-in for the host platform's data object: a schemaless row of one entity type, kept as a
 * map. Reads take dotted paths through referenced objects ("taxfile.employee.id"); a missing step
 * gives null (0, false, "").
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    private final DataEntityState state = new DataEntityState();

    public DynamicObject(String entityNumber) {
        this.type = DynamicObjectType.of(entityNumber);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /**
     * The platform's DynamicObject throws when a name is not a property declared by its type; this
     * stub gives null, exactly as for a declared property that was never set.
     */
    public Object get(String path) {
        Object current = this;
        for (String step : path.split("\\.")) {
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            current = ((DynamicObject) current).values.get(step.trim());
        }
        return current;
    }

    /**
     * The platform's DynamicObject rejects a name that its type does not declare; this stub
     * accepts any name and adds it to the type that every object of this entity shares.
     */
    public void set(String name, Object value) {
        values.put(name, value);
        type.addProperty(name);
    }

    public long getLong(String path) {
        Object value = get(path);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value instanceof String && !((String) value).isEmpty() ? new BigDecimal((String) value).longValue() : 0L;
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public BigDecimal getBigDecimal(String path) {
        Object value = get(path);
        return value == null || "".equals(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public String getString(String path) {
        Object value = get(path);
        if (value == null) {
            return "";
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : "true".equals(value) || "1".equals(value);
    }

    public Date getDate(String path) {
        return (Date) ObjectConverter.convert(get(path), Date.class, true);
    }

    public DynamicObject getDynamicObject(String path) {
        Object value = get(path);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (!(value instanceof DynamicObjectCollection)) {
            value = new DynamicObjectCollection(name);
            set(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    /**
     * A deep copy, as the store hands out and keeps; the copy is not marked as read from the
     * database.
     */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type.getName());
        values.forEach((name, value) -> copy.values.put(name, copyValue(value)));
        return copy;
    }

    static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).copy();
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).copy();
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
