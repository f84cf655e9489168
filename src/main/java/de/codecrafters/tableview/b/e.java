package de.codecrafters.tableview.b;

/**
 * Interface used to trace a header click event.
 *
 */
public interface e {

    /**
     * Gets triggered whenever someone clicked on a header view.
     *
     * @param columnIndex The index of the column the clicked header cell is located in.
     */
    void a(int columnIndex);

}
