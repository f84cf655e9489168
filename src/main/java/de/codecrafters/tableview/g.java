package de.codecrafters.tableview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the adapters that provide the header cell views of a {@link SortableTableView}.
 *
 */
public abstract class g {

    private final Context a;

    public g(Context context) {
        this.a = context;
    }

    public Context getContext() {
        return a;
    }

    /**
     * Impl must return the header cell view of the given column.
     *
     * @param columnIndex The index of the column.
     * @param parentView The view the header cell is put in.
     * @return The header cell view.
     */
    public abstract View a(int columnIndex, ViewGroup parentView);

}
