package de.codecrafters.tableview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the adapters that provide the header cell views of a {@link SortableTableView}.
 *
 */
public abstract class TableHeaderAdapter {

    private final Context context;

    /**
     * The context is kept as given and handed out through getContext, so subclasses create their
     * header views with it.
     */
    public TableHeaderAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Impl must return the header cell view of the given column.
     *
     * @param columnIndex The index of the column.
     * @param parentView The view the header cell is put in.
     * @return The header cell view.
     */
    public abstract View getHeaderView(int columnIndex, ViewGroup parentView);

}
