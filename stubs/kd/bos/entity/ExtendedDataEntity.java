// Stand-in for the host platform, written from its callers: a row handed to a validator.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The row's id. */
    public Object getBillPkId() {
        return dataEntity.getLong("id");
    }
}
