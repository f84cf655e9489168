// Stands in for the support DialogFragment: the framework DialogFragment.
package android.support.v4.app;

public class DialogFragment extends android.app.DialogFragment {
}
