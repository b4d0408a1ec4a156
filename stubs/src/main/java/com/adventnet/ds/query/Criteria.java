// Stand-in for the query library's Criteria: a column compared with a value (comparator 0: equal, 4: greater or equal).
package com.adventnet.ds.query;

public class Criteria {

    private final Column column;
    private final Object value;
    private final int comparator;

    public Criteria(final Column column, final Object value, final int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }
}
