package de.codecrafters.tableview.listeners;

/**
 * Interface used to trace the user interaction with an specific table view row.
 *
 */
public interface TableDataLongClickListener<T> {

    /**
     * Long clicking on a row triggers this method.
     *
     * @param rowIndex The row index that was long clicked.
     * @param clickedData The actual data that was clicked.
     * @return True if the callback consumed the long click, false otherwise.
     */
    boolean onDataLongClicked(int rowIndex, T clickedData);
}
