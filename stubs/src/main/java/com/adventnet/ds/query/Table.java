// Stand-in for the query library's Table: a table named in a query.
package com.adventnet.ds.query;

public class Table {

    private final String tableName;

    public Table(final String tableName) {
        this.tableName = tableName;
    }

    public static Table getTable(final String tableName) {
        return new Table(tableName);
    }

    public String getTableName() {
        return tableName;
    }
}
