/*
 * Stand-in for the host platform's entry collection: the rows of an entry or multi-select field of
 * a data object.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final String entityNumber;

    public DynamicObjectCollection(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * Appends a new empty row and returns it.
     */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entityNumber);
        add(row);
        return row;
    }

    DynamicObjectCollection copy() {
        DynamicObjectCollection copy = new DynamicObjectCollection(entityNumber);
        forEach(row -> copy.add(row.copy()));
        return copy;
    }
}
