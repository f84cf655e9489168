package app.remote;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import fk33.remote.paid.R;

/**
 * Dialog that shows the letter picker. It closes itself when the dismiss-letters broadcast
 * arrives.
 */
public class GoToLetterFragment extends DialogFragment {
    private BroadcastReceiver dismissReceiver;

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ContextThemeWrapper themeWrapper;
        if (MainActivity.themeMode == 0) {
            themeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppCompatAlertDialogStyleDark);
        } else {
            themeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppCompatAlertDialogStyleLight);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);
        // Get the layout inflater
        View contentView = null;
        LayoutInflater inflater = (LayoutInflater) themeWrapper
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            contentView = inflater.inflate(R.layout.dialog_go_to_letter, null);
            builder.setView(contentView);
            builder.setNegativeButton(R.string.cancel, null);
        }

        final Dialog dialog = builder.create();

        // The receiver captures the dialog built above, so the broadcast dismisses this particular
        // dialog instance. The receiver of an earlier dialog is unregistered first.
        if (dismissReceiver != null) {
            LocalBroadcastManager.getInstance(themeWrapper).unregisterReceiver(dismissReceiver);
        }
        dismissReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };

        // The receiver is registered every time a dialog is created, and the last one is
        // unregistered in onDetach().
        LocalBroadcastManager.getInstance(themeWrapper)
                .registerReceiver(dismissReceiver, new IntentFilter("fk33.remote.action_dismiss_letters_fragment"));

        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (getActivity() != null) {
            if (dismissReceiver != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dismissReceiver);
            }
        }
    }
}
