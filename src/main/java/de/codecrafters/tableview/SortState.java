package de.codecrafters.tableview;

/**
 * Enum describing the sort state of a table column.
 *
 */
public enum SortState {
    /** The column has no comparator and cannot be sorted. */
    NOT_SORTABLE,
    /** The column has a comparator but the rows are not sorted by it. */
    SORTABLE,
    /** The rows are sorted ascending by this column. */
    SORTED_ASC,
    /** The rows are sorted descending by this column. */
    SORTED_DESC
}
