/*
 * Lets the user rename five custom slots in a themed dialog. When the dialog is built, it fills
 * five text fields from the last five entries of the array the host supplies. When OK is pressed,
 * it reads the fields back, puts each slot's default string resource in place of an empty entry,
 * and writes the five names to the "prefs_file" preferences. It then hands the same five names to
 * the host and shows a confirmation toast. The host activity must implement NamesListener, because
 * onAttach casts it, and the other methods later use that listener.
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
import android.widget.EditText;
import android.widget.Toast;

import fk33.remote.paid.R;

/**
 * Needs a host that implements NamesListener. The dialog keeps no names of its own: it reads them
 * from the host and writes them to preferences and back to the host.
 */
public class CustomNamesDialog extends DialogFragment {

    interface NamesListener {
        /**
         * The returned array must hold at least five entries, because only its last five are
         * shown. With fewer, startOfCustom goes negative and the first setText throws.
         */
        String[] getCustomNames();

        /**
         * Receives a five-element array in field order. A slot whose EditText could not be found
         * stays null.
         */
        void onNamesChanged(String[] newNames);
    }

    private NamesListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Fails with a ClassCastException if the attached context does not implement
            // NamesListener, so the dialog cannot be shown from such a host.
            listener = (NamesListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement SetNamesParent");
        }

    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context;
        // A themeMode of 0 selects the dark dialog style, and any other value selects the light
        // one.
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

        // If no inflater is available, view stays null and the dialog is built with no content
        // view.
        View view = null;
        if (inflater != null) {
            view = inflater.inflate(R.layout.dialog_set_custom_app_names, null);

            // For example, with an array of length 8, startOfCustom is 3, so the five fields get
            // indices 3 to 7.
            String[] customNames = listener.getCustomNames();

            // the last 5 elements are the custom names
            int startOfCustom = customNames.length - 5;

            ((EditText) view.findViewById(R.id.custom_name_1))
                    .setText(customNames[startOfCustom]);
            ((EditText) view.findViewById(R.id.custom_name_2))
                    .setText(customNames[startOfCustom + 1]);
            ((EditText) view.findViewById(R.id.custom_name_3))
                    .setText(customNames[startOfCustom + 2]);
            ((EditText) view.findViewById(R.id.custom_name_4))
                    .setText(customNames[startOfCustom + 3]);
            ((EditText) view.findViewById(R.id.custom_name_5))
                    .setText(customNames[startOfCustom + 4]);
        }

        builder.setView(view)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK saves. Cancel and back leave both the preferences and the host
                        // untouched.
                        saveCustomNames();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CustomNamesDialog.this.getDialog().cancel();
                    }
                });

        return builder.create();
    }

    /**
     * Saves only if the fragment is still attached to an activity. Otherwise prefs and writer stay
     * null, and nothing is stored, reported or shown.
     */
    private void saveCustomNames() {
        SharedPreferences prefs = null;

        android.app.Activity activity = getActivity();
        if (activity != null) {
            //noinspection ConstantConditions
            prefs = getActivity().getSharedPreferences("prefs_file",
                    Context.MODE_PRIVATE);
        }

        SharedPreferences.Editor writer = null;
        if (prefs != null) {
            writer = prefs.edit();
        }

        // read the values of the EditTexts
        String[] newNames = new String[5];
        if (writer != null) {
            // The fields are looked up on the live dialog, not on the inflated view, so the values
            // are what the user typed. A missing field leaves its slot null and writes no
            // preference for it.
            EditText editText = getDialog().findViewById(R.id.custom_name_1);
            if (editText != null) {
                newNames[0] = editText.getText().toString();

                // Only an exactly empty string counts as blank, so a name of spaces is stored as
                // typed.
                if (!newNames[0].equals("")) {
                    writer.putString("pref_key_custom_app_1", newNames[0]);
                } else {
                    // replace any blank entries with the defaults
                    String defaultName = getString(R.string.custom_1);
                    writer.putString("pref_key_custom_app_1", defaultName);
                    newNames[0] = defaultName;
                }
            }

            // The same pattern repeats for slots 2 to 5, which use keys pref_key_custom_app_2 to
            // _5 and defaults custom_2 to custom_5.
            editText = getDialog().findViewById(R.id.custom_name_2);
            if (editText != null) {
                newNames[1] = editText.getText().toString();

                if (!newNames[1].equals("")) {
                    writer.putString("pref_key_custom_app_2", newNames[1]);
                } else {
                    // replace any blank entries with the defaults
                    String defaultName = getString(R.string.custom_2);
                    writer.putString("pref_key_custom_app_2", defaultName);
                    newNames[1] = defaultName;
                }
            }

            editText = getDialog().findViewById(R.id.custom_name_3);
            if (editText != null) {
                newNames[2] = editText.getText().toString();

                if (!newNames[2].equals("")) {
                    writer.putString("pref_key_custom_app_3", newNames[2]);
                } else {
                    // replace any blank entries with the defaults
                    String defaultName = getString(R.string.custom_3);
                    writer.putString("pref_key_custom_app_3", defaultName);
                    newNames[2] = defaultName;
                }
            }

            editText = getDialog().findViewById(R.id.custom_name_4);
            if (editText != null) {
                newNames[3] = editText.getText().toString();

                if (!newNames[3].equals("")) {
                    writer.putString("pref_key_custom_app_4", newNames[3]);
                } else {
                    // replace any blank entries with the defaults
                    String defaultName = getString(R.string.custom_4);
                    writer.putString("pref_key_custom_app_4", defaultName);
                    newNames[3] = defaultName;
                }
            }

            editText = getDialog().findViewById(R.id.custom_name_5);
            if (editText != null) {
                newNames[4] = editText.getText().toString();

                if (!newNames[4].equals("")) {
                    writer.putString("pref_key_custom_app_5", newNames[4]);
                } else {
                    // replace any blank entries with the defaults
                    String defaultName = getString(R.string.custom_5);
                    writer.putString("pref_key_custom_app_5", defaultName);
                    newNames[4] = defaultName;
                }
            }

            // save the preferences
            writer.apply();

            // The listener is called after apply(), and apply() has already updated the in-memory
            // preferences, so reads made from the callback see the new names.
            listener.onNamesChanged(newNames);

            // Uses the activity captured at the start, which is known to be non-null inside this
            // branch.
            Toast.makeText(activity, R.string.app_names_updated, Toast.LENGTH_SHORT).show();
        }
    }
}
