/*
 * Lists the other device's files in a dialog, in one of two modes set by setMode(): mode 1 picks a
 * destination folder, any other mode lets the user check several files to fetch. It reads the
 * files and the current folder from the hosting activity, which must implement FileFragmentParent,
 * and reports clicks, submitted selections and empty choices back to it. A local broadcast
 * receiver refreshes the list when the activity announces new files and checks every file row on a
 * select-all request; onDetach unregisters it and tells the parent it is no longer listening. File
 * rows are checkable and folder rows are plain text.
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
import android.text.method.ScrollingMovementMethod;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import fk33.remote.paid.R;

public class RemoteFileDialog extends android.support.v4.app.DialogFragment {

    /**
     * Set in onCreateDialog only when the parent returns a file array; the receiver and
     * submitSelection both use it.
     */
    private ListView listView;
    private BroadcastReceiver receiver;
    private ArrayAdapter<String> emptyAdapter;
    private ContextThemeWrapper themedContext;
    private FileFragmentParent parent;
    /**
     * True while the placeholder adapter is shown, so OK reports no selection instead of reading
     * checked positions.
     */
    private boolean emptyList;
    /**
     * 1 selects the folder picker; any other value, including the default 0, selects the file
     * picker.
     */
    private int mode;
    private TextView pathView;


    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (MainActivity.themeMode == 0) {

            themedContext = new ContextThemeWrapper(getActivity(), R.style.AppCompatAlertDialogStyleDark);

        } else {

            themedContext = new ContextThemeWrapper(getActivity(), R.style.AppCompatAlertDialogStyleLight);
        }

        registerListReceiver(themedContext);
        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
        LayoutInflater layoutInflater = (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (layoutInflater != null) {

            View view;

            if (mode != 1) {

                view = layoutInflater.inflate(R.layout.dialog_display_remote_files, null);
                // The null click listener is replaced in onShow below so that pressing the button
                // does not close the dialog automatically.
                builder.setView(view).setTitle(R.string.select_files_to_get).setPositiveButton(R.string.OK, null);

            } else {

                view = layoutInflater.inflate(R.layout.dialog_display_remote_dirs, null);
                builder.setView(view).setTitle(R.string.select_destination).setPositiveButton(R.string.select, null);
            }

            builder.setNegativeButton(R.string.cancel, null);
            final AlertDialog dialog = builder.create();


            // getButton returns the button only once the dialog is showing, so the listener is
            // attached here.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialogInterface) {

                    Button buttonPositive = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);

                    // The dialog is closed only by the explicit dismiss() calls below, after a selection
                    // is submitted or a folder is chosen; an empty or unchecked list leaves it
                    // open.
                    buttonPositive.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            if (mode != 1) {

                                if (emptyList) {

                                    if (parent != null) {

                                        parent.onNoRemoteFileSelected();
                                    }

                                } else {

                                    submitSelection();
                                }

                            } else {

                                if (parent != null) {

                                    // In folder mode the parent decides which folder is chosen;
                                    // the dialog closes only when a parent is attached.
                                    parent.onDirectorySelected();
                                    dismiss();
                                }
                            }
                        }
                    });
                }
            });


            RemoteFile[] files = null;
            RemoteFile currentFolder = null;

            if (parent != null) {

                currentFolder = parent.getCurrentFolder();

                if (currentFolder != null) {

                    if (mode != 1) {

                        pathView = view.findViewById(R.id.disp_remote_files_path_tv);

                    } else {

                        pathView = view.findViewById(R.id.disp_remote_dirs_path_tv);
                    }

                    if (pathView != null) {

                        pathView.setMovementMethod(new ScrollingMovementMethod());
                        // The text is the "other device" label followed by the current folder's
                        // path; ScrollingMovementMethod lets a long path scroll inside the view.
                        String remoteLoc = getString(R.string.other_device) + " " + currentFolder.getPath();
                        pathView.setText(remoteLoc);
                    }
                }

                files = parent.getFiles();
            }


            if (files != null) {

                if (mode != 1) {

                    listView = view.findViewById(R.id.display_remote_files_list_lv);

                } else {

                    listView = view.findViewById(R.id.display_remote_dirs_list_lv);
                }

                if (listView != null) {

                    // Clicks go to the parent with the row position and whether this is folder
                    // mode; in multiple-choice mode the ListView also toggles that row's check.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                            if (parent != null) {

                                if (mode == 1) {

                                    parent.onFileClicked(position, true);

                                } else {

                                    parent.onFileClicked(position, false);
                                }
                            }
                        }
                    });


                    // A non-empty array gets multiple-choice rows; an empty one gets the
                    // single-row placeholder and marks the list empty.
                    if (files.length > 0) {

                        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                        FileItemAdapter adapter = new FileItemAdapter(themedContext, files);
                        listView.setAdapter(adapter);
                        emptyList = false;

                    } else {

                        listView.setAdapter(emptyAdapter);
                        emptyList = true;
                    }
                }
            }

            return dialog;

        } else {

            TextView textView = new TextView(themedContext);
            textView.setText(R.string.error_failed_to_display_list);
            builder.setView(textView);
            builder.setPositiveButton(R.string.OK, null);
            return builder.create();
        }
    }



    /**
     * Registers one local broadcast receiver for list updates and select-all requests; onDetach()
     * unregisters it.
     */
    private void registerListReceiver(Context context) {

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                if (action != null) {

                    switch (action) {

                        case "fk33.remote.action_update_file_list":

                            if (parent != null && listView != null) {

                                RemoteFile[] files = parent.getFiles();

                                // getFiles() is not null-checked here, unlike in onCreateDialog(), so the
                                // parent must return an array, even an empty one, once the dialog
                                // is listening.
                                if (files.length > 0) {

                                    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                                    FileItemAdapter adapter = new FileItemAdapter(themedContext, files);
                                    listView.setAdapter(adapter);
                                    emptyList = false;

                                } else {

                                    listView.setAdapter(emptyAdapter);
                                    emptyList = true;
                                }

                                RemoteFile currentFolder = parent.getCurrentFolder();

                                if (currentFolder != null && pathView != null) {

                                    String remoteLoc = RemoteFileDialog.this.getString(R.string.other_device) + " " + currentFolder.getPath();
                                    pathView.setText(remoteLoc);

                                    // For paths longer than three lines the view is scrolled to
                                    // its last line so the deepest folder stays visible. Example:
                                    // if the last line ends at 200 px and the view is 120 px high,
                                    // it scrolls by 80.
                                    if (pathView.getLineCount() > 3) {

                                        int scrollAmount = pathView.getLayout().getLineTop(pathView.getLineCount()) - pathView.getHeight();
                                        pathView.scrollTo(0, scrollAmount);

                                    } else {

                                        pathView.scrollTo(0, 0);
                                    }
                                }
                            }

                            break;

                        case "fk33.remote.action_select_all_files":

                            // A row counts as checkable when the adapter builds a CheckedTextView
                            // for it, which it does only for files; folders and the placeholder
                            // give plain TextViews. Each row's view is built fresh just to test
                            // its type.
                            ListAdapter adapter = listView.getAdapter();

                            boolean selectable = false;

                            for (int i = 0; i < adapter.getCount(); i++) {

                                View v = adapter.getView(i, null, listView);

                                if (v instanceof CheckedTextView) {

                                    listView.setItemChecked(i, true);
                                    selectable = true;
                                }
                            }

                            if (!selectable) {

                                parent.onNoCheckableItems();
                            }

                            break;
                    }
                }
            }
        };

        android.support.v4.content.LocalBroadcastManager broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(context);
        broadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_update_file_list"));
        // One receiver instance is registered for both actions.
        broadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_select_all_files"));
    }



    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // With no arguments the mode stays 0, the file picker.
        if (getArguments() != null) {

            mode = getArguments().getInt("mode");
        }

        try {

            parent = (FileFragmentParent) context;
            // Lets the parent know a dialog is on screen; cleared again in onDetach().
            parent.setListening(true);

        } catch (ClassCastException e) {

            // Rethrown with a message naming the context, since the dialog cannot work without the
            // interface.
            throw new ClassCastException(context.toString() + " must implement FileFragmentParent");
        }

        if (mode != 1) {

            // The placeholder row's text depends on the mode: nothing found for files, no folders
            // for the folder picker.
            emptyAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new String[] { getString(R.string.nothing_found) });

        } else {

            emptyAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new String[] { getString(R.string.no_folders) });
        }
    }


    /**
     * Checked positions can still hold false entries for rows that were unchecked, so only true
     * ones are collected. Example: check row 2, check row 5, uncheck row 2 gives {2=false, 5=true}
     * and indexes [5]. With nothing checked the parent is told and the dialog stays open.
     */
    private void submitSelection() {

        SparseBooleanArray selectedItems = listView.getCheckedItemPositions();
        List<Integer> indexes = new ArrayList<>();
        int count = 0;

        if (selectedItems.size() != 0) {

            for (int i = 0; i < selectedItems.size(); i++) {

                if (selectedItems.valueAt(i)) {

                    indexes.add(selectedItems.keyAt(i));
                }
            }

            count = indexes.size();
        }

        if (parent != null) {

            if (count > 0) {

                parent.onSelectionSubmitted(indexes);
                dismiss();

            } else {

                parent.onNoRemoteFileSelected();
            }
        }
    }


    /**
     * Call before the dialog is shown; onAttach reads the mode back from the arguments.
     */
    public void setMode(int mode) {

        this.mode = mode;
        // Kept in the arguments too, so the dialog that is recreated after a rotation keeps it.
        Bundle arguments = new Bundle();
        arguments.putInt("mode", mode);
        setArguments(arguments);
    }


    @Override
    public void onDetach() {

        super.onDetach();

        if (parent != null) {

            parent.setListening(false);
        }

        if (getActivity() != null) {

            if (receiver != null) {

                android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            }
        }
    }



    /**
     * Builds two kinds of rows: CheckedTextView multiple-choice rows for files and plain
     * simple_list_item_1 rows for folders, reusing a recycled view only when it is of the matching
     * kind.
     */
    private class FileItemAdapter extends ArrayAdapter<RemoteFile> {

        private final RemoteFile[] items;


        FileItemAdapter(Context context, RemoteFile[] items) {

            super(context, 0, items);
            this.items = items;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RemoteFile file = items[position];

            if (!file.isDirectory()) {

                CheckedTextView checkedTextView;

                // A recycled plain row is not reused for a file, so every file row has a checkbox.
                if (convertView == null || !(convertView instanceof CheckedTextView)) {

                    checkedTextView = (CheckedTextView) LayoutInflater.from(themedContext).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);

                } else {

                    checkedTextView = (CheckedTextView) convertView;
                }

                checkedTextView.setText(file.getName());
                return checkedTextView;

            } else {

                TextView dirTextView;
                // A recycled CheckedTextView is not reused for a folder, so folder rows never show
                // a checkbox and select-all skips them.
                if (convertView == null || convertView instanceof CheckedTextView) {

                    dirTextView = (TextView) LayoutInflater.from(themedContext).inflate(android.R.layout.simple_list_item_1, parent, false);

                } else {

                    dirTextView = (TextView) convertView;
                }

                String dirName = file.getName();


                // The folder named "0" is shown as internal storage only at the top level (depth 0).
                if (RemoteFileDialog.this.parent != null && RemoteFileDialog.this.parent.getRemoteDepth() == 0) {

                    if (dirName.equals("0")) {

                        dirName = "Internal storage";
                    }
                }

                dirTextView.setText(dirName);
                return dirTextView;
            }
        }
    }


    /**
     * Implemented by the hosting activity; the positions passed to onFileClicked and
     * onSelectionSubmitted are indexes into the array getFiles() returned.
     */
    interface FileFragmentParent {

        void setListening(boolean listening);
        RemoteFile[] getFiles();
        int getRemoteDepth();
        RemoteFile getCurrentFolder();
        void onSelectionSubmitted(List<Integer> indexes);
        void onFileClicked(int index, boolean folderMode);
        void onNoRemoteFileSelected();
        void onDirectorySelected();
        void onNoCheckableItems();
    }
}
