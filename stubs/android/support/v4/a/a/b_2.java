// Stands in for the support ResourcesCompat.
package android.support.v4.a.a;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class b_2 {

    public static Drawable a(Resources resources, int id, Resources.Theme theme) {
        return resources.getDrawable(id, theme);
    }
}
