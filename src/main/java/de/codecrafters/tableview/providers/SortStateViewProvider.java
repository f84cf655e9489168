package de.codecrafters.tableview.providers;

import de.codecrafters.tableview.SortState;

/**
 * Interface used to provide sort icons based on {@link SortState}.
 *
 */
public interface SortStateViewProvider {

    /**
     * Impl must return icon ids based on {@link SortState}.
     *
     * @param sortState The sort state to get the icon for.
     * @return Resource id of the drawable to use as header-button icon (0, if no resource be set).
     */
    int getSortStateViewResource(SortState sortState);

}
