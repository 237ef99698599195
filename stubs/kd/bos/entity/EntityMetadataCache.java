package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;

/**
 * Stands in for the platform: entity metadata, read from the schema "/<entity>.properties"
 * on the class path, one line a field: empty for a plain field, "date", or the base entity.
 */
public class EntityMetadataCache {
    /**
     * This stub builds the fields from a properties file on each call and caches nothing, where
     * the platform serves designed entity metadata.
     */
    public static EntityType getDataEntityType(String name) {
        Properties schema = new Properties();
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/" + name + ".properties")) {
            schema.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (String field : schema.stringPropertyNames()) {
            String type = schema.getProperty(field).trim();
            fields.put(field, type.isEmpty() ? new IDataEntityProperty() { }
                    : "date".equals(type) ? new DateProp() : new BasedataProp(type));
        }
        return new EntityType(fields);
    }

    public static class EntityType {
        private final Map<String, IDataEntityProperty> allFields;

        EntityType(Map<String, IDataEntityProperty> allFields) {
            this.allFields = allFields;
        }

        public Map<String, IDataEntityProperty> getAllFields() {
            return allFields;
        }
    }
}
