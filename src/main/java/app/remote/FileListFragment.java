/*
 * Shows a dialog listing the host's local directory, either as checkable files to send or as
 * directories to pick a destination from, depending on listType. onAttach casts the host activity
 * to FileListParent and turns its local listening on, and onDetach turns it off again.
 * onCreateDialog builds the dialog, asks the host for the current directory and its entries, and
 * fills the list. Later directory changes reach the list through two local broadcasts handled by
 * one receiver. Row taps, OK and Cancel are all forwarded to the host, which owns the directory
 * state and the entry array.
 */
package app.remote;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import fk33.remote.paid.R;

public class FileListFragment extends DialogFragment {
    /**
     * Host activity set in onAttach; every navigation, selection and error callback goes through
     * it, so most uses check it for null first.
     */
    private FileListParent parent;
    private int listType;    // 1 = only directories, otherwise files
    private ContextThemeWrapper themeWrapper;
    private ListView fileListView;
    /**
     * Single-row placeholder shown when the directory has no entries; its row is a plain TextView,
     * so "select all" finds nothing checkable in it.
     */
    private ArrayAdapter<String> emptyAdapter;
    /**
     * True while the placeholder is shown, so OK can report "nothing selected" without reading
     * checked positions of a list that holds no files.
     */
    private boolean listEmpty;

    /**
     * Path label, kept so the update broadcast can rewrite and scroll it after the directory
     * changes.
     */
    private TextView pathView;
    private BroadcastReceiver fileReceiver;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The arguments are written by setListType; reading them here restores listType after the
        // fragment is recreated, and it must be known before the placeholder text below is chosen.
        if (getArguments() != null) {
            listType = getArguments().getInt("list_type");
        }

        try {
            parent = (FileListParent) context;
            // Paired with setLocalListening(false) in onDetach.
            parent.setLocalListening(true);
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FileFragmentParent");
        }

