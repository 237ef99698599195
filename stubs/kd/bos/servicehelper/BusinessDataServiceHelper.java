package kd.bos.servicehelper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.JsonDatabase;
import kd.bos.orm.query.QFilter;

/**
 * Stands in for the platform: loads rows of an entity from the stand-in database.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        List<Map<String, Object>> rows = JsonDatabase.read().getOrDefault(entityName, Collections.emptyList());
        Map<String, Object> row = JsonDatabase.first(rows, filters);
        if (row == null) {
            return null;
        }
        DynamicObject dataEntity = new DynamicObject(entityName);
        for (String field : selectFields.split(",")) {
            if (row.containsKey(field)) {
                dataEntity.set(field, row.get(field));
            }
        }
        return dataEntity;
    }

    /**
     * Here this reads the file on each call, just like loadSingle, where the platform may answer
     * from its cache.
     */
    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, selectFields, filters);
    }
}
