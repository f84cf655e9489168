/*
 * Asks the user for consent to usage reporting and ad profiling in a themed dialog. The
 * "key_privacy_settings_mode" argument picks the layout. Mode 0 shows both options. Mode 1 hides
 * usage reporting and forces it to false. Mode 2 hides ad profiling, forces it to false and hides
 * the summary. Checkbox listeners keep two flags and a summary text in step. OK reports the flags
 * and Cancel reports no consent, and both then tell the host the dialog is gone. A phrase in the
 * ad-profiling explanation is made tappable to open a list of ad providers, and the host is told
 * if that phrase cannot be found.
 */
package app.remote;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import fk33.remote.paid.R;

public class PrivacySettingsDialog extends DialogFragment {

    /**
     * Both flags start true and change only through the checkbox listeners, because the
     * checkboxes' initial checked state in the layout is never read.
     */
    private boolean usageReportingChecked = true,
            adProfilingChecked = true;
    /**
     * Defaults to 0 when there are no arguments, since the field is never set in that case.
     */
    private int privacyMode;
    private TextView summaryView;

    interface PrivacyListener {
        void onConsentChosen(boolean usageReporting, boolean adProfiling);

        void onDialogDismissed();

        void onExplanationMissing();
    }

    private PrivacyListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (PrivacyListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement SetPackagesParent");
        }

    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context;
        if (MainActivity.themeMode == 0) {
            context = new ContextThemeWrapper(getActivity(),
                    R.style.AppCompatAlertDialogStyleDark);
        } else {
            context = new ContextThemeWrapper(getActivity(),
                    R.style.AppCompatAlertDialogStyleLight);
        }

        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle.getInt returns 0 for a missing key, so a bundle without the key also gives
            // mode 0.
            privacyMode = bundle.getInt("key_privacy_settings_mode");
        }

        if (inflater != null) {

            View dialogView = inflater.inflate(R.layout.dialog_privacy_settings, null);

            summaryView = dialogView.findViewById(R.id.privacy_controls_summary_textview);

            // Only modes 0, 1 and 2 are handled. Any other value wires no checkbox, leaves the
            // summary as laid out, and makes OK report both flags at their starting value of true.
            if (privacyMode == 0) {
                setupUsageReportingCheckbox(dialogView);
                setupAdProfilingCheckbox(dialogView);
                if (!linkAdProfilingExplanation(dialogView)) {
                    // Reached when the explanation string does not contain the linked phrase. The
                    // dialog is still shown, with the explanation left as laid out.
                    listener.onExplanationMissing();
                }
            }

            if (privacyMode == 1) {
                usageReportingChecked = false;
                hideUsageReportingOption(dialogView);
                setupAdProfilingCheckbox(dialogView);
                // Mode 1 sets the summary at once, so it shows the no-yes text before any tap.
                // Mode 0 leaves the layout's text until the first toggle.
                updateSummary();
                if (!linkAdProfilingExplanation(dialogView)) {
                    listener.onExplanationMissing();
                }
            }

            if (privacyMode == 2) {
                adProfilingChecked = false;
                hideAdProfilingOption(dialogView);
                setupUsageReportingCheckbox(dialogView);
                // The summary is hidden here, and updateSummary also returns early in mode 2, so
                // checkbox toggles never write to it.
                summaryView.setVisibility(View.GONE);
            }

            builder.setView(dialogView);

            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onConsentChosen(usageReportingChecked, adProfilingChecked);
                    listener.onDialogDismissed();
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel reports no consent for either option, whatever the checkboxes show.
                    listener.onConsentChosen(false, false);
                    listener.onDialogDismissed();
                }
            });

            return builder.create();
        }

        // Used only when no inflater is available. It shows an error message, and its one button
        // reports no consent, just as Cancel does.
        TextView view = new TextView(context);
        view.setText(R.string.error_could_not_show_privacy_dialog);
        builder.setView(view);

        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onConsentChosen(false, false);
                listener.onDialogDismissed();
            }
        });

        return builder.create();
    }

    private void hideUsageReportingOption(View v) {
        View container = v.findViewById(R.id.usage_reporting_option_layout);
        container.setVisibility(View.GONE);
    }

    private void hideAdProfilingOption(View v) {
        View container = v.findViewById(R.id.ad_profiling_option_layout);
        container.setVisibility(View.GONE);
    }

    private void setupUsageReportingCheckbox(View v) {
        CheckBox checkBox = v.findViewById(R.id.usage_reporting_checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                usageReportingChecked = isChecked;
                updateSummary();
            }
        });
    }

    private void setupAdProfilingCheckbox(View v) {
        CheckBox checkBox = v.findViewById(R.id.ad_profiling_checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                adProfilingChecked = isChecked;
                updateSummary();
            }
        });
    }

    /**
     * Returns false, leaving the text view untouched, when the phrase is absent. Only the first
     * occurrence is linked. For example, with the notice "See our ad providers for details" and
     * the phrase "ad providers", the span runs from index 8 to 20 and covers characters 8 to 19.
     */
    private boolean linkAdProfilingExplanation(View v) {
        TextView linkTextView = v.findViewById(R.id.ad_profiling_explanation_textview);

        String userNotice = getString(R.string.ad_profiling_explanation);
        String linkText = getString(R.string.ad_providers_phrase);
        if (userNotice.contains(linkText)) {
            final int startIndexOfLink = userNotice.indexOf(linkText);
            final int lastIndexOfLink = startIndexOfLink + linkText.length();
            SpannableString spannableString = new SpannableString(userNotice);

            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    showAdProviders();
                }
            }, startIndexOfLink, lastIndexOfLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            linkTextView.setText(spannableString);
            // Without LinkMovementMethod, taps on a TextView do not reach its ClickableSpan.
            linkTextView.setMovementMethod(LinkMovementMethod.getInstance());
            return true;
        }

        return false;
    }

    /**
     * Builds an unthemed dialog from the activity, and does nothing if the fragment is no longer
     * attached.
     */
    private void showAdProviders() {
        if (getActivity() == null) {
            return;
        }
        new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.OK, null)
                .setTitle(R.string.ad_providers_title)
                .setMessage(R.string.ad_providers_list)
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * The four conditions cover every combination of the two flags exactly once, so exactly one
     * summary string is set.
     */
    private void updateSummary() {
        if (privacyMode == 2) {
            return;
        }

        if (usageReportingChecked && adProfilingChecked) {
            summaryView.setText(R.string.privacy_controls_summary_yes_yes);
        }

        if (usageReportingChecked && !adProfilingChecked) {
            summaryView.setText(R.string.privacy_controls_summary_yes_no);
        }

        if (!usageReportingChecked && adProfilingChecked) {
            summaryView.setText(R.string.privacy_controls_summary_no_yes);
        }

        if (!usageReportingChecked && !adProfilingChecked) {
            summaryView.setText(R.string.privacy_controls_summary_no_no);
        }
    }
}