        if (listType != 1) {
            emptyAdapter = new ArrayAdapter<>(context,
                    android.R.layout.simple_list_item_1, new String[]{ getString(R.string.nothing_found) });
        } else {
            emptyAdapter = new ArrayAdapter<>(context,
                    android.R.layout.simple_list_item_1, new String[]{ getString(R.string.no_folders) });
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Theme mode 0 picks the dark dialog style; any other value picks the light one.
        if (MainActivity.themeMode == 0) {
            themeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppCompatAlertDialogStyleDark);
        } else {
            themeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppCompatAlertDialogStyleLight);
        }
        // Registered before the list view is looked up, which is why the update handler checks
        // fileListView for null.
        registerListReceiver(themeWrapper);

        AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);

        // Get the layout inflater
        View contentView = null;
        LayoutInflater inflater = (LayoutInflater) themeWrapper
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater there is no content view, so a dialog holding only an error text and
        // no buttons is returned.
        if (inflater != null) {
            if (listType != 1) {
                // Inflate and set the layout for the dialog
                // Pass null as the parent view because its going in the dialog layout
                contentView = inflater.inflate(R.layout.dialog_display_files, null);
                builder.setView(contentView).setTitle(R.string.select_files_to_send);
            } else {
                // Inflate and set the layout for the dialog
                // Pass null as the parent view because its going in the dialog layout
                contentView = inflater.inflate(R.layout.dialog_display_dirs, null);
                builder.setView(contentView).setTitle(R.string.select_destination);
            }
        } else {
            TextView errMessageTV = new TextView(themeWrapper);
            errMessageTV.setText(R.string.error_failed_to_display_list);
            errMessageTV.setHeight(150);
            errMessageTV.setGravity(Gravity.CENTER);
            builder.setView(errMessageTV);
            return builder.create();
        }

        // The positive listener is null here and is replaced in onShow, because a listener set
        // through the builder always closes the dialog even when nothing was selected.
        builder.setPositiveButton(R.string.OK, null)
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // In directory mode Cancel only closes the dialog; in file mode
                                // the host is told the selection was cancelled.
                                if (listType != 1) {
                                    parent.cancelSelection();
                                }
                            }
                        });

        final AlertDialog dialog = builder.create();
        // to prevent dialog disabling after clicking OK button
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns the button only once the dialog is shown, hence the lookup
                // inside onShow.
                Button button = ((AlertDialog) dialogInterface)
                        .getButton(AlertDialog.BUTTON_POSITIVE);
                if (button != null) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listType != 1) {
                                // An empty file list skips submitSelection and reports nothing
                                // selected; the dialog stays open.
                                if (listEmpty) {
                                    if (parent != null) {
                                        parent.onNothingSelected();
                                    }
                                } else {
                                    submitSelection();
                                }
                            } else {
                                // Directory mode: the directory currently shown is the confirmed
                                // destination, so confirm, finish and close in that order.
                                if (parent != null) {
                                    parent.onDirectoryConfirmed();
                                    parent.finishSelection();
                                    dismiss();
                                }
                            }
                        }
                    });
                }
            }
        });

        File[] listFiles = null;
        if (parent != null) {
            // Refreshing first makes the path and the entry array below describe the same
            // directory.
            parent.refreshCurrentDir();
            File currentDir = parent.getCurrentDir();
            if (currentDir != null) {
                if (listType != 1) {
                    pathView = contentView.findViewById(R.id.disp_files_path_tv);
                } else {
                    pathView = contentView.findViewById(R.id.disp_dirs_path_tv);
                }
                if (pathView != null) {
                    pathView.setMovementMethod(new ScrollingMovementMethod());
                    pathView.setText(currentDir.getAbsolutePath());
                }
            }
            // Row positions in the list are indexes into this array, which openEntry and
            // sendSelectedFiles rely on.
            listFiles = parent.getLocalFiles();
        }

        if (listType != 1) {
            fileListView = contentView.findViewById(R.id.display_file_list_lv);
        } else {
            fileListView = contentView.findViewById(R.id.display_dirs_list_lv);
        }

        if (fileListView != null) {
            fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (FileListFragment.this.parent != null) {
                        // Tapping a row lets the host open that entry; the flag tells it whether
                        // only directories are being listed.
                        if (listType == 1) {
                            FileListFragment.this.parent.openEntry(position, true);
                        } else {
                            FileListFragment.this.parent.openEntry(position, false);
                        }
                    }
                }
            });

            // A null array means the directory could not be listed; a new dialog is built from the
            // same builder with the message as its view, so it lacks the OnShowListener and its OK
            // simply closes it.
            if (listFiles == null) {
                TextView errMessageTV = new TextView(themeWrapper);
                errMessageTV.setText(R.string.could_not_list_directory_contents);
                errMessageTV.setHeight(150);
                errMessageTV.setGravity(Gravity.CENTER);
                builder.setView(errMessageTV);
                return builder.create();
            } else  if (listFiles.length > 0) {
                // Multiple choice lets file rows keep a checked state that submitSelection reads
                // back.
                fileListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                FileAdapter adapter = new FileAdapter(themeWrapper, listFiles);
                fileListView.setAdapter(adapter);
                listEmpty = false;
            } else {
                fileListView.setAdapter(emptyAdapter);
                listEmpty = true;
            }
        }
        return dialog;
    }

    /**
     * Registers one local receiver for two actions: "update file list" replaces the adapter and
     * the path, and "select all" checks every file row. It is unregistered in onDetach().
     */
    private void registerListReceiver(Context context) {
        // One receiver serves both actions; it stays registered until onDetach.
        fileReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case "fk33.remote.action_update_file_list":
                            if (parent != null && fileListView != null) {
                                // Re-read after the host changed directory, so the adapter is
                                // rebuilt on a fresh array.
                                File[] listFiles = parent.getLocalFiles();
                                if (listFiles != null) {
                                    if (listFiles.length > 0) {
                                        fileListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                                        fileListView.setAdapter(new FileAdapter(themeWrapper, listFiles));
                                        listEmpty = false;
                                    } else {
                                        fileListView.setAdapter(emptyAdapter);
                                        listEmpty = true;
                                    }
                                    // update the displayed path of the folder
                                    File currentDir = parent.getCurrentDir();
                                    if (currentDir != null && pathView != null) {
                                        pathView.setText(currentDir.getAbsolutePath());
                                        // Long paths are scrolled to their end: with 5 lines of 40
                                        // px and a 120 px view, getLineTop(5) is 200 and the
                                        // scroll is 80, putting the last line at the bottom.
                                        if (pathView.getLineCount() > 3) {
                                            Layout layout = pathView.getLayout();
                                            int scrollAmount = layout.getLineTop(pathView.getLineCount())
                                                    - pathView.getHeight();
                                            pathView.scrollTo(0, scrollAmount);
                                        } else {
                                            pathView.scrollTo(0, 0);
                                        }
                                    }
                                } else {
                                    // A directory that cannot be listed is reported and left by
                                    // going up one level, using the navigation that matches the
                                    // list mode.
                                    parent.showErrorMessage(R.string.cant_enter_this_folder);
                                    if (listType != 1) {
                                        parent.goToParentDir(null);
                                    } else {
                                        parent.goToParentDirOnlyShowDirs(null);
                                    }
                                }
                            }
                            break;
                        case "fk33.remote.action_select_all_files":
                            // check every checkable item of the list
                            ListAdapter listAdapter = fileListView.getAdapter();
                            boolean hasItems = false;
                            for (int i = 0; i < listAdapter.getCount(); i++) {
                                // Each row is built fresh to test its type; only non-directory
                                // file rows are CheckedTextViews, so directories and the
                                // placeholder are never checked.
                                View view = listAdapter.getView(i, null, fileListView);
                                if (view instanceof CheckedTextView) {
                                    fileListView.setItemChecked(i, true);   // check all items
                                    hasItems = true;
                                }
                            }
                            // No checkable row at all, for example only folders or an empty
                            // directory, is reported to the host instead.
                            if (!hasItems) {
                                parent.onNoCheckableLocalItems();
                            }
                    }
                }
            }
        };

        LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(context);
        lbManager.registerReceiver(fileReceiver, new IntentFilter("fk33.remote.action_update_file_list"));
        lbManager.registerReceiver(fileReceiver, new IntentFilter("fk33.remote.action_select_all_files"));
    }

    private void submitSelection() {
        // The sparse array can hold false entries for rows that were checked and then unchecked,
        // so only keys with a true value are collected: {2:true, 5:false, 7:true} gives [2, 7].
        SparseBooleanArray checkedPositions = fileListView.getCheckedItemPositions();
        List<Integer> checkedIndexes = new ArrayList<>();
        int checkedCount;
        if (checkedPositions.size() == 0) {
            checkedCount = 0;
        } else {
            for (int j = 0; j < checkedPositions.size(); j++) {
                if (checkedPositions.valueAt(j)) {
                    checkedIndexes.add(checkedPositions.keyAt(j));
                }
            }
            checkedCount = checkedIndexes.size();
        }

        if (parent != null) {
            // The dialog closes only when at least one file was sent; otherwise it stays open and
            // the host is told nothing was selected.
            if (checkedCount > 0) {
                parent.sendSelectedFiles(checkedIndexes);
                dismiss();
            } else {
                parent.onNothingSelected();
            }
        }
    }

    /**
     * Callbacks the host activity provides. Positions passed to openEntry and sendSelectedFiles
     * are indexes into the array returned by getLocalFiles.
     */
    interface FileListParent {
        void setLocalListening(boolean listen);
        void goToParentDir(View view);
        void goToParentDirOnlyShowDirs(View view);
        File getCurrentDir();
        int getDepth();
        void finishSelection();
        void cancelSelection();
        void onDirectoryConfirmed();
        void sendSelectedFiles(List<Integer> checked);
        File[] getLocalFiles();
        void refreshCurrentDir();
        void openEntry(int position, boolean onlyDirs);
        void onNothingSelected();
        void onNoCheckableLocalItems();
        void showErrorMessage(int resource);
    }

    /**
     * Call before the fragment is attached, since onAttach reads the value back from the
     * arguments.
     */
    public void setListType(int listType) {
        this.listType = listType;
        // Kept in the arguments too, so the dialog that is recreated after a rotation keeps it.
        Bundle arguments = new Bundle();
        arguments.putInt("list_type", listType);
        setArguments(arguments);
    }

    /**
     * Two row types: files get a checkable row and directories a plain one, so only files can be
     * selected while directories are opened by tapping.
     */
    private class FileAdapter extends ArrayAdapter<File> {
        private final File[] files;

        FileAdapter(Context context, File[] files) {
            super(context, 0, files);
            this.files = files;
        }

        @NonNull
        @Override
        public View getView(int position, View convView, @NonNull ViewGroup parent) {
            File file = files[position];
            if (!file.isDirectory()) {
                CheckedTextView checkedTextView;
                // A recycled view is reused only if it already is a checkable row; otherwise a new
                // one is inflated.
                if (convView != null && (convView instanceof CheckedTextView)) {
                    checkedTextView = (CheckedTextView) convView;
                } else {
                    LayoutInflater inflater = LayoutInflater.from(themeWrapper);
                    checkedTextView = (CheckedTextView) inflater.inflate(
                            android.R.layout.simple_list_item_multiple_choice, parent, false);
                }

                checkedTextView.setText(file.getName());
                return checkedTextView;
            } else {
                TextView textView;
                // Directories reuse only plain rows, so a checkable row is never shown for a
                // directory.
                if (convView != null && !(convView instanceof CheckedTextView)) {
                    textView = (TextView) convView;
                } else {
                    LayoutInflater inflater = LayoutInflater.from(themeWrapper);
                    textView = (TextView) inflater.inflate(android.R.layout
                            .simple_list_item_1, parent, false);
                }

                String name = file.getName();
                // At the top level (depth 0), an entry named "0" is shown as "Internal storage".
                if (FileListFragment.this.parent != null && FileListFragment.this.parent.getDepth() == 0
                        && name.equals("0")) {
                    name = "Internal storage";
                }
                textView.setText(name);
                return textView;
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Undoes the setLocalListening(true) made in onAttach.
        if (parent != null) {
            parent.setLocalListening(false);
        }

        // LocalBroadcastManager keeps one instance per application, so the activity context
        // reaches the manager the receiver was registered with through the theme wrapper.
        if (getActivity() != null) {
            if (fileReceiver != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(fileReceiver);
            }
        }
    }

}
