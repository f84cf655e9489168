// Stands in for the support FragmentActivity under its obfuscated name; f() is its fragment manager.
package android.support.v4.app;

import android.app.FragmentManager;

public class j extends FragmentActivity {

    public FragmentManager f() {
        return getFragmentManager();
    }
}
