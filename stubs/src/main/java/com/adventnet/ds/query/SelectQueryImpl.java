// Stand-in for the query library's SelectQueryImpl: the columns, joins and criteria of one SELECT.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl {

    private final Table baseTable;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(final Table baseTable) {
        this.baseTable = baseTable;
    }

    public void addSelectColumn(final Column column) {
        selectColumns.add(column);
    }

    public void addJoin(final Join join) {
        joins.add(join);
    }

    public void setCriteria(final Criteria criteria) {
        this.criteria = criteria;
    }

    public Table getBaseTable() {
        return baseTable;
    }

    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    public List<Join> getJoins() {
        return joins;
    }

    public Criteria getCriteria() {
        return criteria;
    }
}
