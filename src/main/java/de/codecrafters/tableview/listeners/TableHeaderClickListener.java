package de.codecrafters.tableview.listeners;

/**
 * Interface used to trace a header click event.
 *
 */
public interface TableHeaderClickListener {

    /**
     * Gets triggered whenever someone clicked on a header view.
     *
     * @param columnIndex The index of the column the clicked header cell is located in.
     */
    void onHeaderClicked(int columnIndex);

}
