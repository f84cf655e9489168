package de.codecrafters.tableview.listeners;

/**
 * Interface used to trace the user interaction with an specific table view row.
 *
 */
public interface TableDataClickListener<T> {

    /**
     * Clicking on a row triggers this method.
     *
     * @param rowIndex The row index that was clicked.
     * @param clickedData The actual data that was clicked.
     */
    void onDataClicked(int rowIndex, T clickedData);

}
