/*
 * Shows a dialog of five text fields, filled from the last five entries of the package list that
 * the host activity supplies through CustomPackagesCallback, and on OK writes them to shared
 * preferences and hands them back to the callback. The list is kept across recreation in the
 * instance-state bundle, so the callback is asked only when no saved list exists. If the callback
 * has no list, an error dialog is returned instead. The OK handler is attached in onShow so that
 * saving finishes before the dialog is dismissed, and a running server is stopped and restarted
 * after a successful save.
 */
package app.remote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import fk33.remote.paid.R;

public class  CustomPackagesDialogFragment extends DialogFragment {
	/**
	 * The host activity must implement this; onAttach casts the attached context to it.
	 */
	interface CustomPackagesCallback {
		String [] getPackages();
		boolean savePackages(String [] packages);
		boolean isServerRunning();
		void stopServer();
		void restartServer();
	}

	/**
	 * Null until restored in onCreate or fetched in onCreateDialog; once set it is reused instead
	 * of asking the callback again.
	 */
	private String [] packages;
	private CustomPackagesCallback callback;


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// A context that does not implement the callback fails here, and the exception is
			// rethrown with the context's text in the message.
			callback = (CustomPackagesCallback) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement SetPackagesParent");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restoring the saved array lets a recreated dialog show the same list without querying
		// the callback.
		if ((savedInstanceState != null) && (savedInstanceState.containsKey("key_package_list"))) {
			packages = (String[]) savedInstanceState.getSerializable("key_package_list");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (packages != null) outState.putSerializable("key_package_list", packages);
	}

	@Override
	@SuppressLint("InflateParams")
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context themedContext = null;
		// themeMode 0 selects the dark dialog style; any other value selects the light one.
		if (MainActivity.themeMode == 0) themedContext = new android.view.ContextThemeWrapper(getActivity(), R.style.AppCompatAlertDialogStyleDark);
		else themedContext = new android.view.ContextThemeWrapper(getActivity(), R.style.AppCompatAlertDialogStyleLight);
		if (packages == null) {
			packages = callback.getPackages();
			if (packages == null) {
				return createErrorDialog(themedContext);
			}
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
		// Get the layout inflater
		LayoutInflater inflater = (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Stays null if the inflater service is missing; the fields are then not filled and the
		// dialog is built with no view.
		View layout = null;
		if (inflater != null) {
			layout = inflater.inflate(R.layout.dialog_set_custom_app_packages, null);
		}
		// The list must hold at least five entries; with 12 entries the fields get indices 7
		// through 11, while fewer than five gives a negative index and an exception.
		final int packageCount = packages.length;
		// the last five entries are the custom packages
		if (layout != null) {
			EditText edit = layout.findViewById(R.id.custom_package_1);
			edit.setText(packages[packageCount - 5]);
			edit = layout.findViewById(R.id.custom_package_2);
			edit.setText(packages[packageCount - 4]);
			edit = layout.findViewById(R.id.custom_package_3);
			edit.setText(packages[packageCount - 3]);
			edit = layout.findViewById(R.id.custom_package_4);
			edit.setText(packages[packageCount - 2]);
			edit = layout.findViewById(R.id.custom_package_5);
			edit.setText(packages[packageCount - 1]);
		}
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		builder.setView(layout)
		// Add save button
		.setPositiveButton(R.string.OK, null)
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			// Cancel does nothing beyond the dialog's own dismissal.
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		// The OK button is given a null listener above and wired here instead, because a listener
		// passed to the builder dismisses the dialog on its own.
		final Dialog dialog = builder.create();
		//might have to do this manually to avoid auto-closing of dialog
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// The button can only be fetched once the dialog is shown, which is why this is
				// done in onShow.
				Button positiveButton = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Saving runs before dismiss so getDialog still returns the dialog whose
						// fields are read.
						savePackages();
						dialog.dismiss();
					}
				});
			}
		});
		return dialog;
	}

	/**
	 * Reads the five fields, writes each to its own preference key, applies the edit, then passes
	 * the same five values to the callback; nothing happens if there is no activity or preferences
	 * object.
	 */
	private void savePackages() {
		final Activity parentActivity = getActivity();
		SharedPreferences
		prefs = null;
		if (parentActivity != null) prefs = parentActivity.getSharedPreferences("prefs_file",Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = null;
		if (prefs != null) prefsEditor = prefs.edit();
		if (prefsEditor != null) {
			try {
				EditText edit = null;
				// A slot whose field is not found stays null in the array sent to the callback,
				// and its preference is left unchanged.
				String newPackages[] = new String[5];
				edit = getDialog().findViewById(R.id.custom_package_1);
				if (edit != null) {
					newPackages[0] = edit.getText().toString();
					prefsEditor.putString("pref_key_custom_package_1", newPackages[0]);
				}
				edit = getDialog().findViewById(R.id.custom_package_2);
				if (edit != null) {
					newPackages[1] = edit.getText().toString();
					prefsEditor.putString("pref_key_custom_package_2", newPackages[1]);
				}
				edit = getDialog().findViewById(R.id.custom_package_3);
				if (edit != null) {
					newPackages[2] = edit.getText().toString();
					prefsEditor.putString("pref_key_custom_package_3", newPackages[2]);
				}
				edit = getDialog().findViewById(R.id.custom_package_4);
				if (edit != null) {
					newPackages[3] = edit.getText().toString();
					prefsEditor.putString("pref_key_custom_package_4", newPackages[3]);
				}
				edit = getDialog().findViewById(R.id.custom_package_5);
				if (edit != null) {
					newPackages[4] = edit.getText().toString();
					prefsEditor.putString("pref_key_custom_package_5", newPackages[4]);
				}
				// The preferences are stored before the callback is asked, so they stay written
				// even when the callback reports failure.
				prefsEditor.apply();
				//we will set to latest pref settings
				boolean saveFailed = !callback.savePackages(newPackages);
				if (saveFailed) {
					showSaveError();
				} else {
					Toast.makeText(getActivity(), R.string.packages_updated, Toast.LENGTH_SHORT).show();
					//we need to restart service to use latest settings
					if (callback.isServerRunning()) {
						callback.stopServer();
						callback.restartServer();
					}
				}
			} catch (NullPointerException npe) {
				// A NullPointerException during saving gives a toast and a local broadcast
				// carrying the exception with type 1 for whatever receiver listens.
				Toast.makeText(parentActivity, R.string.there_was_a_problem_saving_the_data, Toast.LENGTH_SHORT).show();
				Intent intent = new Intent("fk33.remote.action_broadcast_exception");
				intent.putExtra("key_exception_type", 1);
				intent.putExtra("key_exception", npe);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			}
		}
	}

	/**
	 * Returned by onCreateDialog when the callback has no package list; OK just closes it.
	 */
	private Dialog createErrorDialog(Context context) {
		return new AlertDialog.Builder(context)
		.setTitle(R.string.error)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.setMessage(R.string.set_custom_packages_null_service)
		.create();
	}

	/**
	 * Shows the save error only while an activity is attached and not finishing.
	 */
	private void showSaveError() {
		Activity activity = getActivity();
		if ((activity != null) && (!activity.isFinishing())){
			// only show while the activity is still usable
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.error)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.set_custom_packages_null_service_on_save)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();
		}
	}

}
