// Stands in for Fabric: starts nothing and sends nothing.
package a.a.a.a;

import android.content.Context;

public class c {

    public static void a(Context context, Object... kits) {
    }
}
