/*
 * Builds each table header cell as a bold, single-line, end-ellipsized TextView labelled from the
 * strings passed to the constructor. The padding, text size and style are fixed; only the colour
 * has a setter.
 */
package de.codecrafters.tableview.toolkit;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.codecrafters.tableview.TableHeaderAdapter;

/**
 * This implementation wraps a simple text into a {@link TextView}.
 *
 */
public final class SimpleTableHeaderAdapter extends TableHeaderAdapter {

    private int paddingLeft = 20;
    /**
     * Passed to setPadding as pixels. The vertical padding is larger than the horizontal padding.
     */
    private int paddingTop = 30;
    private int paddingRight = 20;
    private int paddingBottom = 30;
    private int textSize = 18;
    private int textStyle = Typeface.BOLD;
    private int textColor = 0x99000000;

    /**
     * Holds the varargs array as given, one entry per column in order.
     */
    private final String[] headers;

    public SimpleTableHeaderAdapter(Context context, String... texts) {
        super(context);
        this.headers = texts;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    @Override
    public View getHeaderView(int column, ViewGroup parentView) {
        TextView textView = new TextView(getContext());
        // Columns beyond the given texts get a styled cell with no text instead of an index error.
        if (column < headers.length) {
            textView.setText(headers[column]);
        }
        textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        textView.setTypeface(textView.getTypeface(), textStyle);
        textView.setTextSize(textSize);
        textView.setTextColor(textColor);
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);
        return textView;
    }

}
