package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.JsonDatabase;
import kd.bos.orm.query.QFilter;

/**
 * Stands in for the platform: stores rows in the stand-in database; a row without id gets the next free id.
 */
public class SaveServiceHelper {
    public static void save(DynamicObject[] dataEntities) {
        Map<String, List<Map<String, Object>>> tables = JsonDatabase.read();
        for (DynamicObject dataEntity : dataEntities) {
            List<Map<String, Object>> rows = tables.computeIfAbsent(dataEntity.getEntityName(), k -> new ArrayList<>());
            if (dataEntity.getPkValue() == null) {
                // The new id is the table's largest id plus one, where the platform generates its
                // long ids itself.
                dataEntity.set("id", rows.stream().mapToLong(row -> ((Number) row.get("id")).longValue()).max().orElse(0) + 1);
            }
            Map<String, Object> row = JsonDatabase.first(rows, new QFilter("id", "=", dataEntity.getPkValue()).toArray());
            if (row == null) {
                row = new LinkedHashMap<>();
                rows.add(row);
            }
            row.putAll(dataEntity.getValues());
        }
        JsonDatabase.write(tables);
    }
}
