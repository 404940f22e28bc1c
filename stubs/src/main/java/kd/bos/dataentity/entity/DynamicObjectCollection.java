// Stand-in for the host platform (kd.bos API): the rows of an entry (or of a query result).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final String entityName;

    public DynamicObjectCollection(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entityName);
        add(row);
        return row;
    }

    DynamicObjectCollection copy() {
        DynamicObjectCollection copy = new DynamicObjectCollection(entityName);
        forEach(row -> copy.add(row.copy()));
        return copy;
    }
}
