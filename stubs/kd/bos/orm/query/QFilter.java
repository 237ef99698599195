package kd.bos.orm.query;

import java.util.Map;

/**
 * Stands in for the platform: an equality condition; a row matches when the values are equal as text.
 */
public class QFilter {
    private final String property;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    public boolean matches(Map<String, Object> row) {
        return String.valueOf(row.get(property)).equals(String.valueOf(value));
    }
}
