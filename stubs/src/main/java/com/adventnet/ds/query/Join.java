// Stand-in for the query library's Join: joins a table to another on pairs of columns (type 1: inner).
package com.adventnet.ds.query;

public class Join {

    private final String baseTableName;
    private final String referencedTableName;
    private final String[] baseTableColumns;
    private final String[] referencedTableColumns;

    /**
     * joinType is ignored in this stub; the query library's Join keeps the type.
     */
    public Join(final String baseTableName, final String referencedTableName, final String[] baseTableColumns,
            final String[] referencedTableColumns, final int joinType) {
        this.baseTableName = baseTableName;
        this.referencedTableName = referencedTableName;
        this.baseTableColumns = baseTableColumns;
        this.referencedTableColumns = referencedTableColumns;
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    public String getReferencedTableName() {
        return referencedTableName;
    }

    public String[] getBaseTableColumns() {
        return baseTableColumns;
    }

    public String[] getReferencedTableColumns() {
        return referencedTableColumns;
    }
}
