// Stand-in for the host platform, written from its callers: a list of rows of one type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType type;

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    /** Adds an empty row of the collection's type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    DynamicObjectCollection copy() {
        DynamicObjectCollection copy = new DynamicObjectCollection(type);
        forEach(row -> copy.add(row.copy()));
        return copy;
    }
}
