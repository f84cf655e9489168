// Stands in for the support DialogFragment under its obfuscated name; hands the framework callbacks on to the obfuscated ones.
package android.support.v4.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public class h extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return c(savedInstanceState);
    }

    public Dialog c(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        a(context);
    }

    public void a(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        d(savedInstanceState);
    }

    public void d(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        v();
    }

    public void v() {
        super.onDetach();
    }

    public String a(int resId) {
        return getString(resId);
    }
}
