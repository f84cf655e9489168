/*
 * Shows a dialog asking for a text filter for the music list, and on OK with non-empty text sends
 * it as a local broadcast with the action "fk33.remote.action_filter_music_list" and the extra
 * "key_music_list_filter_text". The view inflated in onCreateDialog is kept in dialogView so
 * onActivityCreated can focus the field and show the keyboard. Both buttons hide the keyboard
 * before the dialog closes.
 */
package app.remote;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import fk33.remote.paid.R;

public class MusicFilterDialog extends android.support.v4.app.DialogFragment {


    private View dialogView;



    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ContextThemeWrapper themedContext;

        // Theme mode 0 picks the dark dialog style; any other value picks the light one.
        if (MainActivity.themeMode == 0) {

            themedContext = new ContextThemeWrapper(getActivity(), R.style.AppCompatAlertDialogStyleDark);

        } else {

            themedContext = new ContextThemeWrapper(getActivity(), R.style.AppCompatAlertDialogStyleLight);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
        LayoutInflater inflater = (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Without an inflater the builder gets no view and no buttons.
        if (inflater != null) {

            dialogView = inflater.inflate(R.layout.dialog_music_list_filter, null);
            builder.setView(dialogView);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {

                    // Cancel only hides the keyboard; no filter is broadcast.
                    EditText editText = dialogView.findViewById(R.id.edittext_filter_list);

                    if (editText != null) {

                        hideKeyboard(editText);
                    }
                }

            }).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {

                    if (dialogView != null) {

                        EditText editText = null;
                        String filter = "";


                        editText = dialogView.findViewById(R.id.edittext_filter_list);

                        if (editText != null) {

                            filter = editText.getText().toString();
                            hideKeyboard(editText);
                        }


                        // An empty field sends nothing; text of only spaces is not empty and is
                        // sent as typed.
                        if (!filter.isEmpty()) {

                            // LocalBroadcastManager delivers the intent only to receivers
                            // registered in this app's process for that action.
                            android.support.v4.content.LocalBroadcastManager broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(themedContext);
                            Intent intent = new Intent("fk33.remote.action_filter_music_list");
                            intent.putExtra("key_music_list_filter_text", filter);
                            broadcastManager.sendBroadcast(intent);
                        }
                    }
                }
            });
        }

        return builder.create();
    }


    /**
     * Fragment activity-created hook: focuses the field and opens the keyboard. It relies on onCreateDialog()
     * having inflated dialogView, and throws if the inflater was null.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        final EditText editText = dialogView.findViewById(R.id.edittext_filter_list);

        if (editText != null) {

            if (editText.requestFocus()) {

                android.app.Activity activity = getActivity();

                if (activity != null) {

                    final InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (inputManager != null) {

                        // The keyboard request is posted to the field with a 100 ms delay instead
                        // of being made at once; SHOW_IMPLICIT makes it a hint that the system may
                        // decline.
                        editText.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                            }

                        }, 100);
                    }
                }
            }
        }
    }


    /**
     * Clears focus, then hides the keyboard for the view's window; does nothing when the fragment
     * has no activity.
     */
    private void hideKeyboard(View view) {

        if (view != null) {

            view.clearFocus();

            android.app.Activity activity = getActivity();

            if (activity != null) {

                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                if (imm != null) {

                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    }
}
