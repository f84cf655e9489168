package de.codecrafters.tableview.providers;

import android.graphics.drawable.Drawable;

/**
 * Supplies a drawable per row, chosen from the row index and row data.
 */
public interface TableDataRowBackgroundProvider<T> {

    /**
     * Impl must return drawable based on row index and row data.
     *
     * @param rowIndex The index of the row to generate the drawable for.
     * @param rowData The data item of the row to generate the drawable for.
     * @return The drawable to use for the row.
     */
    Drawable getRowBackground(int rowIndex, T rowData);

}
