// Stand-in for the persistence framework's DataObject: the rows of a query's result, by table.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataObject {

    private final Map<String, List<Row>> rows = new HashMap<>();

    public void addRow(final String tableName, final Row row) {
        rows.computeIfAbsent(tableName, name -> new ArrayList<>()).add(row);
    }

    /** The table's first row, or null when it has none. */
    public Row getRow(final String tableName) {
        final Iterator<Row> tableRows = getRows(tableName);
        return tableRows.hasNext() ? tableRows.next() : null;
    }

    /** The table's first row whose column equals the criteria's value, or null. */
    public Row getRow(final String tableName, final Criteria criteria) {
        for (Row row : rows.getOrDefault(tableName, Collections.emptyList())) {
            if (String.valueOf(criteria.getValue()).equals(row.getString(criteria.getColumn().getColumnName()))) {
                return row;
            }
        }
        return null;
    }

    public Iterator<Row> getRows(final String tableName) {
        return rows.getOrDefault(tableName, Collections.emptyList()).iterator();
    }
}
