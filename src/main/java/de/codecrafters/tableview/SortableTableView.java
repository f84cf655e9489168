package de.codecrafters.tableview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Table view with a header row and a list of data rows, child 0 and child 1. Tapping the header of a
 * column that has a comparator sorts the rows ascending by it, tapping it again descending.
 *
 */
public class SortableTableView<T> extends LinearLayout implements de.codecrafters.tableview.listeners.TableHeaderClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private final LinearLayout a;
    private final ListView b;
    private final SparseArray<Comparator<T>> c = new SparseArray<>();
    private final de.codecrafters.tableview.providers.SortStateViewProvider d = de.codecrafters.tableview.toolkit.SortStateViewProviders.brightArrows();
    private final List<de.codecrafters.tableview.listeners.TableDataClickListener<T>> e = new ArrayList<>();
    private final List<de.codecrafters.tableview.listeners.TableDataLongClickListener<T>> f = new ArrayList<>();
    private de.codecrafters.tableview.model.TableColumnModel h = new de.codecrafters.tableview.model.TableColumnWeightModel(0);
    private TableHeaderAdapter i;
    private TableDataAdapter<T> j;

    /**
     * The column the rows are sorted by (-1 for none), and whether ascending.
     */
    private int k = -1;
    private boolean l;

    public SortableTableView(Context context, AttributeSet attributes) {
        super(context, attributes);
        setOrientation(VERTICAL);
        a = new LinearLayout(context);
        addView(a);
        // The list sits in a group of its own, which callers read as child 1.
        FrameLayout listGroup = new FrameLayout(context);
        b = new ListView(context);
        listGroup.addView(b);
        addView(listGroup, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        b.setOnItemClickListener(this);
        b.setOnItemLongClickListener(this);
    }

    public void setHeaderAdapter(TableHeaderAdapter headerAdapter) {
        this.i = headerAdapter;
        a();
    }

    public void setDataAdapter(TableDataAdapter<T> dataAdapter) {
        this.j = dataAdapter;
        dataAdapter.columnModel = h;
        // New rows come in their own order.
        k = -1;
        a();
        b.setAdapter(dataAdapter);
    }

    public TableDataAdapter<T> getDataAdapter() {
        return j;
    }

    public void setColumnModel(de.codecrafters.tableview.model.TableColumnModel columnModel) {
        this.h = columnModel;
        if (j != null) {
            j.columnModel = columnModel;
        }
        a();
    }

    public void a(int columnIndex, Comparator<T> comparator) {
        c.put(columnIndex, comparator);
        a();
    }

    public void a(de.codecrafters.tableview.listeners.TableDataClickListener<T> listener) {
        e.add(listener);
    }

    public void a(de.codecrafters.tableview.listeners.TableDataLongClickListener<T> listener) {
        f.add(listener);
    }

    public View getHeaderView() {
        return a;
    }

    public ListView getListView() {
        return b;
    }

    /**
     * Sorts the rows by the tapped column: ascending, or descending if they are sorted ascending by it.
     */
    @Override
    public void onHeaderClicked(int columnIndex) {
        Comparator<T> comparator = c.get(columnIndex);
        if (comparator == null || j == null) {
            return;
        }
        l = columnIndex != k || !l;
        k = columnIndex;
        j.sort(l ? comparator : Collections.reverseOrder(comparator));
        if (j instanceof a_2) {
            ((a_2) j).a(j.data);
        }
        a();
    }

    /**
     * Builds the header cells: the header adapter's view with the sort icon of the column beside it.
     */
    private void a() {
        a.removeAllViews();
        for (int columnIndex = 0; i != null && columnIndex < h.getColumnCount(); columnIndex++) {
            LinearLayout cell = new LinearLayout(getContext());
            cell.setGravity(Gravity.CENTER_VERTICAL);
            cell.addView(i.getHeaderView(columnIndex, cell), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(d.getSortStateViewResource(c.get(columnIndex) == null ? SortState.NOT_SORTABLE
                    : columnIndex != k ? SortState.SORTABLE : l ? SortState.SORTED_ASC : SortState.SORTED_DESC));
            cell.addView(icon);
            final int index = columnIndex;
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onHeaderClicked(index);
                }
            });
            a.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Header cells are as wide as the column model says, like the cells of the rows.
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        for (int columnIndex = 0; columnIndex < a.getChildCount(); columnIndex++) {
            a.getChildAt(columnIndex).getLayoutParams().width = h.getColumnWidth(columnIndex, width);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int rowIndex, long id) {
        for (de.codecrafters.tableview.listeners.TableDataClickListener<T> listener : e) {
            listener.onDataClicked(rowIndex, j.getItem(rowIndex));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int rowIndex, long id) {
        boolean consumed = false;
        for (de.codecrafters.tableview.listeners.TableDataLongClickListener<T> listener : f) {
            consumed |= listener.onDataLongClicked(rowIndex, j.getItem(rowIndex));
        }
        return consumed;
    }

    /**
     * Implemented by a data adapter that keeps a selected row, so that the row can be found again
     * after the rows are sorted.
     *
     */
    public interface a_2 {

        /**
         * @return The index of the selected row.
         */
        int a();

        /**
         * Recomputes the index of the selected row from the rows in their new order.
         *
         * @param mapped The rows in their new order.
         * @return The new index of the selected row.
         */
        int a(List<?> mapped);

    }

}
