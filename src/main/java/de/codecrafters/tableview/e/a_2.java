package de.codecrafters.tableview.e;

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
public final class a_2 extends TableHeaderAdapter {

    private int b = 20;
    private int c = 30;
    private int d = 20;
    private int e = 30;
    private int f = 18;
    private int g = Typeface.BOLD;
    /**
     * ARGB value: black with alpha 0x99, so the text is semi-transparent.
     */
    private int h = 0x99000000;

    private final String[] a;

    public a_2(Context context, String... texts) {
        super(context);
        this.a = texts;
    }

    public void a(int textColor) {
        this.h = textColor;
    }

    @Override
    public View getHeaderView(int column, ViewGroup parentView) {
        TextView textView = new TextView(getContext());
        // Columns beyond the given texts get an empty header cell instead of an
        // ArrayIndexOutOfBoundsException.
        if (column < a.length) {
            textView.setText(a[column]);
        }
        textView.setPadding(b, c, d, e);
        textView.setTypeface(textView.getTypeface(), g);
        textView.setTextSize(f);
        textView.setTextColor(h);
        // Single line with an end ellipsis keeps every header cell one line high, however long the
        // text is.
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);
        return textView;
    }

}
