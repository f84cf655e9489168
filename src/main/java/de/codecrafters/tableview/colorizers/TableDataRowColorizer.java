package de.codecrafters.tableview.colorizers;

/**
 * Deprecated interface that provides an int value for a table row.
 *
 */
@Deprecated
public interface TableDataRowColorizer<T> {

    /**
     * Returns the value for the given row.
     *
     * @param rowIndex The index of the row.
     * @param rowData The data item of the row.
     * @return The value for the row.
     */
    int getRowColor(int rowIndex, T rowData);

}
