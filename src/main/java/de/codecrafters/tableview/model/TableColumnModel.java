package de.codecrafters.tableview.model;

/**
 * This is simple model used to describe the columns of table view implementations.
 *
 */
public interface TableColumnModel {

    /**
     * Must return the column count based on this column model.
     *
     * @return The number of columns.
     */
    int getColumnCount();

    /**
     * Sets the column count based on this column model.
     *
     * @param columnCount The new amount of columns.
     */
    void setColumnCount(int columnCount);

    /**
     * Must return the column width based on this column model.
     *
     * @param columnIndex Index of the column in question.
     * @param totalWidth The width of the table measured on its own (without padding and scrolling offset).
     *
     * @return The width of the column in question.
     */
    int getColumnWidth(int columnIndex, int totalWidth);

}
