package de.codecrafters.tableview.a;

/**
 * Deprecated interface that provides an int value for a table row.
 *
 */
@Deprecated
public interface a_2<T> {

    /**
     * Returns the value for the given row.
     *
     * @param rowIndex The index of the row.
     * @param rowData The data item of the row.
     * @return The value for the row.
     */
    int a(int rowIndex, T rowData);

}
