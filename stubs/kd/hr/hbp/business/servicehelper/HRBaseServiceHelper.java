// Stand-in for the host platform, written from its callers: the rows of each entity, kept in memory
// and shared in the JVM. Queries give copies of the rows that pass every filter.
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private static final Map<String, Map<Long, DynamicObject>> STORE = new ConcurrentHashMap<>();

    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    private Map<Long, DynamicObject> table() {
        return STORE.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return table().values().stream()
                .filter(row -> Arrays.stream(filters).allMatch(filter -> filter.test(row)))
                .map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityName));
        rows.addAll(Arrays.asList(query(selectProperties, filters)));
        return rows;
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = query(selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /** Inserts a row whose id is 0 under a new id, or replaces the row of its id. */
    public void saveOne(DynamicObject row) {
        Map<Long, DynamicObject> table = table();
        if (row.getLong("id") == 0L) {
            row.set("id", table.keySet().stream().mapToLong(Long::longValue).max().orElse(0L) + 1L);
        }
        table.put(row.getLong("id"), row.copy());
    }

    public void save(DynamicObject[] rows) {
        Arrays.stream(rows).forEach(this::saveOne);
    }

    public void delete(Object[] ids) {
        Arrays.stream(ids).forEach(id -> table().remove(Long.valueOf(String.valueOf(id))));
    }

    public void deleteByFilter(QFilter[] filters) {
        delete(Arrays.stream(query("id", filters)).map(row -> row.getLong("id")).toArray());
    }
}
