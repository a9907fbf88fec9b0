/*
 * Stand-in for the host platform's entity type: its number, and the property names set on any
 * object of that type, each keyed by itself.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DynamicObjectType {

    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    private final String name;

    private final Map<String, String> properties = Collections.synchronizedMap(new LinkedHashMap<>());

    private DynamicObjectType(String name) {
        this.name = name;
    }

    public static DynamicObjectType of(String name) {
        return TYPES.computeIfAbsent(name, DynamicObjectType::new);
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void addProperty(String property) {
        properties.put(property, property);
    }
}
