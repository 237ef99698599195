package kd.bos.db;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.orm.query.QFilter;

/**
 * Stands in for the platform's database: the JSON file {"entity": [row, ...], ...}
 * whose path is the system property "db", read on each load and written on each save.
 */
public class JsonDatabase {
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    public static Map<String, List<Map<String, Object>>> read() {
        try {
            return MAPPER.readValue(file(), new TypeReference<Map<String, List<Map<String, Object>>>>() { });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void write(Map<String, List<Map<String, Object>>> tables) {
        try {
            MAPPER.writeValue(file(), tables);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Map<String, Object> first(List<Map<String, Object>> rows, QFilter[] filters) {
        return rows.stream().filter(row -> Arrays.stream(filters).allMatch(filter -> filter.matches(row))).findFirst().orElse(null);
    }

    private static File file() {
        return new File(System.getProperty("db"));
    }
}
