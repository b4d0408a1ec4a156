/*
 * Turns a SelectQueryImpl into SQL text and reads the result back into a DataObject. get builds
 * the select list as alias.column, adds one INNER JOIN per Join and at most one WHERE condition,
 * and runs the statement on the connection that RelationalAPI hands out. Each result row is then
 * split by table alias into Rows, which callers read back through DataObject.getRow under those
 * aliases.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Runs select queries on the persistence connection. */
public final class DataAccessUtil {

    private static final DataAccessUtil INSTANCE = new DataAccessUtil();

    private DataAccessUtil() {
    }

    public static DataAccessUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the query as one SELECT with inner joins, the criteria value bound as a parameter. Each
     * result row gives one Row per table of the select list, under the query's column names.
     */
    public DataObject get(final SelectQueryImpl query) throws Exception {
        // This list fixes both the order of the SQL select list and the 1-based index used to read
        // each value back further down.
        final List<Column> columns = query.getSelectColumns();
        final StringBuilder sql = new StringBuilder("SELECT ")
                .append(columns.stream().map(DataAccessUtil::qualified).collect(Collectors.joining(", ")))
                .append(" FROM ").append(query.getBaseTable().getTableName());
        // Columns are paired by position. For example, a join from T1 to T2 on base columns {A, B}
        // and referenced columns {X, Y} gives "INNER JOIN T2 ON T1.A = T2.X AND T1.B = T2.Y".
        for (Join join : query.getJoins()) {
            sql.append(" INNER JOIN ").append(join.getReferencedTableName()).append(" ON ");
            for (int i = 0; i < join.getBaseTableColumns().length; i++) {
                sql.append(i == 0 ? "" : " AND ")
                        .append(join.getBaseTableName()).append('.').append(join.getBaseTableColumns()[i]).append(" = ")
                        .append(join.getReferencedTableName()).append('.').append(join.getReferencedTableColumns()[i]);
            }
        }
        final Criteria criteria = query.getCriteria();
        if (criteria != null) {
            // Only the comparator codes known to operator are accepted, and any other code throws
            // before a statement is prepared. For example, comparator 4 on
            // CentralDataInfo.IMPORTEDTIME gives " WHERE CentralDataInfo.IMPORTEDTIME >= ?".
            sql.append(" WHERE ").append(qualified(criteria.getColumn())).append(operator(criteria.getComparator())).append('?');
        }
        final DataObject dataObject = new DataObject();
        // Try-with-resources closes only the statement. The connection belongs to RelationalAPI
        // and stays open for later queries.
        try (PreparedStatement statement = RelationalAPI.getInstance().getConnection().prepareStatement(sql.toString())) {
            if (criteria != null) {
                // The value is bound as parameter 1 rather than written into the SQL text, so it
                // needs no quoting.
                statement.setObject(1, criteria.getValue());
            }
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    // A fresh map is made per result row, so two columns with the same alias fill
                    // one Row. LinkedHashMap keeps the tables in the order they first appear in
                    // the select list.
                    final Map<String, Row> rowsByTable = new LinkedHashMap<>();
                    for (int i = 0; i < columns.size(); i++) {
                        final Column column = columns.get(i);
                        // Rows are keyed by the column's table alias, not by the base table name,
                        // so callers must ask the DataObject for the alias they used when building
                        // the Column.
                        rowsByTable.computeIfAbsent(column.getTableAlias(), table -> new Row()).set(column.getColumnName(), result.getObject(i + 1));
                    }
                    // Each result row adds one Row per alias. For example, three result rows over
                    // two aliases leave three Rows under each alias.
                    rowsByTable.forEach(dataObject::addRow);
                }
            }
        }
        return dataObject;
    }

    private static String qualified(final Column column) {
        return column.getTableAlias() + "." + column.getColumnName();
    }

    /**
     * Only two codes are mapped: 0 gives equality and 4 gives greater-or-equal.
     */
    private static String operator(final int comparator) {
        switch (comparator) {
            case 0:
                return " = ";
            case 4:
                return " >= ";
            default:
                throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
    }
}
