// Stand-in for the persistence framework's Row: the values of one table's columns in one result row.
package com.adventnet.persistence;

import java.util.HashMap;
import java.util.Map;

public class Row {

    private final Map<String, Object> values = new HashMap<>();

    public void set(final String columnName, final Object value) {
        values.put(columnName, value);
    }

    /** null for SQL NULL. */
    public String getString(final String columnName) {
        final Object value = values.get(columnName);
        return value == null ? null : value.toString();
    }

    /** null for SQL NULL. */
    public Long getLong(final String columnName) {
        final Object value = values.get(columnName);
        return value == null ? null : ((Number) value).longValue();
    }
}
