/*
 * Collects a server IP address and port in a themed dialog. It prefills both from the "prefs_file"
 * preferences when the saved setting is on, which is also the default. A CheckedTextView lets the
 * user toggle whether the details should be kept. Connect reads the fields back and calls the host
 * only when both are non-empty, passing the two strings and the checkbox state. Any saving is left
 * to the host.
 */
package app.remote;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;

import fk33.remote.paid.R;

public class ServerDetailsDialog extends DialogFragment {

    interface ServerDetailsListener {
        /**
         * ipAndPort holds the IP at index 0 and the port at index 1, both non-empty. Neither is
         * checked for format here.
         */
        void onDetailsEntered(String[] ipAndPort, boolean saveDetails);
    }

    private ServerDetailsListener listener;
    /**
     * Kept as a field so the Connect handler can read the fields after the dialog is built. It
     * stays null if no inflater was available, and Connect then does nothing.
     */
    private View dialogView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (ServerDetailsListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ServerDetailsParent");
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context;
        if (MainActivity.themeMode == 0) {
            context = new ContextThemeWrapper(getActivity(),
                    R.style.AppCompatAlertDialogStyleDark);
        } else {
            context = new ContextThemeWrapper(getActivity(),
                    R.style.AppCompatAlertDialogStyleLight);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            dialogView = inflater.inflate(R.layout.dialog_enter_server_details, null);
            // The values stay empty when saving is off, the preferences cannot be reached or the
            // checkbox view is missing, so nothing is prefilled.
            String ipAddr = "", port = "";

            final CheckedTextView saveDetailsView;
            saveDetailsView = dialogView.findViewById(R.id.save_server_details_view);
            if (saveDetailsView != null && getActivity() != null) {

                // retrieve any saved credentials
                //noinspection ConstantConditions
                SharedPreferences prefs = getActivity().
                        getSharedPreferences("prefs_file", Context.MODE_PRIVATE);

                // A missing key reads as true, so the option appears checked the first time.
                boolean saveServerDetails = prefs
                        .getBoolean("pref_key_save_server_details", true);

                // When the option is off, the checkbox keeps its state from the layout and the
                // fields stay blank.
                if (saveServerDetails) {
                    saveDetailsView.setChecked(true);

                    ipAddr = prefs.getString("pref_key_server_ip_addr", "");
                    port = prefs.getString("pref_key_server_port", "");
                }

                // A CheckedTextView does not toggle on click by itself, so this listener flips the
                // check mark on each tap.
                saveDetailsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (saveDetailsView.isChecked()) {
                            saveDetailsView.setChecked(false);
                        } else {
                            saveDetailsView.setChecked(true);
                        }
                    }
                });
            }

            // get EditText views underneath
            EditText ipView = dialogView.findViewById(R.id.edittext_ip_addr);
            EditText portView = dialogView.findViewById(R.id.edittext_port_no);

            // The saved values are filled in only if both are non-empty. Focus goes to the IP
            // field either way.
            if (ipView != null && portView != null) {
                if (!ipAddr.isEmpty() && !port.isEmpty()) {
                    ipView.setText(ipAddr);
                    portView.setText(port);
                }

                // request focus onto the IP field
                ipView.requestFocus();
            }
        }

        // Cancel has no handler and simply closes the dialog.
        builder.setView(dialogView)
                .setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (dialogView != null) {
                            String ip = "", port = "";
                            EditText ipView = dialogView.findViewById(R.id.edittext_ip_addr);
                            if (ipView != null) {
                                ip = ipView.getText().toString();
                            }

                            EditText portView = dialogView.findViewById(R.id.edittext_port_no);
                            if (portView != null) {
                                port = portView.getText().toString();
                            }

                            CheckedTextView saveDetailsView;
                            saveDetailsView = dialogView
                                    .findViewById(R.id.save_server_details_view);

                            // If either field is empty or the checkbox view is missing, the dialog
                            // still closes but the host is not called.
                            if (!ip.isEmpty() && !port.isEmpty() && saveDetailsView != null) {

                                boolean saveDetails = saveDetailsView.isChecked();

                                listener.onDetailsEntered(new String[]{ip, port}, saveDetails);
                            }

                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null);

        return builder.create();
    }
}
