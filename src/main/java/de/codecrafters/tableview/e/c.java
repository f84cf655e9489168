package de.codecrafters.tableview.e;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public final class c {

    /**
     * Every row gets the same drawable instance, whatever its index or data.
     */
    public static de.codecrafters.tableview.d.b_2<Object> a(int color) {
        return new a_2(color);
    }

    private static class a_2 implements de.codecrafters.tableview.d.b_2<Object> {

        private final Drawable a;

        public a_2(int color) {
            // Created once here and then shared by all rows.
            a = new ColorDrawable(color);
        }

        @Override
        public Drawable a(int rowIndex, Object rowData) {
            return a;
        }

    }

}
