// Stands in for the support DialogFragment: the framework DialogFragment, with the obfuscated members the callers use.
package android.support.v4.app;

import android.app.FragmentManager;
import android.os.Bundle;

public class DialogFragment extends android.app.DialogFragment {

    public j n() {
        return (j) getActivity();
    }

    public Bundle j() {
        return getArguments();
    }

    public void g(Bundle arguments) {
        setArguments(arguments);
    }

    public void a(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    public void b() {
        dismiss();
    }
}
