package de.codecrafters.tableview.d;

import de.codecrafters.tableview.c_2;

/**
 * Interface used to provide sort icons based on {@link c_2}.
 *
 */
public interface a_2 {

    /**
     * Impl must return icon ids based on {@link c_2}.
     *
     * @param sortState The sort state to get the icon for.
     * @return Resource id of the drawable to use as header-button icon (0, if no resource be set).
     */
    int a(c_2 sortState);

}
