/*
 * Drives the remote-control screen of a client that talks to a peer device through
 * ConnectionService. It binds to the service without creating it, turns taps, volume keys and
 * spinner choices into command bytes or tagged messages, and reacts to dozens of local broadcasts
 * that the service sends back. Track, duration and play-state broadcasts update the track text, a
 * seekbar driven by a ProgressTracker thread, the highlighted buttons and the album art. Art comes
 * from the service, from a private PNG kept across recreation, or from an external cache keyed by
 * artist and album. The activity also runs file copying in both directions: it is the parent of
 * the local and remote file dialogs, gets destinations from the document tree picker and shows
 * progress in a Flashbar. State such as currentTrack, pendingArtTrack, serviceBound and
 * selectedApp is shared by the receiver, the UI methods and several short background threads, and
 * many service calls are guarded by serviceBound.
 */
package app.remote;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.DocumentsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.andrognito.flashbar.Flashbar;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import fk33.remote.paid.R;

/**
 * Acts as spinner listener and as parent for the local file list, the remote file dialog and the
 * custom names dialog through the implemented interfaces. Those dialogs reach the service through
 * the delegating methods near the end of the class. While the service is unbound, those methods
 * fall back to an empty array, zero or null.
 */
@SuppressWarnings({"FieldCanBeLocal", "SameParameterValue"})
public class ClientActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener,
        FileListFragment.FileListParent, RemoteFileDialog.FileFragmentParent, CustomNamesDialog.NamesListener {

    // Request code for the document-tree destination picker started in onSelectionSubmitted.
    // onActivityResult matches it to store the destination, and a cancelled result with this code
    // clears the pending file selection instead.
    private static final int FILE_PICKER_REQUEST_CODE = 132;
    // Fragment manager tags for the local file list, the remote file list and the local folder
    // picker dialogs.
    private static final String DIALOG_ID_FILE_PICKER = "disp_files_fragment";
    private static final String DIALOG_ID_REMOTE_FILE_PICKER = "disp_remote_files_fragment";
    private static final String DIALOG_ID_DIR_PICKER = "disp_dirs_fragment";
    // Mode passed to RemoteFileDialog.setMode when the next remote list should open as a folder
    // picker. requestRemotePicker(true) arms it, and the update_file_list handler applies it once.
    private static final int REMOTE_DIR_PICKER_MODE = 1;

    // Codes carried in the key_error_int extra of the show_error_dialog broadcast. Each picks a
    // specific detail message, and any other value falls back to the unknown-error text.
    private static final int ERROR_IN_FILE_GET_OPERATION_STRING_ID = 500;
    private static final int ERROR_INITING_REMOTE_CONTROLLER_STRING_ID = 600;
    private static final int JOHN_LENNON_INT = 700;

    // Request code for the create-document intents in createDirectory. A successful result
    // refreshes the local file list.
    private static final int CREATE_DIR_REQUEST_CODE = 1337;
    // Sentinel used as the default for key_string_id in the show_toast broadcast, so only resource
    // ids above -1 are shown.
    private static final int EMPTY_STRING_ID = -1;

    // Set while a playlist is being opened so that track_info and duration broadcasts are ignored.
    // It is atomic because TrackUpdateResetter clears it from its own thread after the delay.
    private final AtomicBoolean ignoreTrackUpdates = new AtomicBoolean();
	// True while the peer reports an open playlist. Track updates, the notification access dialog
	// and the app-not-found dialog are skipped while it is set.
	private boolean inPlaylist;
	// Index of the chosen player in appNames and in the spinner. The same value is saved under
	// pref_key_saved_app, sent to the service and used to index the service's package names.
	private int selectedApp;
	// Set when a remapped app index still has to reach the service. onServiceConnected pushes the
	// index once the binder arrives and then clears the flag.
	private boolean appSelectionPending;
	private boolean volumeKeysControlPlayer;
	// showSeekbar is the preference. seekbarShown records that setupSeekbar succeeded and the
	// views are visible. seekbarUsable is set from the remote API level broadcast when the seekbar
	// is enabled and the peer runs API 19 or later.
	private boolean showSeekbar;
	private boolean useControllers;
	private boolean seekbarShown;
	// Set once the peer reports notification access. It is kept across recreation and is required
	// before the seekbar is rechecked after an app change.
	private boolean serverHasNotifAccess;
	private boolean seekbarUsable;
	private boolean playSubscriber;
	// Spinner labels from R.array.apps, with the last five slots replaced by custom names from
	// preferences.
	private String[] appNames;
	private ConnectionService connectionService;
	private SharedPreferences prefs;
	private ServiceConnection serviceConnection;
	private boolean serviceBound;
	private BroadcastReceiver receiver;
	private SeekBar seekBar;
	private TextView positionText;
	private TextView durationText;
	// Current seekbar timing thread. It is replaced whenever the duration broadcast names a
	// different track, and interrupted on destroy or when a playlist is picked.
	private ProgressTracker progressThread;
	private boolean showAlbumArt;
	private boolean showActiveButton;
	private boolean localNetworkMode;
	// Current track key in artist - title form. It is compared with pendingArtTrack and with the
	// keys in art broadcasts so that art meant for an earlier track is not shown.
	private String currentTrack = "";
	// Key of the track whose art the service announced as incoming, with "0" meaning none.
	// show_bitmap only displays art when this equals currentTrack.
	private String pendingArtTrack = "0";
	// API level of the peer device, taken from the remote_api_level broadcast. It gates the
	// seekbar and seeking (19 and up), folder creation on the peer (18 and below) and which
	// destination flow file sending uses.
	private int remoteApiLevel;
	private boolean warnImgDownloadFailed;
	// Number of the highlighted control button, using the numbering of getControlButton, or 0 when
	// none is highlighted.
	private int activeButton = 0;
	// True from clearAlbumArt until its slide-out animation ends. Cached art that arrives in that
	// window is deferred to CachedArtLoader, because the ending animation would otherwise wipe it.
	private final AtomicBoolean artClearing = new AtomicBoolean();
	// Size class read from the root view tag: 0 small, 1 medium, 2 large, 3 landscape small, 4
	// landscape large. It selects the margin table entries and the album art size.
	private int layoutSize;
	// Makes the next remote file list open in folder mode. It is reset as soon as that dialog is
	// created.
	private boolean remoteDirPickerPending;
	// pickerOpen is set by the remote dialog through setListening and fileListeningActive by the
	// local list through setLocalListening. While either is true, an update_file_list broadcast
	// does not open another remote dialog.
	private boolean pickerOpen;
	private boolean fileListeningActive;
	// Indices into the service's remote file array chosen in the remote dialog. They are kept
	// until a destination is known and finishSelection turns them into RemoteFile objects.
	private List<Integer> selectedFileIndices;
	// Dialog telling the user to choose a destination on the peer. It is kept so that the
	// directory_created and hide_temp_dialog broadcasts can dismiss it.
	private AlertDialog destinationDialog;

	// Copy progress bar with its title and message views, which are looked up again after each
	// show. flashBarPosition is 0 for the full bar at the top and 1 for the minimised bar at the
	// bottom.
	private Flashbar flashBar;
	private TextView flashBarTitle;
	private TextView flashBarMessage;
	// progressText holds the last title built by updateCopyProgress. lastCopyMessage holds the
	// last file message, which is reused when the full bar is restored.
	private String progressText;
	private String lastCopyMessage;
	private int flashBarPosition;
	// Progress labels, read from resources on first use in updateCopyProgress and reused
	// afterwards.
	private String gettingFileLabel;
	private String gettingFilesLabel;
	private String sendingFileLabel;
	private String sendingFilesLabel;

    @Override
	protected void onCreate(Bundle savedInstanceState) {

        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // views pick it up. themeMode values other than 0 and 1 leave the manifest theme in place.
        switch (MainActivity.themeMode) {

            case 0:
                setTheme(R.style.DarkTheme);
                break;

            case 1:
                setTheme(R.style.LightTheme);
                break;
        }

		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("prefs_file", MODE_PRIVATE);

		// The album art preference chooses between two layouts. Many view lookups below return
		// null in the layout without the matching view, which is why they are null-checked.
		showAlbumArt = prefs.getBoolean("pref_key_show_album_art", false);

		if (showAlbumArt) {
            setContentView(R.layout.activity_client_art);

        } else {
		    setContentView(R.layout.activity_client);
        }

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(false);

        if ("paid".equals("free")) loadAds();

		// The binder gives direct access to the service object. On connection, a pending remapped
		// app is sent first, and then the peer connection starts with the network mode and the art
		// preference.
		serviceConnection = new ServiceConnection() {

			@Override public void onServiceConnected(ComponentName className, IBinder service) {

				ConnectionService.LocalBinder binder = (ConnectionService.LocalBinder) service;
				connectionService = binder.getService();

				if (appSelectionPending) {
					connectionService.setSelectedPlayer(selectedApp);
					appSelectionPending = false;
				}

				connectionService.connectToPeer(localNetworkMode, showAlbumArt);
				serviceBound = true;
			}

			@Override public void onServiceDisconnected(ComponentName arg0) {
				serviceBound = false;
			}
		};

		// The resource array's last five entries are slots for the custom app names. With 60
		// entries, for example, indices 55 to 59 take pref_key_custom_app_1 to _5, falling back to
		// the default custom labels.
		appNames = getResources().getStringArray(R.array.apps);
		int appNamesSize = appNames.length;
		appNames[appNamesSize - 5] = prefs.getString("pref_key_custom_app_1", getString(R.string.custom_1));
		appNames[appNamesSize - 4] = prefs.getString("pref_key_custom_app_2", getString(R.string.custom_2));
		appNames[appNamesSize - 3] = prefs.getString("pref_key_custom_app_3", getString(R.string.custom_3));
		appNames[appNamesSize - 2] = prefs.getString("pref_key_custom_app_4", getString(R.string.custom_4));
		appNames[appNamesSize - 1] = prefs.getString("pref_key_custom_app_5", getString(R.string.custom_5));

        // The root view's tag tells which resource variant was inflated. A missing view, a missing
        // tag or an unknown tag leaves layoutSize at 0, the small size class.
        View rootView = findViewById(R.id.root_scrollview);

        if (rootView != null) {

            String layoutTag = (String) rootView.getTag();

            if (layoutTag != null) {

                switch (layoutTag) {

                    case "small":
                        layoutSize = 0;
                        break;

                    case "medium":
                        layoutSize = 1;
                        break;

                    case "large":
                        layoutSize = 2;
                        break;

                    case "land-small":
                        layoutSize = 3;
                        break;

                    case "land-large":
                        layoutSize = 4;
                        break;
                }
            }
        }

		Spinner spinner = findViewById(R.id.app_selector);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item, appNames);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// 0: no remapping, 1: remap saved app from an older version, 2: first run, reset saved app
		int needsRemapping = 0;
		int lastVersionRun;
		// With no recorded last version, a saved app means an install from before version
		// tracking, which is treated as version 28 and remapped. No saved app at all means a first
		// run. A recorded version below 55 is remapped from that version's list.
		if (!prefs.contains("pref_key_last_version_run")) {

			if (!prefs.contains("pref_key_saved_app")) {
				lastVersionRun = 28;
				needsRemapping = 2;

			} else {
				lastVersionRun = 28;
				needsRemapping = 1;
			}

		}

		else {
			lastVersionRun = prefs.getInt("pref_key_last_version_run", 55);

			if (lastVersionRun < 55) {
				needsRemapping = 1;
			}
		}

        SharedPreferences.Editor prefsEditor = prefs.edit();

        // Remapping writes the new index back before the spinner selection below, so
        // onItemSelected later sees a position equal to the saved one and returns early.
        // appSelectionPending then gets the index to the service when it binds.
        switch (needsRemapping) {

            case 1:
                selectedApp = remapSavedApp(prefs.getInt("pref_key_saved_app", 0), lastVersionRun);
                appSelectionPending = true;
                prefsEditor.putInt("pref_key_saved_app", selectedApp).apply();
                break;

            case 2:
                // A first run stores 0, so later runs take the default branch.
                prefsEditor.putInt("pref_key_saved_app", 0).apply();
                selectedApp = 0;
                break;

            default:
                selectedApp = prefs.getInt("pref_key_saved_app", 0);
                break;
        }

        // Records the current version so that each older saved index is remapped only once.
        prefsEditor.putInt("pref_key_last_version_run", 55)
                .apply();

		// setSelection triggers onItemSelected. Because selectedApp came from the saved
		// preference, the listener's comparison ignores this initial call.
		if (spinner != null) {
			spinner.setAdapter(spinnerArrayAdapter);
			spinner.setOnItemSelectedListener(this);
			spinner.setSelection(selectedApp);
		}

		String prefKeyConnectMode;

		// Devices below Jelly Bean read a separate connect-mode preference key, with the same
		// bluetooth default.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			prefKeyConnectMode = "pref_key_connect_mode_low_api";

		} else {
			prefKeyConnectMode = "pref_key_connect_mode";
		}

		String connectMode = prefs.getString(prefKeyConnectMode, "bluetooth");

		// Wi-Fi Direct links are TCP sockets as well.
		localNetworkMode = !connectMode.equals("bluetooth");
		showSeekbar = prefs.getBoolean("pref_key_show_seekbar", false);
		useControllers = prefs.getBoolean("pref_key_use_controllers", false);
		volumeKeysControlPlayer = prefs.getBoolean("pref_key_vol_keys_control_player", false);
		showActiveButton = prefs.getBoolean("pref_key_show_active_button", false);
		playSubscriber = prefs.getBoolean("pref_key_play_subscriber", false);
		warnImgDownloadFailed = prefs.getBoolean("pref_key_warn_img_download_failed", true);

		// On recreation, values from the bundle override some of the preferences just read, so the
		// seekbar and controller settings stay as they were for this session.
		if (savedInstanceState != null) {
			currentTrack = savedInstanceState.getString("key_current_track");
			remoteApiLevel = savedInstanceState.getInt("key_remote_api_level");
			seekbarShown = savedInstanceState.getBoolean("key_seekbar_shown", false);
			serverHasNotifAccess = savedInstanceState.getBoolean("key_server_has_notif_access");
			showSeekbar = savedInstanceState.getBoolean("key_seekbar_enabled_in_prefs");
			useControllers = savedInstanceState.getBoolean("key_use_controllers");

			boolean loadCachedArt = savedInstanceState.getBoolean("key_cached_art", false);

			// If the seekbar was visible, its views are set up again. A failure falls back to the
			// margins without a seekbar and shows warning code 2.
			if (seekbarShown) {

				if (!setupSeekbar()) {
					applyLayoutMargins(false);
					showSeekbarWarning((byte) 2);

				} else {
					applyLayoutMargins(true);
				}

			} else {
				applyLayoutMargins(false);
			}

			CharSequence previousTrackInfo = savedInstanceState.getCharSequence("fk33.remote.track_info",
					"");

			// An empty saved text leaves the layout's default track text in place.
			if (previousTrackInfo.length() > 0) {
				TextView trackInfo = findViewById(R.id.track_info);

				if (trackInfo != null) {
					trackInfo.setText(previousTrackInfo);
					trackInfo.setSelected(true);
				}
			}

			// With the active-button option on, the saved highlight is reapplied, where 0 means
			// none. With the option off, every button is set to white.
			if (showActiveButton) {
				int savedActiveButton = savedInstanceState.getInt("key_active_button");

				if (savedActiveButton > 0) {
					highlightButton(savedActiveButton);
				}

			} else {
				resetButtonColors();
			}

			// key_cached_art is only true when onSaveInstanceState finished writing art_cache.png,
			// so the file read here is the art from before recreation.
			if (loadCachedArt && showAlbumArt) {
				ImageView albumArt = findViewById(R.id.album_art);

				if (albumArt != null) {
					albumArt.setImageDrawable(Drawable.createFromPath(
							getFileStreamPath("art_cache.png").toString()));
				}
			}

            if ("paid".equals("free")) loadAds();

        } else {
			// A fresh start shows the no-data text and, when bound, resets the notification text.
			showNoTrackInfo();

			if (!showActiveButton) {
				resetButtonColors();
			}
		}

		// Apps 28, 33 and 49 get a warning when controllers are off, and app 1 gets one when they
		// are on. The same checks run again in onItemSelected when the user changes the app.
		if ((selectedApp == 49 || selectedApp == 28 || selectedApp == 33) && !useControllers) {
			showAppControllersWarning();
		}

		if (selectedApp == 1) {
			if (useControllers) {
				showNoControllersWarning();
			}
		}

		// One receiver handles every action registered at the end of onCreate, with delivery on
		// the main thread through LocalBroadcastManager. A null action is mapped to an empty
		// string, which matches no case.
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				// Local constant written to playSubscriber and to the preference by both album
				// dialogs below.
				final boolean HAVE_PLAY_SUBSCRIPTION = true;

                String action = intent.getAction();
                if (action == null) action = "";

                switch (action) {

                    case "fk33.remote.action_track_info":

                        // Track info is dropped while updates are suppressed or a playlist is
                        // open. The stored key uses the same artist - title join as the displayed
                        // text.
                        if (!ignoreTrackUpdates.get()) {
                            if (!inPlaylist) {
                                String artist = intent.getStringExtra("artist");
                                String title = intent.getStringExtra("title");
                                showTrackInfo(artist, title);
                                currentTrack = artist + " - " + title;
                            }
                        }

                        break;

                    case "fk33.remote.action_client_disconnected":
                        finish();
                        break;

                    case "fk33.remote.action_show_playlists":
                        showPlaylists();
                        break;

                    case "fk33.remote.action_no_playlists_found":

                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(ClientActivity.this);

                        builder.setTitle(R.string.no_playlists)
                                .setMessage(R.string.no_playlists_were_found)
                                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                }).setIcon(android.R.drawable.ic_dialog_info).show();
                        break;

                    // The playlist conversion dialog is shown through the platform fragment
                    // manager, while the other dialogs here use the support fragment manager.
                    case "fk33.remote.action_playlist_convert_dialog":
                        PlaylistProgressDialog fragment = new PlaylistProgressDialog();
                        fragment.show(getFragmentManager(), "progress_fragment");
                        break;

                    // Cancelling a playlist import sends command byte 113 to the peer.
                    case "fk33.remote.action_import_playlist_cancelled":
                        if (serviceBound) {
                            connectionService.sendByte((byte) 113);
                        }
                        break;

                    case "fk33.remote.action_change_app_spinner":

                        int newSpinnerSelection =
                                intent.getIntExtra("fk33.remote.new_spinner_selection", -1);

                        // A negative value means the extra was missing, and the selection is left
                        // unchanged.
                        if (newSpinnerSelection > -1) {
                            selectAppSpinner(newSpinnerSelection);

                            selectedApp = newSpinnerSelection;

                            if (serviceBound) {
                                connectionService.setSelectedPlayer(newSpinnerSelection);
                            }
                        }

                        break;

                    case "fk33.remote.action_app_version_mismatch":

                        int localVersion =
                                intent.getIntExtra("fk33.remote.local_version", -1);

                        int remoteVersion =
                                intent.getIntExtra("fk33.remote.remote_version", -1);

                        // Both versions must be present. Equal versions produce no dialog in
                        // showVersionMismatch.
                        if (localVersion > -1 && remoteVersion > -1) {
                            showVersionMismatch(localVersion, remoteVersion);
                        }
                        break;

                    case "fk33.remote.action_empty_playlist":
                        AlertDialog.Builder emptyPlaylistDialog =
                                new AlertDialog.Builder(ClientActivity.this);
                        emptyPlaylistDialog.setTitle(R.string.empty_playlist)
                                .setMessage(R.string.that_playlist_does_not_have_any_songs)
                                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                }).setIcon(android.R.drawable.ic_dialog_info).show();
                        break;

                    case "fk33.remote.action_message_too_large":

                        boolean playlistStatusMessage =
                                intent.getBooleanExtra("key_playlist_status", false);

                        // Oversized messages that carry the playlist status flag are dropped
                        // without a toast.
                        if (!playlistStatusMessage) {
                            showErrorMessage(R.string.ignoring_malformatted_message);
                        }
                        break;

                    // Art that is too large resets the pending key so that a later show_bitmap for
                    // it is ignored, and the current art slides out.
                    case "fk33.remote.action_image_too_large":
                        showErrorMessage(R.string.an_image_was_too_large);
                        pendingArtTrack = "0";
                        clearAlbumArt();
                        break;

                    case "fk33.remote.action_duration":

                        // Only timing for the selected player's package, or for this app's own
                        // package, is used. The package list from the service is indexed by
                        // selectedApp.
                        if (!ignoreTrackUpdates.get()) {
                            if (!inPlaylist) {
                                String packageName = intent.getStringExtra("key_package_name");

                                if (serviceBound && (packageName.equals(connectionService.getPackageNames()[selectedApp]) ||
                                        packageName.equals(getPackageName()))) {

                                    // For example, artist A and title B give the key A - B. When
                                    // that differs from the running tracker's key, the old thread
                                    // is interrupted and a new one starts from the reported
                                    // position. Otherwise the tracker only resynchronises.
                                    String trackKey = intent.getStringExtra("key_artist") + " - "
                                            + intent.getStringExtra("key_title");

                                    if (!currentTrack.equals(trackKey)) {
                                        currentTrack = trackKey;
                                    }

                                    setTrackText(currentTrack);

                                    if (seekbarShown) {
                                        // Position and duration are milliseconds sent as decimal
                                        // strings, and paused is a boolean string. A non-numeric
                                        // position or duration makes parseLong throw.
                                        long position = Long.parseLong(intent.getStringExtra("key_position"));
                                        long duration = Long.parseLong(intent.getStringExtra("key_duration"));
                                        boolean paused = Boolean.parseBoolean(intent.getStringExtra("key_paused"));

                                        if (progressThread == null) {
                                            progressThread = new ProgressTracker(trackKey, position, duration, paused);
                                            progressThread.start();

                                        } else {
                                            if (!progressThread.getTrackKey().equals(currentTrack)) {
                                                progressThread.interrupt();
                                                progressThread = new ProgressTracker(trackKey, position, duration, paused);
                                                progressThread.start();

                                            } else {
                                                progressThread.updateTiming(position, duration, paused);
                                            }
                                        }

                                    }

                                }

                            }

                        }

                        break;

                    case "fk33.remote.action_remote_api_level":

                        // The seekbar needs a peer on API 19 or later. When it cannot be used, the
                        // margins are reset. If controllers are off as well, code 120 is sent to
                        // the peer in a tagged message.
                        remoteApiLevel = intent.getIntExtra("key_remote_api_level", 0);
                        seekbarUsable = false;

                        if (showSeekbar) {

                            if (remoteApiLevel < 19) {
                                showSeekbarWarning((byte) 0);

                            } else {
                                seekbarUsable = true;
                            }

                        } else {

                            // With the seekbar disabled, an old peer only matters when controllers
                            // are enabled, so the user is told they cannot work.
                            if (useControllers && remoteApiLevel < 19) {
                                showControllersWarning();
                            }

                        }

                        if (!seekbarUsable) {
                            applyLayoutMargins(false);

                            if (!useControllers) {

                                if (serviceBound) {
                                    connectionService.sendIntAndString(120, "<|fk3mc|>");
                                }

                            }

                        }

                        break;

                    case "fk33.remote.action_server_needs_notif_access":

                        // OK sends code 100 in a tagged message, and cancel closes the activity.
                        // Nothing is shown while a playlist is open.
                        if (!inPlaylist) {

                            builder = new AlertDialog.Builder(ClientActivity.this);

                            builder.setTitle(R.string.permission_needed)
                                    .setMessage(R.string.server_needs_permission_seekbar_or_media_interfaces)
                                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            if (serviceBound) {
                                                connectionService.sendIntAndString(100, "<|fk3mc|>");
                                            }

                                        }

                                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }

                            }).setIcon(android.R.drawable.ic_dialog_alert).show();

                        }

                        break;

                    case "fk33.remote.action_server_has_notif_access":
                        serverHasNotifAccess = true;

                        // If the seekbar cannot be used for the current app, the code falls back
                        // to refreshing controllers, which only sends a request when controllers
                        // are enabled.
                        if (seekbarUsable) {

                            if (!trySeekbarForApp()) {
                                refreshControllers();
                            }

                        }

                        break;

                    case "fk33.remote.action_playlist_open":

                        // Leaving a playlist calls requestNotifAccess to ask for media updates
                        // again, because track updates were ignored while inPlaylist was set.
                        inPlaylist = intent.getBooleanExtra("key_playlist_status", false);

                        if (!inPlaylist) {
                            requestNotifAccess();
                        }

                        break;

                    case "fk33.remote.action_google_security_exception":
                        int exceptionType =
                                intent.getIntExtra("key_security_exception_type", 0);

                        // Type 0, or any unknown type, keeps the generic security message. Types 1
                        // to 4 pick the playlist, album, artist and track messages.
                        String secErrorTitle = getString(R.string.error);
                        String securityError = getString(R.string.could_not_read_data_sec_error);

                        switch (exceptionType) {

                            case 1:
                                secErrorTitle = getString(R.string.error);
                                securityError = getString(R.string.sec_error_message_playlist);
                                break;

                            case 2:
                                secErrorTitle = getString(R.string.error);
                                securityError = getString(R.string.sec_error_message_albums);
                                break;

                            case 3:
                                secErrorTitle = getString(R.string.error);
                                securityError = getString(R.string.sec_error_message_artists);
                                break;

                            case 4:
                                secErrorTitle = getString(R.string.error);
                                securityError = getString(R.string.sec_error_message_tracks);
                                break;

                        }

                        new AlertDialog.Builder(ClientActivity.this).setTitle(secErrorTitle)
                                .setMessage(securityError)
                                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                }).setIcon(android.R.drawable.ic_dialog_alert).show();
                        break;

                    case "fk33.remote.action_playstate_changed":
                        int playState = intent.getIntExtra("fk33.remote.playstate", -1);

                        // Only the paused and playing states of PlaybackState move the highlight,
                        // to pause (2) and play (1). Any other state leaves the highlight where it
                        // is.
                        if (playState > -1) {

                            switch (playState) {

                                case PlaybackState.STATE_PAUSED:
                                    highlightButton(2);
                                    break;

                                case PlaybackState.STATE_PLAYING:
                                    highlightButton(1);
                                    break;

                            }

                        }

                        break;

                    case "fk33.remote.action_albums_broadcast":
                        // The three list broadcasts differ only in the extra they read and the
                        // list type passed to MusicListFragment: 0 tracks, 1 albums, 2 artists. If
                        // the state was already saved, show throws IllegalStateException, which is
                        // turned into a toast.
                        Bundle albumsBundle = new Bundle();
                        albumsBundle.putStringArray("key_music_items_array",
                                intent.getStringArrayExtra("key_albums_array"));
                        albumsBundle.putInt("key_music_list_type",
                                1);
                        albumsBundle.putBoolean("key_play_subscriber",
                                playSubscriber);

                        MusicListFragment albumsFragment = new MusicListFragment();
                        albumsFragment.setArguments(albumsBundle);

                        try {
                            albumsFragment.show(getSupportFragmentManager(),
                                    "disp_music_list_fragment");

                        } catch (java.lang.IllegalStateException e) {
                            showErrorMessage(R.string.error);
                        }

                        break;

                    case "fk33.remote.action_tracks_broadcast":
                        Bundle tracksBundle = new Bundle();
                        tracksBundle.putStringArray("key_music_items_array",
                                intent.getStringArrayExtra("key_tracks_array"));
                        tracksBundle.putInt("key_music_list_type",
                                0);
                        tracksBundle.putBoolean("key_play_subscriber",
                                playSubscriber);

                        MusicListFragment tracksFragment = new MusicListFragment();
                        tracksFragment.setArguments(tracksBundle);

                        try {
                            tracksFragment.show(getSupportFragmentManager(),
                                    "disp_music_list_fragment");

                        } catch (java.lang.IllegalStateException e) {
                            showErrorMessage(R.string.error);
                        }

                        break;

                    case "fk33.remote.action_artists_broadcast":
                        Bundle artistsBundle = new Bundle();
                        artistsBundle.putStringArray("key_music_items_array",
                                intent.getStringArrayExtra("key_artists_array"));
                        artistsBundle.putInt("key_music_list_type",
                                2);
                        artistsBundle.putBoolean("key_play_subscriber",
                                playSubscriber);

                        MusicListFragment artistsFragment = new MusicListFragment();
                        artistsFragment.setArguments(artistsBundle);

                        try {
                            artistsFragment.show(getSupportFragmentManager(),
                                    "disp_music_list_fragment");

                        } catch (java.lang.IllegalStateException e) {
                            showErrorMessage(R.string.error);
                        }

                        break;

                    case "fk33.remote.action_notify_no_albums":
                        builder =
                                new AlertDialog.Builder(ClientActivity.this);

                        builder.setTitle(R.string.no_albums_found)
                                .setMessage(R.string.could_not_find_albums_on_other_device)
                                .setPositiveButton(R.string.OK,
                                        null
                                ).setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                        break;

                    case "fk33.remote.action_notify_no_artists":
                        builder =
                                new AlertDialog.Builder(ClientActivity.this);

                        builder.setTitle(R.string.no_artists_found)
                                .setMessage(R.string.could_not_find_artists_on_other_device)
                                .setPositiveButton(R.string.OK,
                                        null
                                ).setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                        break;

                    case "fk33.remote.action_switch_to_google_play":
                        switchToGooglePlay();
                        break;

                    case "fk33.remote.action_notify_partial_google_album":
                        final String[] partialAlbumInfo = intent.getStringArrayExtra("key_album_info_array");

                        if (partialAlbumInfo != null) {
                            new AlertDialog.Builder(ClientActivity.this)
                                    .setTitle(R.string.play_album)
                                    .setMessage(R.string.partial_play_store_albums_cannot)
                                    .setPositiveButton(getString(R.string.have_play_subscription),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Accepting stores the subscription flag in memory
                                                    // and in preferences, then broadcasts the
                                                    // confirmation with the same album array.
                                                    playSubscriber = HAVE_PLAY_SUBSCRIPTION;

                                                    SharedPreferences prefs = getSharedPreferences("prefs_file", Context.MODE_PRIVATE);

                                                    if (prefs != null) {
                                                        SharedPreferences.Editor prefsEditor = prefs.edit();

                                                        if (prefsEditor != null) {
                                                            prefsEditor.putBoolean("pref_key_play_subscriber", HAVE_PLAY_SUBSCRIPTION).apply();
                                                        }

                                                    }

                                                    LocalBroadcastManager.getInstance(ClientActivity.this)
                                                            .sendBroadcast(new Intent("fk33.remote.action_confirm_play_google_album_sub")
                                                                    .putExtra("key_album_info_array",
                                                                            partialAlbumInfo));

                                                    showErrorMessage(R.string.requesting_playback);

                                                }

                                            }).setNegativeButton(R.string.cancel,
                                    null).setIcon(android.R.drawable.ic_dialog_info)
                                    .show();

                        }

                        break;

                    case "fk33.remote.action_do_you_own_whole_album":

                        final String[] wholeAlbumInfo = intent.getStringArrayExtra("key_album_info_array");

                        if (wholeAlbumInfo != null) {

                            // Arrays with one or two entries show only the first entry, and three
                            // or more show the first entry, the word by, then the second. The
                            // positive button confirms owning the tracks. The negative one records
                            // a subscription first, as the partial album dialog does.
                            String message = getString(R.string.do_you_own_all_tracks);

                            if (wholeAlbumInfo.length < 3) {
                                message += wholeAlbumInfo[0];

                            } else {
                                message += wholeAlbumInfo[0] + " by " + wholeAlbumInfo[1];
                            }

                            new AlertDialog.Builder(ClientActivity.this)
                                    .setTitle(R.string.play_album)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.own_all_tracks, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            LocalBroadcastManager.getInstance(ClientActivity.this)
                                                    .sendBroadcast(new Intent("fk33.remote.action_play_google_album_confirmed")
                                                            .putExtra("key_album_info_array", wholeAlbumInfo));
                                            showErrorMessage(R.string.requesting_playback);
                                        }
                                    }).setNegativeButton(R.string.have_play_subscription,
                                    (new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            playSubscriber = HAVE_PLAY_SUBSCRIPTION;

                                            SharedPreferences prefs = getSharedPreferences("prefs_file", Context.MODE_PRIVATE);

                                            if (prefs != null) {
                                                SharedPreferences.Editor prefsEditor = prefs.edit();

                                                if (prefsEditor != null) {
                                                    prefsEditor.putBoolean("pref_key_play_subscriber", HAVE_PLAY_SUBSCRIPTION).apply();
                                                }

                                            }

                                            LocalBroadcastManager.getInstance(ClientActivity.this)
                                                    .sendBroadcast(new Intent("fk33.remote.action_confirm_play_google_album_sub")
                                                            .putExtra("key_album_info_array", wholeAlbumInfo));

                                            showErrorMessage(R.string.requesting_playback);
                                        }
                                    }))
                                    .setNeutralButton(R.string.cancel, null)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        }

                        break;

                    case "fk33.remote.action_activity_not_found":

                        if (!inPlaylist) {
                            new AlertDialog.Builder(ClientActivity.this)
                                    .setTitle(R.string.app_not_found)
                                    .setMessage(R.string.app_not_installed)
                                    .setPositiveButton(R.string.OK, null)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        }

                        break;

                    case "fk33.remote.action_show_error_dialog":
                        String errorTitle = getString(R.string.there_was_an_error_on_other_device);
                        String errorString = getString(R.string.unknown_error);

                        int errorType = intent.getIntExtra("key_error_int", 0);

                        switch (errorType) {

                            case ERROR_IN_FILE_GET_OPERATION_STRING_ID:
                                errorString = getString(R.string.error_reading_file);
                                break;

                            case ERROR_INITING_REMOTE_CONTROLLER_STRING_ID:
                                errorString = getString(R.string.error_initing_remote_controller);
                                break;

                            case JOHN_LENNON_INT:
                                errorString = getString(R.string.error_internal_player_exception);
                                break;

                        }

                        // The title and the detail string are joined without a separator into one
                        // message.
                        String errorMessage = errorTitle + errorString;

                        new AlertDialog.Builder(ClientActivity.this).setTitle(R.string.error)
                                .setMessage(errorMessage)
                                .setPositiveButton(R.string.OK, null)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                        break;

                    case "fk33.remote.action_artist_selected":
                        String selectedArtist = intent.getStringExtra("key_selected_artist");

                        if (selectedArtist != null) {

                            // The artist string is split at the quoted tag, so tag characters are
                            // not read as regex syntax. parts[0] becomes the dialog title and
                            // parts[1] must parse as an int. A value of 3, like selectedApp 13,
                            // adds the subscriber notice while playSubscriber is false.
                            final String[] parts =
                                    selectedArtist.split(Pattern.quote("<|fk3sd|>"));

                            String message = getString(R.string.do_you_want_to_play_music_or_find_albums);

                            if ((Integer.parseInt(parts[1]) == 3 || selectedApp == 13)
                                    && !playSubscriber) {
                                message += getString(R.string.you_must_be_play_music_subscriber);
                            }

                            builder = new AlertDialog.Builder(ClientActivity.this);

                            builder.setTitle(parts[0])
                                    .setMessage(message)
                                    .setPositiveButton(R.string.play_music_by_artist,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    if (serviceBound) {
                                                        connectionService.sendStringArray(parts,
                                                                "<|fk3pq|>");
                                                    }
                                                }
                                            })
                                    .setNegativeButton(R.string.find_artist_albums,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Apps 38 and 33 only show the albums warning. Every
                                                    // other app sends the parts with a second tag.
                                                    if (selectedApp == 38 || selectedApp == 33) {
                                                        showFindAlbumsWarning();

                                                    } else {
                                                        if (serviceBound) {
                                                            connectionService.sendStringArray(parts,
                                                                    "<|fk3aa|>");
                                                        }

                                                    }

                                                }
                                            })
                                    .setNeutralButton(R.string.cancel,
                                            null
                                    ).show();
                        }

                        break;

                    case "fk33.remote.action_show_bitmap":

                        // Art for a track that is no longer current is not shown. The pending key
                        // goes back to "0" first, so a repeated broadcast is ignored. The bytes
                        // are taken from the service and cleared there, decoded, slid in from 350
                        // dp to the right over 200 ms, and passed to the notification.
                        if (pendingArtTrack.equals(currentTrack)) {
                            pendingArtTrack = "0";

                            if (serviceBound) {
                                byte[] bytes = connectionService.getAlbumArtBytes();
                                connectionService.clearAlbumArtBytes();

                                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length,
                                        bitmapOptions);

                                ImageView view = findViewById(R.id.album_art);

                                if (view != null) {
                                    view.setImageBitmap(bitmap);
                                    ViewAnimator.animate(view).dp().translationX(350.0F, 0.0F).decelerate().duration(200L).start();
                                }

                                connectionService.showNotificationWithArt(bitmap);
                            }

                        }

                        break;

                    case "fk33.remote.action_no_art_found_for_track":
                    case "fk33.remote.action_google_404_try_discogs":
                        // Both the no-art and the not-found actions fall back to retrieval method
                        // 1, and a URL broadcast uses method 2.
                        fetchAlbumArt(intent.getStringArrayExtra("key_track_info_array"), 1);
                        break;

                    case "fk33.remote.action_google_art_url":
                        fetchAlbumArt(intent.getStringArrayExtra("key_track_info_array"), 2);
                        break;

                    case "fk33.remote.action_art_incoming_for":
                        String[] trackArrayForCheckingIncomingStatus =
                                intent.getStringArrayExtra("key_track_info_array");

                        // Records which track the next show_bitmap belongs to by joining entries 0
                        // and 1 the same way currentTrack is built.
                        pendingArtTrack = trackArrayForCheckingIncomingStatus[0] +
                                " - " + trackArrayForCheckingIncomingStatus[1];

                        break;

                    case "fk33.remote.action_cached_art_available":
                        String[] trackArrayForCachedArt =
                                intent.getStringArrayExtra("key_track_info_array");

                        String cachedArtTrack = trackArrayForCachedArt[0] +
                                " - " + trackArrayForCachedArt[1];

                        // While clearAlbumArt's slide-out is running, its end handler will null
                        // the image. The load is therefore handed to CachedArtLoader, which waits
                        // 200 ms and then checks the track again.
                        if (!artClearing.get()) {

                            // Without a pending clear, the art is shown at once, but only if it
                            // belongs to the current track and the service is bound.
                            if (cachedArtTrack.equals(currentTrack) && serviceBound) {
                                ImageView view = findViewById(R.id.album_art);

                                if (view != null) {
                                    view.setImageBitmap(connectionService.getAlbumArt());
                                    ViewAnimator.animate(view).dp().translationX(350.0F, 0.0F).decelerate().duration(200L).start();
                                }

                                connectionService.refreshNotification();
                            }

                        } else {
                            loadCachedArt(cachedArtTrack);
                        }

                        break;

                    case "fk33.remote.action_clear_album_art":
                        clearAlbumArt();
                        break;

                    case "fk33.remote.action_no_discogs_results":
                        // Download failures only produce a toast while
                        // pref_key_warn_img_download_failed is on, which is the default.
                        if (warnImgDownloadFailed)
                            showErrorMessage(R.string.could_not_find_album_on_discogs);
                        break;

                    case "fk33.remote.action_image_download_failed":
                        if (warnImgDownloadFailed)
                            showErrorMessage(R.string.could_not_download_art);
                        break;

                    case "fk33.remote.action_discogs_query_failed_limit_reached":
                        if (warnImgDownloadFailed)
                            showErrorMessage(R.string.discogs_query_failed_limit_reached);

                        break;

                    case "fk33.remote.action_show_toast":
                        int messageID = intent.getIntExtra("key_string_id", EMPTY_STRING_ID);

                        if (messageID > EMPTY_STRING_ID) {
                            showErrorMessage(messageID);
                        }

                        break;

                    case "fk33.remote.action_show_toast_from_string":
                        String toastMessage = intent.getStringExtra("key_message_string");
                        showToastText(toastMessage);
                        break;

                    case "fk33.remote.action_update_file_list":
                        // The remote file dialog is shown only when neither a remote nor a local
                        // file dialog reports itself as listening.
                        if (!pickerOpen && !fileListeningActive) {
                            RemoteFileDialog remoteFileDialog = new RemoteFileDialog();
                            // The folder mode applies to the next opening only and is reset right
                            // away.
                            if (remoteDirPickerPending) {
                                remoteFileDialog.setMode(REMOTE_DIR_PICKER_MODE);
                                remoteDirPickerPending = false;
                            }

                            try {
                                remoteFileDialog.show(getSupportFragmentManager(), DIALOG_ID_REMOTE_FILE_PICKER);

                            } catch (java.lang.IllegalStateException e) {
                                showErrorMessage(R.string.error);
                            }

                        }

                        break;

                    case "fk33.remote.action_directory_created":
                        // A successful folder creation closes the destination reminder before the
                        // toast.
                        dismissDestinationDialog();
                        showErrorMessage(R.string.folder_created);
                        break;

                    case "fk33.remote.action_create_dir_failed":
                        showErrorMessage(R.string.folder_not_created);
                        break;

                    case "fk33.remote.action_cant_enter_directory":
                        showErrorMessage(R.string.cant_enter_this_folder);
                        break;

                    case "fk33.remote.action_warn_existing_files_on_remote_device":
                        String warnExistingFilesMessage =
                                intent.getStringExtra("key_warning_message");

                        final String[] conflictingFileNames =
                                intent.getStringArrayExtra("key_conflicting_file_names");

                        // Each button answers the conflict differently: cancel shows a toast and
                        // resets the transfer state with false, overwrite starts copying, and skip
                        // passes the conflicting names to the service. No dialog appears while
                        // unbound.
                        if (serviceBound) {

                            new AlertDialog.Builder(ClientActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(R.string.error)
                                    .setMessage(warnExistingFilesMessage)
                                    .setNeutralButton(R.string.cancel,
                                            new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface dialog, int id) {
                                                    showErrorMessage(R.string.no_files_copied);
                                                    connectionService.resetTransferState(false);
                                                }

                                            }).setPositiveButton(R.string.overwrite,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            connectionService.startCopying();
                                        }
                                    }).setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    connectionService.skipConflictingFiles(conflictingFileNames);
                                }
                            }).show();
                        }

                        break;

                    // This action uses a different prefix from the others and is registered below
                    // under the same spelling.
                    case "fk3.remote.action_hide_temp_dialog":
                        dismissDestinationDialog();
                        break;

                    case "fk33.remote.action_error_filesystem_access":
                        new AlertDialog.Builder(ClientActivity.this).setTitle(R.string.error)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(R.string.cant_access_remote_filesystem)
                                .setPositiveButton(R.string.OK, null)
                                .show();

                        // A filesystem access error also resets the transfer with true, the same
                        // argument cancelSelection uses.
                        if (serviceBound) {
                            connectionService.resetTransferState(true);
                        }

                        break;

                    case "fk33.remote.action_not_enough_space_for_files_on_remote_device":
                        new AlertDialog.Builder(ClientActivity.this).setTitle(R.string.error)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(R.string.there_is_not_enough_space_on_the_other_device)
                                .setPositiveButton(R.string.OK, null)
                                .show();
                        break;

                    case "fk33.remote.action_not_enough_space_for_files_on_this_device":
                        new AlertDialog.Builder(ClientActivity.this).setTitle(R.string.error)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(R.string.there_is_not_enough_space_on_this_device)
                                .setPositiveButton(R.string.OK, null)
                                .show();
                        break;

                    case "fk33.remote.action_file_copy_progress":
                        int copyProgress = intent.getIntExtra("key_progress", 0);
                        String copierMessage = intent.getStringExtra("key_filename");
                        boolean multipleCopyOp = intent.getBooleanExtra("key_multiple_copy_op", false);
                        updateCopyProgress(copyProgress, copierMessage, multipleCopyOp);
                        break;

                    case "fk33.remote.action_file_get_op_aborted":
                    case "fk33.remote.action_file_transfer_aborted":
                        // Both abort kinds drop the progress bar first, so the next copy builds a
                        // new one.
                        clearCopyProgress();

                        new AlertDialog.Builder(ClientActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.error)
                                .setMessage(R.string.file_transfer_aborted)
                                .setPositiveButton(R.string.OK, null)
                                .show();
                        break;

                    case "fk33.remote.action_hide_file_copy_progress_bar":
                        clearCopyProgress();
                        break;

                    case "fk33.remote.action_starting_to_copy":
                        // A progress of -1 selects the starting text in updateCopyProgress, and
                        // the message shows the please-wait string.
                        updateCopyProgress(-1, getString(R.string.please_wait), false);
                        break;

                    case "fk33.remote.action_there_was_an_error":
                        new AlertDialog.Builder(ClientActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.error)
                                .setMessage(R.string.file_transfer_aborted)
                                .setPositiveButton(R.string.OK, null)
                                .show();
                        break;

                    case "fk33.remote.action_cant_get_free_space_for_incoming_files":
                        new AlertDialog.Builder(ClientActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.error)
                                .setMessage(R.string.cant_get_free_space_for_incoming_files)
                                .setPositiveButton(R.string.OK, null)
                                .show();
                        break;

                    case "fk33.remote.action_file_copy_results_message":
                        boolean success = intent.getBooleanExtra("key_success", false);
                        boolean multipleFilesCopied = intent.getBooleanExtra("key_multiple_files_copied", false);
                        boolean pieRenameGlitch = intent.getBooleanExtra("key_pie_rename_glitch", false);
                        String copyMessage = intent.getStringExtra("key_file_copy_results_msg");

                        AlertDialog.Builder copyResultsDialog =
                                new AlertDialog.Builder(ClientActivity.this);

                        // Success uses an info icon and a singular or plural title. Failure uses
                        // an info icon with the possible-error title when the rename flag is set,
                        // and an alert icon with the error title otherwise.
                        if (success) {
                            copyResultsDialog.setIcon(android.R.drawable.ic_dialog_info);

                            if (multipleFilesCopied) {
                                copyResultsDialog.setTitle(R.string.files_copied);
                            } else {
                                copyResultsDialog.setTitle(R.string.file_copied);
                            }

                        } else {

                            if (pieRenameGlitch) {
                                copyResultsDialog.setIcon(android.R.drawable.ic_dialog_info);
                                copyResultsDialog.setTitle(R.string.possible_error);

                            } else {
                                copyResultsDialog.setIcon(android.R.drawable.ic_dialog_alert);
                                copyResultsDialog.setTitle(R.string.error);
                            }

                        }

                        copyResultsDialog.setMessage(copyMessage)
                                .setPositiveButton(R.string.OK, null)
                                .show();
                        break;

                }

			}

		};

		// Each action is registered separately on the same receiver. An action that is handled in
		// the switch but not registered here never reaches it.
		final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);

		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_track_info"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_client_disconnected"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_show_playlists"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_playlist_convert_dialog"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_import_playlist_cancelled"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_change_app_spinner"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_app_version_mismatch"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_no_playlists_found"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_empty_playlist"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_message_too_large"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_image_too_large"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_duration"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_remote_api_level"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_server_needs_notif_access"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_server_has_notif_access"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_playlist_open"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_google_security_exception"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_playstate_changed"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_albums_broadcast"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_artists_broadcast"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_tracks_broadcast"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_notify_no_albums"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_notify_no_artists"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_notify_partial_google_album"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_switch_to_google_play"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_do_you_own_whole_album"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_activity_not_found"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_show_error_dialog"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_artist_selected"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_show_bitmap"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_no_art_found_for_track"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_art_incoming_for"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_cached_art_available"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_clear_album_art"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_no_discogs_results"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_image_download_failed"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_google_art_url"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_google_404_try_discogs"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_show_toast"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_show_toast_from_string"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_update_file_list"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_directory_created"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_create_dir_failed"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_cant_enter_directory"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk3.remote.action_hide_temp_dialog"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_error_filesystem_access"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_file_copy_results_message"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_file_copy_progress"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_hide_file_copy_progress_bar"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_file_transfer_aborted"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_file_get_op_aborted"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_starting_to_copy"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_there_was_an_error"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_cant_get_free_space_for_incoming_files"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_not_enough_space_for_files_on_this_device"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_not_enough_space_for_files_on_remote_device"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_warn_existing_files_on_remote_device"));
		localBroadcastManager.registerReceiver(receiver, new IntentFilter("fk33.remote.action_discogs_query_failed_limit_reached"));

		// Announces that the receiver is ready, so broadcasts sent from this point on reach it.
		localBroadcastManager.sendBroadcast(new Intent("fk33.remote.action_clientactivity_receiver_registered"));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Flag 0 binds without creating the service, so onServiceConnected only runs while
		// ConnectionService is already running.
		bindService(new Intent(this, ConnectionService.class), serviceConnection, 0);
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (serviceConnection != null) {
			unbindService(serviceConnection);

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// The exiting broadcast goes out only when the activity is really finishing, not on a
		// configuration change. The receiver and the tracker thread are torn down in both cases.
		if (isFinishing()) {
			localBroadcastManager.sendBroadcast(new Intent("fk33.remote.action_clientactivity_exiting"));
		}

		localBroadcastManager.unregisterReceiver(receiver);

		if (progressThread != null) {

			if (progressThread.isAlive()) {
				progressThread.interrupt();
			}

			progressThread = null;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_client, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_disconnect:

                if ("paid".equals("free")) {

                    LocalBroadcastManager.getInstance(this)
                            .sendBroadcast(new Intent("fk33.remote.action_clientactivity_option_disconnect"));
                }

                finish();

                break;

            case R.id.action_settings_client:

                // Settings cannot open while connected. OK broadcasts open_settings and finishes
                // this screen.
                new AlertDialog.Builder(ClientActivity.this).setTitle(R.string.settings)
                        .setMessage(R.string.disconnect_to_open_settings)
                        .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                LocalBroadcastManager.getInstance(ClientActivity.this)
                                        .sendBroadcast(new Intent("fk33.remote.action_open_settings"));
                                finish();
                            }

                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing
                    }

                }).setIcon(android.R.drawable.ic_dialog_info).show();

                break;

            case R.id.action_get_files:

                if (serviceBound) {

                    if (connectionService.isCopying()) {
                        showErrorMessage(R.string.already_copying_files);

                    } else {
                        // Getting files is refused when this device runs API 19 or 20. Otherwise
                        // copy mode 0 marks a get, and the remote list is requested in file mode
                        // rather than folder mode.
                        if (Build.VERSION.SDK_INT == 19 || Build.VERSION.SDK_INT == 20) {

                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.error)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(R.string.cant_copy_to_kitkat)
                                    .setPositiveButton(R.string.OK, null)
                                    .show();
                        } else {
                            connectionService.setCopyMode(0);
                            requestRemotePicker(false);
                        }

                    }

                }

                break;

            case R.id.action_send_files:

                if (serviceBound) {

                    if (connectionService.isCopying()) {
                        showErrorMessage(R.string.already_copying_files);

                    }

                    else {

                        // Sending checks the peer's API level instead: 19 and 20 are refused, and
                        // any other level sets copy mode 1 and opens the local picker.
                        if (remoteApiLevel == 19 || remoteApiLevel == 20) {
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.cant_copy_to_kitkat_title)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(R.string.cant_copy_to_kitkat)
                                    .setPositiveButton(R.string.OK, null)
                                    .show();

                        } else {
                            connectionService.setCopyMode(1);
                            showLocalFilePicker();
                        }

                    }

                }

                break;

            case R.id.action_set_custom_app_names:
                CustomNamesDialog fragment = new CustomNamesDialog();
                fragment.show(getSupportFragmentManager(), "custom_names_fragment");
                break;

            case R.id.action_find_tracks:

                if (serviceBound) {

                    // These nineteen app numbers support track search and get byte 120, while
                    // other apps see a warning. The artist list below is identical, and the album
                    // list leaves out 38.
                    if (selectedApp == 4 ||
                            selectedApp == 5 ||
                            selectedApp == 8 ||
                            selectedApp == 13 ||
                            selectedApp == 15 ||
                            selectedApp == 16 ||
                            selectedApp == 17 ||
                            selectedApp == 33 ||
                            selectedApp == 38 ||
                            selectedApp == 39 ||
                            selectedApp == 41 ||
                            selectedApp == 42 ||
                            selectedApp == 43 ||
                            selectedApp == 49 ||
                            selectedApp == 54 ||
                            selectedApp == 55 ||
                            selectedApp == 56 ||
                            selectedApp == 57 ||
                            selectedApp == 58) {

                        connectionService.sendByte((byte) 120);

                    }

                    else {
                        showFindTracksWarning();
                    }

                }

                break;

            case R.id.action_find_artists:

                if (serviceBound) {

                    if (selectedApp == 4 ||
                            selectedApp == 5 ||
                            selectedApp == 8 ||
                            selectedApp == 13 ||
                            selectedApp == 15 ||
                            selectedApp == 16 ||
                            selectedApp == 17 ||
                            selectedApp == 33 ||
                            selectedApp == 38 ||
                            selectedApp == 39 ||
                            selectedApp == 41 ||
                            selectedApp == 42 ||
                            selectedApp == 43 ||
                            selectedApp == 49 ||
                            selectedApp == 54 ||
                            selectedApp == 55 ||
                            selectedApp == 56 ||
                            selectedApp == 57 ||
                            selectedApp == 58) {

                        connectionService.sendByte((byte) 119);

                    }

                    else {
                        showFindArtistsWarning();
                    }

                }

                break;

            case R.id.action_find_albums:

                if (serviceBound) {

                    if (selectedApp == 4 ||
                            selectedApp == 5 ||
                            selectedApp == 8 ||
                            selectedApp == 13 ||
                            selectedApp == 15 ||
                            selectedApp == 16 ||
                            selectedApp == 17 ||
                            selectedApp == 33 ||
                            selectedApp == 39 ||
                            selectedApp == 41 ||
                            selectedApp == 42 ||
                            selectedApp == 43 ||
                            selectedApp == 49 ||
                            selectedApp == 54 ||
                            selectedApp == 55 ||
                            selectedApp == 56 ||
                            selectedApp == 57 ||
                            selectedApp == 58) {

                        connectionService.sendByte((byte) 118);

                    }

                    else {
                        showFindAlbumsWarning();
                    }

                }

                break;

            case R.id.action_find_playlists:

                if (serviceBound) {
                    // Playlist search is sent for every app, with byte 111.
                    connectionService.sendByte((byte) 111);
                }

                break;

        }

		// No branch returns early, so the result always comes from the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Returning volumeKeysControlPlayer consumes each volume key release exactly when
		// onKeyDown consumed the press.
		switch (keyCode) {

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				return volumeKeysControlPlayer;

			case KeyEvent.KEYCODE_VOLUME_UP:
				return volumeKeysControlPlayer;

		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {

			case KeyEvent.KEYCODE_VOLUME_DOWN:

				// With the option on, the volume keys send 106 (down) and 105 (up) to the peer.
				// With it off, false is returned without calling the superclass.
				if (volumeKeysControlPlayer) {
					sendCommand((byte) 106);
					return true;

				} else {
					return false;
				}

			case KeyEvent.KEYCODE_VOLUME_UP:

				if (volumeKeysControlPlayer) {
					sendCommand((byte) 105);
					return true;

				} else {
					return false;
				}

			case KeyEvent.KEYCODE_BACK:

				// Back moves the whole task to the background instead of finishing, so the
				// activity and its binding stay alive.
				moveTaskToBack(true);
				return true;

			default:

				return super.onKeyDown(keyCode, event);

		}

	}

	// Play and pause only send their byte. Their highlight is moved later by play-state
	// broadcasts.
	public void play(View view) {
		sendCommand((byte) 100);
	}

	public void pause(View view) {
		sendCommand((byte) 101);
	}

	// Previous and next get a lasting highlight while the seekbar is shown, and otherwise only a
	// brief flash.
	public void previous(View view) {
		sendCommand((byte) 102);

		if (seekbarShown) {
			highlightButton(3);

		} else {
			flashButton(3);
		}

	}

	public void stop(View view) {
		highlightButton(4);
		sendCommand((byte) 103);

		// The track text is reset on stop, except when the seekbar option is off and app 43 is
		// selected.
		if (showSeekbar || selectedApp != 43) {
			showNoTrackInfo();
		}

	}

	public void next(View view) {
		sendCommand((byte) 104);

		if (seekbarShown) {
			highlightButton(5);

		} else {
			flashButton(5);
		}

	}

	// The on-screen volume buttons flash and send the same bytes as the hardware keys, 106 and
	// 105.
	public void volumeDown(View view) {
		flashButton(6);
		sendCommand((byte) 106);
	}

	public void volumeUp(View view) {
		flashButton(7);
		sendCommand((byte) 105);
	}

	// Commands go out only when bound and the service reports a client link. Otherwise they are
	// dropped without any message.
	private void sendCommand(byte commandCode) {
		if (serviceBound) {

			if (connectionService.hasClientLink()) {
				connectionService.sendByte(commandCode);
			}
		}

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

		// Positions equal to the saved app are ignored. This filters the calls triggered by
		// setSelection in onCreate and onNamesChanged, and by the spinner move in
		// switchToGooglePlay.
		if (pos != prefs.getInt("pref_key_saved_app", 0)) {
			selectedApp = pos;

			// With a bound service, the new player is pushed, the track text and art are cleared,
			// and the seekbar is rechecked when the peer and its access allow it.
			if (serviceBound) {
				connectionService.setSelectedPlayer(selectedApp);
				connectionService.onPlayerChanged();

				showNoTrackInfo();

				clearAlbumArt();

				if (showSeekbar && remoteApiLevel >= 19 && serverHasNotifAccess) {
					updateSeekbarForApp();
				}

			}

			prefs.edit().putInt("pref_key_saved_app", selectedApp).apply();

			// Indices below 100 are also sent to the peer as a single command byte.
			if (selectedApp < 100) {
				sendCommand((byte) pos);
			}

			if ((selectedApp == 49 || selectedApp == 28 || selectedApp == 33) && !useControllers) {
				showAppControllersWarning();
			}

			// Apps 47, 51, 52 and 53 warn that track info depends on controllers when controllers
			// are off.
			if (selectedApp == 47 || selectedApp == 51 || selectedApp == 52 || selectedApp == 53) {
				if (!useControllers) {
					showSeekbarAppWarning();
				}
			}

			if (selectedApp == 1) {

				if (useControllers) {
					showNoControllersWarning();
				}

			}

		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public String[] getCustomNames() {
		return appNames;
	}

	@Override
	public void onNamesChanged(String[] newNames) {
		// An empty new name keeps the current label. The spinner gets a fresh adapter, and its
		// selection is reset to the saved app, which the listener ignores.
		final int appNamesSize = appNames.length;

		if (!newNames[0].equals("")) {
			appNames[appNamesSize - 5] = newNames[0];
		}

		if (!newNames[1].equals("")) {
			appNames[appNamesSize - 4] = newNames[1];
		}

		if (!newNames[2].equals("")) {
			appNames[appNamesSize - 3] = newNames[2];
		}

		if (!newNames[3].equals("")) {
			appNames[appNamesSize - 2] = newNames[3];
		}

		if (!newNames[4].equals("")) {
			appNames[appNamesSize - 1] = newNames[4];
		}

		Spinner spinner = findViewById(R.id.app_selector);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item, appNames);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		selectedApp = prefs.getInt("pref_key_saved_app", 0);

		if (spinner != null) {
			spinner.setAdapter(spinnerArrayAdapter);
			spinner.setOnItemSelectedListener(this);
			spinner.setSelection(selectedApp);
		}

	}

	// currentTrack is left unchanged here, so art and cache checks still compare against the last
	// known track.
	private void showNoTrackInfo() {
		TextView trackInfo = findViewById(R.id.track_info);

		if (trackInfo != null) {
			trackInfo.setText(R.string.no_data_received);
		}

		if (serviceBound) {
			connectionService.updateNotification(getString(R.string.no_track_info), "");
		}

	}

	// The flag is set before the animation is posted. The view work goes through runOnUiThread, so
	// callers on background threads such as the art fetcher can use this. The service's art is
	// cleared at once, while the image slides out 350 dp to the left over 200 ms.
	private void clearAlbumArt() {
		artClearing.set(true);

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final ImageView albumArt = findViewById(R.id.album_art);

				if (albumArt != null) {

					ViewAnimator.animate(albumArt).dp().translationX(0.0F, -350.0F).duration(200L).accelerate().onStop(new AnimationListener.Stop() {

						@Override
						public void onStop() {
							albumArt.setImageDrawable(null);
							artClearing.set(false);
						}

					}).start();
				}

			}

		});

		if (serviceBound) {
			connectionService.clearAlbumArt();
		}

	}

	private void showTrackInfo(String artist, String title) {
		setTrackText(artist + " - " + title);
	}

	// Identical text is skipped, so repeated duration broadcasts for the same track do not reset
	// the view.
	private void setTrackText(String trackKey) {
		TextView trackInfo = findViewById(R.id.track_info);

		if (trackInfo != null) {

			if (!trackInfo.getText().equals(trackKey)) {
				trackInfo.setText(trackKey);
				trackInfo.setSelected(true);
			}

		}

	}

	// Counts the playback position on its own thread between duration broadcasts. Position,
	// duration and paused are atomic because the receiver updates them from the main thread while
	// run advances them. Every UI write goes through runOnUiThread, and the thread ends when the
	// position reaches the duration or the thread is interrupted.
	private class ProgressTracker extends Thread {
		private final String trackKey;
		private final AtomicLong position = new AtomicLong();
		private final AtomicLong duration = new AtomicLong();
		private final AtomicBoolean paused = new AtomicBoolean();

		ProgressTracker(String trackKey, long initialPosition, long initialDuration, boolean initialPausedStatus) {
			this.trackKey = trackKey;
			position.set(initialPosition);
			duration.set(initialDuration);
			paused.set(initialPausedStatus);
		}

		@Override
		public void run() {
			// Pushes the starting position at once, because the loop below only updates near
			// whole-second boundaries.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					updateSeekbarTime(position.get(), duration.get());
				}

			});

			// Starts at 0, so a position still inside second 0 gets no second update after the
			// initial push.
			int lastPositionSeconds = 0;

			while (position.get() < duration.get()) {
				long loopStartTime = System.currentTimeMillis();

				// Updates are limited to the first 150 ms of a second that has not yet been shown.
				// With 100 ms steps, position 1980 becomes about 2080: 80 is below 150 and second
				// 2 differs from 1, so 0:02 is shown once, and the next step near 2180 is skipped.
				if (position.get() % 1000L < 150L) {
					final int currentPositionSeconds = (int) position.get() / 1000;

					if (lastPositionSeconds != currentPositionSeconds) {

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								updateSeekbarTime(position.get(), duration.get());
							}

						});

						lastPositionSeconds = currentPositionSeconds;
					}

				}

				// An interrupt during the sleep ends the thread. This is how a replaced or stopped
				// tracker exits.
				try {
					sleep(100L);

				} catch (InterruptedException e) {
					return;
				}

				// Adds the measured time of the whole iteration, sleep included, so a late wake-up
				// does not slow the count. While paused, the position stays put and the loop keeps
				// polling.
				if (!paused.get()) {
					position.addAndGet(System.currentTimeMillis() - loopStartTime);
				}

			}

		}

		@SuppressWarnings("WeakerAccess")
		String getTrackKey() {
			return trackKey;
		}

		/**
		 * Applies a fresh report from the peer. Paused is always taken. Position and duration are
		 * replaced only when the position lies between 0 and the duration and the values differ in
		 * whole seconds, so 61400 ms against a local 61900 ms keeps the local count. Out-of-range
		 * reports change nothing but still refresh the display.
		 */
		@SuppressWarnings("SameParameterValue")
		void updateTiming(long positionMillis, long durationMillis, boolean pausedStatus) {
			paused.set(pausedStatus);

			if (positionMillis >= 0L && positionMillis <= durationMillis) {
				int incomingPositionSeconds = (int) positionMillis / 1000;
				int incomingDurationSeconds = (int) durationMillis / 1000;
				int currentPositionSeconds = (int) position.get() / 1000;
				int currentDurationSeconds = (int) duration.get() / 1000;

				if (currentDurationSeconds != incomingDurationSeconds) {
					duration.set(durationMillis);
				}

				if (currentPositionSeconds != incomingPositionSeconds) {
					position.set(positionMillis);
				}

			}

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					updateSeekbarTime(position.get(), duration.get());
				}

			});

		}

		/**
		 * Freezes the count until a later updateTiming clears the paused flag. It is used when the
		 * seekbar is reset for a new app.
		 */
		void pause() {
			paused.set(true);
		}

	}

	// Reads the playlist names from the service's track list and relabels playlist file
	// extensions. For example, Mix.m3u8 becomes Mix (m3u8), and the .m3u check does not match
	// names ending in .m3u8.
	private void showPlaylists() {
		String[] playlists = connectionService.getTrackList();

		for (int i = 0; i < playlists.length; i++) {

			if (playlists[i].endsWith(".m3u")) {
				String m3u = playlists[i];
				playlists[i] = m3u.substring(0, m3u.length() - 4) + " (m3u)";
			}

			if (playlists[i].endsWith(".m3u8")) {
				String m3u = playlists[i];
				playlists[i] = m3u.substring(0, m3u.length() - 5) + " (m3u8)";
			}

		}

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ClientActivity.this);
		// The title holds the count between two translated words, for example 3 for three names.
		dialogBuilder.setTitle(getString(R.string.found) + " " + String.valueOf(playlists.length) + " " +
				getString(R.string.playlists));

		ArrayAdapter<String> listAdapter = new ArrayAdapter<>(this,
				R.layout.playlist_select_dialog, playlists);

		dialogBuilder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}

		});

		dialogBuilder.setAdapter(listAdapter,
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {

						// Picking a playlist shows a toast and ignores track updates for 2000 ms.
						// It then sends the index, stops the seekbar timer and blanks the track
						// text and the seekbar.
						if (serviceBound) {
							showErrorMessage(R.string.opening_playlist);
							suppressTrackUpdates(2000L);
							sendPlaylistSelection(which);
							stopProgressThread();
							showNoTrackInfo();
							resetSeekbar();

						}

						dialog.dismiss();
					}

				});

		dialogBuilder.show();

	}

	// The index is the position in the displayed list, sent in a tagged message.
	private void sendPlaylistSelection(int which) {
		if (serviceBound) {
			connectionService.sendIntAndString(which, "<|fk3pc|>");
		}

	}

	// Moves only the spinner. selectedApp, the preference and the service are left to the caller.
	private void selectAppSpinner(int newSelection) {
		Spinner spinner = findViewById(R.id.app_selector);

		if (spinner != null) {
			spinner.setSelection(newSelection);
		}

	}

	// The message says which side is older. Equal versions leave it empty, and no dialog appears.
	// OK and dismissing the dialog both finish the activity.
	private void showVersionMismatch(int localVersion, int remoteVersion) {
		String message = "";

		if (localVersion > remoteVersion) {
			message = getString(R.string.remote_version_older);
		}

		if (remoteVersion > localVersion) {
			message = getString(R.string.local_version_older);
		}

		if (!message.equals("")) {
			new AlertDialog.Builder(this).setTitle(R.string.wrong_version)
					.setMessage(message)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					}).setIcon(android.R.drawable.ic_dialog_alert).setOnCancelListener(
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}

					}).show();
		}

	}

	// Returns true only when the seekbar is enabled, the app passes isAppWithRemoteControls and
	// the views can be set up. In that case code 110 is sent in a tagged message after 250 ms.
	// Every false path applies the no-seekbar margins, and an unsupported app shows warning code
	// 1, which depends on its preference.
	private boolean trySeekbarForApp() {

		if (showSeekbar) {

			if (isAppWithRemoteControls(selectedApp)) {

				if (!setupSeekbar()) {
					applyLayoutMargins(false);
					showSeekbarWarning((byte) 2);
					return false;

				} else {
					connectionService.sendDelayed(110, "<|fk3mc|>", 250L);

					return true;
				}

			} else {
				applyLayoutMargins(false);
				showSeekbarWarning((byte) 1);
				return false;
			}

		} else {
			applyLayoutMargins(false);
			return false;
		}

	}

	// Sends the same delayed code 110 request as the seekbar path, but only when controllers are
	// enabled.
	private void refreshControllers() {

		if (useControllers) {
			connectionService.sendDelayed(110, "<|fk3mc|>", 250L);
		}

	}

	// warningCode: 0 remote API below 19, 1 app not supported, 2 seekbar views missing
	private void showSeekbarWarning(byte warningCode) {
		// Warning 1 (app not supported) appears only while pref_key_warn_seekbar_fail_app is true,
		// and that preference defaults to false. Codes 0 and 2 always appear. The don't-show-again
		// button writes false, so it only silences code 1.
		if (warningCode == 1) {
			boolean showWarning = prefs.getBoolean("pref_key_warn_seekbar_fail_app", false);

			if (!showWarning)
				return;
		}

		StringBuilder builder = new StringBuilder();

		switch (warningCode) {

			case 0:

				builder.append(getString(R.string.the_seekbar_cant_be_used_api));
				break;

			case 1:

				builder.append(getString(R.string.cant_use_seekbar_with_this_app));
				break;

			case 2:

				builder.append(getString(R.string.cant_use_seekbar_null_pointer));
				break;

		}

		String message = builder.toString();

		new AlertDialog.Builder(ClientActivity.this).setTitle(R.string.cant_use_seekbar)
				.setMessage(message)
				.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// do nothing
					}
				}).setNegativeButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("pref_key_warn_seekbar_fail_app", false);
				editor.apply();
			}

		}).setIcon(android.R.drawable.ic_dialog_info).show();
	}

	// Shown when controllers are enabled but the peer runs below API 19.
	private void showControllersWarning() {
		new AlertDialog.Builder(ClientActivity.this).setTitle(R.string.cant_use_controllers_title)
				.setMessage(R.string.cant_use_controllers_message)
				.setPositiveButton(getString(R.string.OK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// do nothing
							}
						}).setIcon(android.R.drawable.ic_dialog_info)
				.show();
	}

	// Shows the seekbar row and wires it up. It returns false when a lookup yields null in a
	// layout without seekbar views, by catching the NullPointerException. Only user drags seek, so
	// progress set by updateSeekbarTime sends nothing. On success, margins are applied and
	// seekbarShown is set.
	private boolean setupSeekbar() {

		try {
			findViewById(R.id.seekbar_layout)
					.setVisibility(View.VISIBLE);
			seekBar = findViewById(R.id.ptr_seekbar);

			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onProgressChanged(SeekBar seekBar,
													  int progress, boolean fromUser) {

							if (fromUser) {
								seekTo(progress);
							}

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {

						}

					});

			positionText = findViewById(R.id.position_textview);
			durationText = findViewById(R.id.duration_textview);

			applyLayoutMargins(true);

			seekbarShown = true;

			return true;
		}

		catch (NullPointerException e) {
			return false;
		}

	}

	// Sets the spinner margins and, without album art, the track text margins from a seven-entry
	// table. Entries 0 to 3 are the spinner's left, top, right and bottom, and 4 to 6 the track
	// text's left, right and bottom. A base row is picked by seekbar visibility and art, then
	// entries 1, 3 and 6 are adjusted per layoutSize.
	private void applyLayoutMargins(boolean seekbarShowing) {
		int[] layoutValuesToSet;

		if (!seekbarShowing) {

			if ("paid".equals("paid")) {

				if (showAlbumArt) {
					// With art and no seekbar, medium and landscape small shrink the spinner's top
					// and bottom, small drops the top margin, and large and landscape large keep
					// the base row.
					layoutValuesToSet = new int[] {60, 2, 90, 108, 80, 110, 156};

					if (layoutSize == 1) {
						layoutValuesToSet[1] = 5;
						layoutValuesToSet[3] = 5;
						layoutValuesToSet[6] = 0;

					} else if (layoutSize == 0) {
						layoutValuesToSet[1] = 0;
						layoutValuesToSet[3] = 5;
						layoutValuesToSet[6] = 0;

					} else if (layoutSize == 3) {
						layoutValuesToSet[1] = 5;
						layoutValuesToSet[3] = 10;
						layoutValuesToSet[6] = 0;
					}

				} else {
					// Without art or seekbar, landscape large keeps the top margin of 20 but gets
					// a larger spinner bottom and a smaller track text bottom.
					layoutValuesToSet = new int[] {60, 20, 90, 108, 80, 110, 156};

					if (layoutSize == 1 || layoutSize == 3) {
						layoutValuesToSet[1] = 10;
						layoutValuesToSet[3] = 10;
						layoutValuesToSet[6] = 0;

					} else if (layoutSize == 0) {
						layoutValuesToSet[1] = 0;
						layoutValuesToSet[3] = 5;
						layoutValuesToSet[6] = 0;

					} else if (layoutSize == 4) {
						layoutValuesToSet[3] = 60;
						layoutValuesToSet[6] = 20;
					}
				}

			}

			else {
				layoutValuesToSet = new int[] {60, 50, 90, 108, 80, 110, 106};

				if (layoutSize == 1 || layoutSize == 3) {
					layoutValuesToSet[1] = 10;
					layoutValuesToSet[3] = 20;
					layoutValuesToSet[6] = 0;

				} else if (layoutSize == 0) {
					layoutValuesToSet[1] = 10;
					layoutValuesToSet[3] = 5;
					layoutValuesToSet[6] = 0;
				}
			}

		} else {

			if ("paid".equals("paid")) {

				if (showAlbumArt) {
					// With the seekbar showing, only the small and medium size classes change the
					// base values.
					layoutValuesToSet = new int[] {60, 20, 90, 90, 80, 110, 78};

					if (layoutSize == 1) {
						layoutValuesToSet[1] = 5;
						layoutValuesToSet[3] = 5;
						layoutValuesToSet[6] = 0;

					} else if (layoutSize == 0) {
						layoutValuesToSet[1] = 0;
						layoutValuesToSet[3] = 5;
						layoutValuesToSet[6] = 0;
					}

				} else {
					layoutValuesToSet = new int[] {60, 20, 90, 54, 80, 110, 78};

					if (layoutSize == 1) {
						layoutValuesToSet[3] = 20;
						layoutValuesToSet[6] = 0;

					} else if (layoutSize == 0) {
						layoutValuesToSet[3] = 5;
						layoutValuesToSet[6] = 0;
					}
				}

			}

			else {
				layoutValuesToSet = new int[] {60, 20, 90, 54, 80, 110, 78};

				if (layoutSize == 1) {
					layoutValuesToSet[1] = 10;
					layoutValuesToSet[3] = 20;
					layoutValuesToSet[6] = 0;

				} else if (layoutSize == 0) {
					layoutValuesToSet[1] = 10;
					layoutValuesToSet[3] = 5;
					layoutValuesToSet[6] = 0;

				} else if (layoutSize == 3) {
					layoutValuesToSet[1] = 2;
					layoutValuesToSet[3] = 5;
					layoutValuesToSet[6] = 0;
				}
			}

		}

		// The art size depends on the same seekbar state, so it is updated alongside the margins.
		if (showAlbumArt) {
			setAlbumArtSize(seekbarShowing);
		}

		View spinner = findViewById(R.id.app_selector);

		if (spinner != null) {
			float scale = getResources().getDisplayMetrics().density;

			// Each table value is divided by the display density and truncated, then set as
			// pixels. For example, 90 on a density of 2.0 becomes 45, and 2 becomes 1.
			int left = (int) (layoutValuesToSet[0] / scale);
			int top  = (int) (layoutValuesToSet[1] / scale);
			int right = (int) (layoutValuesToSet[2] / scale);
			int bottom = (int) (layoutValuesToSet[3] / scale);

			LinearLayout.LayoutParams layoutParams =
					(LinearLayout.LayoutParams) spinner.getLayoutParams();

			layoutParams.setMargins(left, top, right, bottom);
			spinner.setLayoutParams(layoutParams);
			spinner.requestLayout();
		}

		// With album art, the track text keeps its layout margins. When set here, its top margin
		// is always 0.
		if (!showAlbumArt) {
			View trackInfo = findViewById(R.id.track_info);

			if (trackInfo != null) {
				float scale = getResources().getDisplayMetrics().density;

				int left = (int) (layoutValuesToSet[4] / scale);
				int right = (int) (layoutValuesToSet[5] / scale);
				int bottom = (int) (layoutValuesToSet[6] / scale);

				LinearLayout.LayoutParams layoutParams =
						(LinearLayout.LayoutParams) trackInfo.getLayoutParams();

				layoutParams.setMargins(left, 0, right, bottom);
				trackInfo.setLayoutParams(layoutParams);
				trackInfo.requestLayout();
			}

		}

	}

	// Sizes the album art as a square in dp, converted to pixels by multiplying by the density.
	// Small and landscape small use the smallest pair, medium the middle pair, and the other sizes
	// the largest. For example, 120 dp at density 2.0 gives a 240 by 240 pixel view. The new
	// params replace any margins or weight the view had.
	@SuppressWarnings("SuspiciousNameCombination")
	private void setAlbumArtSize(boolean seekbarShowing) {
		int sizeWithSeekbarInDp;
		int sizeWithoutSeekbarInDp;

		if ("paid".equals("paid")) {

		    switch (layoutSize) {

                case 0:
                case 3:
                    sizeWithSeekbarInDp = 90;
                    sizeWithoutSeekbarInDp = 120;
                    break;

                case 1:
                    sizeWithSeekbarInDp = 105;
                    sizeWithoutSeekbarInDp = 130;
                    break;

                default:
                    sizeWithSeekbarInDp = 190;
                    sizeWithoutSeekbarInDp = 235;
                    break;
            }

		} else {

			switch (layoutSize) {

                case 0:
                case 3:
                    sizeWithSeekbarInDp = 75;
                    sizeWithoutSeekbarInDp = 80;
                    break;

                case 1:
                    sizeWithSeekbarInDp = 85;
                    sizeWithoutSeekbarInDp = 90;
                    break;

                default:
                    sizeWithSeekbarInDp = 155;
                    sizeWithoutSeekbarInDp = 170;
                    break;
            }

		}

		if (seekbarShowing) {
			ImageView view = findViewById(R.id.album_art);

			if (view != null) {
				float scale = getResources().getDisplayMetrics().density;
				int heightInPx = (int) (sizeWithSeekbarInDp * scale);

				LinearLayout.LayoutParams layoutParams =
						new LinearLayout.LayoutParams(heightInPx, heightInPx);

				view.setLayoutParams(layoutParams);
			}

		} else {
			ImageView view = findViewById(R.id.album_art);

			if (view != null) {
				float scale = getResources().getDisplayMetrics().density;
				int heightInPx = (int) (sizeWithoutSeekbarInDp * scale);

				LinearLayout.LayoutParams layoutParams =
						new LinearLayout.LayoutParams(heightInPx, heightInPx);

				view.setLayoutParams(layoutParams);
			}

		}

	}

	// Returns early when any seekbar view is missing. The bar works in whole seconds: 245000 ms
	// sets the max to 245 and the duration label to 4:05 (4 minutes, then 245 - 240 = 5 seconds).
	// The duration label is rewritten only when the max changes, and a position beyond the max is
	// not shown.
	private void updateSeekbarTime(long positionMillis, long durationMillis) {

		if (seekBar == null || positionText == null || durationText == null) {
			return;
		}

		int positionSeconds = (int) positionMillis / 1000;
		final int durationSeconds = (int) durationMillis / 1000;

		if (seekBar.getMax() != durationSeconds) {
			seekBar.setMax(durationSeconds);

			final long minutes = TimeUnit.MILLISECONDS.toMinutes(durationMillis);
			final long remainder = TimeUnit.MILLISECONDS.toSeconds(durationMillis)
					- (minutes * 60L);

			String duration = String.format(Locale.getDefault(), "%d:%02d", minutes, remainder);
			durationText.setText(duration);
		}

		if (positionSeconds <= seekBar.getMax()) {
			seekBar.setProgress(positionSeconds);

			final long minutes = TimeUnit.MILLISECONDS.toMinutes(positionMillis);
			final long remainder = TimeUnit.MILLISECONDS.toSeconds(positionMillis)
					- (minutes * 60L);

			String position = String.format(Locale.getDefault(), "%d:%02d", minutes, remainder);
			positionText.setText(position);
		}

	}

	// Sends the target in seconds as a tagged message, only when the peer runs API 19 or later and
	// a client link exists. In any other case the drag only moves the bar locally.
	private void seekTo(int seconds) {

		if (remoteApiLevel >= 19) {

			if (serviceBound && connectionService.hasClientLink()) {
				connectionService.sendIntAndString(seconds, "<|fk3st|>");
			}

		}

	}

	// For an app without remote controls, the code sends 120 if controllers are off, hides a
	// visible seekbar and shows warning code 1. For a supported app it sends 110 if controllers
	// are off, then shows the seekbar or resets it and pauses the tracker until fresh timing
	// arrives.
	private void updateSeekbarForApp() {

		if (!isAppWithRemoteControls(selectedApp)) {

			if (!useControllers) {
				if (serviceBound) {
					connectionService.sendIntAndString(120, "<|fk3mc|>");
				}

			}

			if (seekbarShown) {
				hideSeekbar();
			}

			showSeekbarWarning((byte) 1);

		} else {

			if (!useControllers) {

				if (serviceBound) {
					connectionService.sendIntAndString(110, "<|fk3mc|>");
				}

			}

			if (!seekbarShown) {
				showSeekbar();

			} else {
				resetSeekbar();

				if (progressThread != null) {
					progressThread.pause();
				}

			}

		}

	}

	// Blanks both labels and sets the max to 0, so the next updateSeekbarTime sees a new max and
	// rewrites the duration label.
	private void resetSeekbar() {

		if (positionText != null) {
			positionText.setText("");
		}

		if (durationText != null) {
			durationText.setText("");
		}

		if (seekBar != null) {
			seekBar.setMax(0);
		}

	}

	// Hides the seekbar row and restores the margins used without it.
	private void hideSeekbar() {
		View seekbarLayout = findViewById(R.id.seekbar_layout);

		if (seekbarLayout != null) {
			seekbarLayout.setVisibility(View.GONE);
		}

		seekbarShown = false;
		applyLayoutMargins(false);
	}

	// On failure, warning code 2 tells the user that the seekbar views are missing.
	private void showSeekbar() {
		if (setupSeekbar()) {
			applyLayoutMargins(true);

		} else {
			showSeekbarWarning((byte) 2);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Seekbar and controller settings are saved with the session's values, which onCreate
		// restores in place of the preferences.
		outState.putBoolean("key_seekbar_shown", seekbarShown);
		outState.putBoolean("key_seekbar_enabled_in_prefs", showSeekbar);
		outState.putBoolean("key_use_controllers", useControllers);
		outState.putBoolean("key_server_has_notif_access", serverHasNotifAccess);
		outState.putString("key_current_track", currentTrack);
		outState.putInt("key_remote_api_level", remoteApiLevel);
		outState.putInt("key_active_button", activeButton);

		TextView trackInfo = findViewById(R.id.track_info);

		if (trackInfo != null) {
			outState.putCharSequence("fk33.remote.track_info", trackInfo.getText());
		}

		if (showAlbumArt) {
			ImageView albumArt = findViewById(R.id.album_art);

			if (albumArt != null && albumArt.getDrawable() != null) {

				Drawable drawable = albumArt.getDrawable();

				// Only bitmap drawables are cached. The art is written as PNG to app-private
				// storage under art_cache.png, and the flag is set only after the write completes.
				// PNG is lossless, so a quality of 0 does not degrade the image. A failed write
				// leaves the flag unset, and no art is restored.
				if (drawable instanceof BitmapDrawable) {
					BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
					ByteArrayOutputStream outStream = new ByteArrayOutputStream();

					Bitmap bigBitmap = bitmapDrawable.getBitmap();
					bigBitmap.compress(Bitmap.CompressFormat.PNG,
							0, outStream);

					final byte[] bytesToCache = outStream.toByteArray();

					try {
						FileOutputStream fos = openFileOutput("art_cache.png", MODE_PRIVATE);
						fos.write(bytesToCache);
						fos.close();
						outState.putBoolean("key_cached_art", true);

					} catch (IOException e) {
						// ignored
					}

				}

			}

		}

	}

	// Translates a saved spinner index from an older app list to the current one by name. For
	// version codes 28, 33, 43, 50 and 51 to 54, the old array is loaded, its last five entries
	// take the current custom names, and the old entry's name is searched in appNames. If old
	// index 7 names what is now index 9, 9 is returned. A name that is not found gives 0, and
	// other versions return the index unchanged.
	private int remapSavedApp(int currentAppNumber, int versionCode) {

		if (versionCode == 28 ||
				versionCode == 33 ||
				versionCode == 43 ||
				versionCode == 50 ||
				(versionCode > 50 && versionCode < 55)) {

			Resources resources = getResources();
			int remappedApp = 0;

			String[] prevVersionCodeArray = new String[0];

			if (versionCode == 28) {
				prevVersionCodeArray = resources.getStringArray(R.array.apps_versioncode_28);
			}

			if (versionCode == 33) {
				prevVersionCodeArray = resources.getStringArray(R.array.apps_versioncode_33);
			}

			if (versionCode == 43 || versionCode == 50) {
				prevVersionCodeArray = resources.getStringArray(R.array.apps_versioncode_43_50);
			}

			// Version 54 passes the outer range check and loads its own array below.
			if (versionCode > 50 && versionCode < 54) {
				prevVersionCodeArray = resources.getStringArray(R.array.apps_versioncode_51_53);
			}

			if (versionCode == 54) {
				prevVersionCodeArray = resources.getStringArray(R.array.apps_versioncode_54);
			}

			int prevVersionArraySize = prevVersionCodeArray.length;
			int versionArraySize = appNames.length;

			// Copying the custom names into the old list makes the custom slots match each other
			// by name even if the user renamed them.
			prevVersionCodeArray[prevVersionArraySize - 5] = appNames[versionArraySize - 5];
			prevVersionCodeArray[prevVersionArraySize - 4] = appNames[versionArraySize - 4];
			prevVersionCodeArray[prevVersionArraySize - 3] = appNames[versionArraySize - 3];
			prevVersionCodeArray[prevVersionArraySize - 2] = appNames[versionArraySize - 2];
			prevVersionCodeArray[prevVersionArraySize - 1] = appNames[versionArraySize - 1];
			String appToFindName = prevVersionCodeArray[currentAppNumber];

			for (int i = 0; i < versionArraySize; i++) {

				try {

					if (appNames[i].equals(appToFindName)) {
						remappedApp = i;
						break;
					}

				} catch (ArrayIndexOutOfBoundsException arrayEx) {
					break;
				}

			}

			return remappedApp;
		}

		return currentAppNumber;
	}

	// Interrupts the current tracker and forgets it, so the next duration broadcast starts a new
	// one.
	private void stopProgressThread() {

		if (progressThread != null) {
			progressThread.interrupt();
			progressThread = null;
		}

	}

	// Sets the ignore flag now and clears it on a background thread after the delay.
	private void suppressTrackUpdates(long suppressionTimeMillis) {
		ignoreTrackUpdates.set(true);
		new Thread(new TrackUpdateResetter(this, suppressionTimeMillis)).start();
	}

	// Holds the activity weakly, so a destroyed activity is not kept alive for the wait. An
	// interrupted sleep falls through to the reset and clears the flag early.
	private static class TrackUpdateResetter implements Runnable {
		private WeakReference<ClientActivity> activityRef;
		private long delayMillis;

		// we don't need to worry about passing in 'this' since we're wrapping in a WeakReference

		TrackUpdateResetter(ClientActivity clientActivity, long delayMillis) {
			activityRef = new WeakReference<>(clientActivity);
			this.delayMillis = delayMillis;
		}

		@Override
		public void run() {

			try {
				Thread.sleep(delayMillis);

			} catch (InterruptedException e) {
				// ignored
			}

			ClientActivity activity = activityRef.get();

			if (activity != null) {
				activity.ignoreTrackUpdates.set(false);
			}

		}
	}

	// Sends code 110 in a tagged message again when the seekbar or controllers are enabled, the
	// peer runs API 19 or later and it has notification access.
	private void requestNotifAccess() {
		if ((showSeekbar || useControllers) && remoteApiLevel >= 19 && serverHasNotifAccess) {
			connectionService.sendIntAndString(110, "<|fk3mc|>");
		}

	}

	// Works only while the active-button option is on. The previous button is dimmed to grey (136,
	// 136, 136) and the new one set to white. Button 0 or an unknown number has no view and is
	// skipped, but its number is still stored as active.
	private void highlightButton(int buttonNumber) {

		if (showActiveButton) {

			if (buttonNumber != activeButton) {
				ImageButton oldButton;
				ImageButton newButton;

				oldButton = getControlButton(activeButton);

				if (oldButton != null) {
					oldButton.setColorFilter(Color.argb(255, 136, 136, 136));
				}

				newButton = getControlButton(buttonNumber);

				if (newButton != null) {
					newButton.setColorFilter(Color.argb(255, 255, 255, 255));
				}

				activeButton = buttonNumber;
			}

		}

	}

	// Maps button numbers to views: 1 play, 2 pause, 3 previous, 4 stop, 5 next, 6 volume down, 7
	// volume up. Any other number gives null.
	private ImageButton getControlButton(int buttonNumber) {
		ImageButton button = null;

        switch (buttonNumber) {

            case 1:
                button = findViewById(R.id.play_button);
                break;

            case 2:
                button = findViewById(R.id.pause_button);
                break;

            case 3:
                button = findViewById(R.id.previous_button);
                break;

            case 4:
                button = findViewById(R.id.stop_button);
                break;

            case 5:
                button = findViewById(R.id.next_button);
                break;

            case 6:
                button = findViewById(R.id.volume_down_button);
                break;

            case 7:
                button = findViewById(R.id.volume_up_button);
                break;

        }

		return button;
	}

	// Briefly whitens the previous, next or a volume button while the active-button option is on.
	// Other numbers, or a button missing from the layout, return without any change.
	private void flashButton(int buttonNumber) {

		if (!showActiveButton) {
			return;
		}

		ImageButton button = null;

        switch (buttonNumber) {

            case 3:
                button = findViewById(R.id.previous_button);
                break;

            case 5:
                button = findViewById(R.id.next_button);
                break;

            case 6:
                button = findViewById(R.id.volume_down_button);
                break;

            case 7:
                button = findViewById(R.id.volume_up_button);
                break;

        }

		if (button == null) {
			return;
		}

		button.setColorFilter(Color.argb(255, 255, 255, 255));

		new Thread(new ButtonColorResetter(this, button)).start();
	}

	// Runs on a plain thread and holds the activity and the button weakly. If either is gone after
	// the 150 ms sleep, nothing is posted. The grey reset goes through runOnUiThread because views
	// are changed on the main thread.
	private static class ButtonColorResetter implements Runnable {
		private WeakReference<ClientActivity> activityRef;
		private WeakReference<ImageButton> buttonRef;

		ButtonColorResetter(ClientActivity clientActivity, ImageButton button) {
			this.activityRef = new WeakReference<>(clientActivity);
			buttonRef = new WeakReference<>(button);
		}

		@Override
		public void run() {

			try {
				Thread.sleep(150L);
			} catch (InterruptedException e) {
				// ignored
			}

			final ClientActivity activity = activityRef.get();
			final ImageButton button = buttonRef.get();

			if (activity != null && button != null) {

				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						button.setColorFilter(Color.argb(255, 136, 136, 136));
					}

				});

			}

		}

	}

	// Sets all seven control buttons to white, the look used when the active-button option is off.
	// Buttons missing from the layout are skipped.
	private void resetButtonColors() {
		ImageButton button;

		button = findViewById(R.id.play_button);

		if (button != null) {
			button.setColorFilter(Color.argb(255, 255, 255, 255));
		}

		button = findViewById(R.id.pause_button);

		if (button != null) {
			button.setColorFilter(Color.argb(255, 255, 255, 255));
		}

		button = findViewById(R.id.previous_button);

		if (button != null) {
			button.setColorFilter(Color.argb(255, 255, 255, 255));
		}

		button = findViewById(R.id.stop_button);

		if (button != null) {
			button.setColorFilter(Color.argb(255, 255, 255, 255));
		}

		button = findViewById(R.id.next_button);

		if (button != null) {
			button.setColorFilter(Color.argb(255, 255, 255, 255));
		}

		button = findViewById(R.id.volume_down_button);

		if (button != null) {
			button.setColorFilter(Color.argb(255, 255, 255, 255));
		}

		button = findViewById(R.id.volume_up_button);

		if (button != null) {
			button.setColorFilter(Color.argb(255, 255, 255, 255));
		}

	}

	// Opens the letter index for the music list under its own fragment tag.
	public void goToLetterInMusicList(View view) {
		new GoToLetterFragment().show(getSupportFragmentManager(),
				"disp_letters_fragment");
	}

	// The button label carries the state. The filter label opens the filter dialog, while the
	// unfilter label switches back to filter and broadcasts that the filtered list should be
	// cleared. Any other label does nothing.
	public void filterMusicList(View view) {
		Button button = (Button) view;
		String buttonLabel = (String) button.getText();

		if (buttonLabel != null) {

			if (buttonLabel.equals(getString(R.string.filter))) {
				new MusicFilterDialog().show(getSupportFragmentManager(),
						"filter_list_fragment");
			}

			if (buttonLabel.equals(getString(R.string.unfilter))) {
				button.setText(R.string.filter);
				LocalBroadcastManager
						.getInstance(this)
						.sendBroadcast(
								new Intent("fk33.remote.action_clear_filtered_music_list"));
			}

		}

	}

	// Moves the player selection to app 13 with the same service steps as onItemSelected, but
	// without the command byte or the warnings. The preference is written before the spinner
	// moves, so the listener sees an equal position and returns early.
	private void switchToGooglePlay() {
		selectedApp = 13;

		if (serviceBound) {
			connectionService.setSelectedPlayer(selectedApp);

			connectionService.onPlayerChanged();

			showNoTrackInfo();

			if (showSeekbar && remoteApiLevel >= 19 && serverHasNotifAccess) {
				updateSeekbarForApp();
			}

		}

		prefs.edit().putInt("pref_key_saved_app", selectedApp).apply();

		selectAppSpinner(13);
	}

	// The title and message name the app for 28, 33 and 49, the numbers its callers check. Any
	// other number gets a generic title.
	private void showAppControllersWarning() {
		String app;
		String title;

		switch (selectedApp) {
			case 28:
				app = getString(R.string.n7player);
				title = app;
				break;

			case 33:
				app = getString(R.string.phonograph);
				title = app;
				break;

			case 49:
				app = getString(R.string.VLC);
				title = app;
				break;

			default:
				app = getString(R.string.this_app);
				title = getString(R.string.warning);
				break;
		}

		String message = app + " " + getString(R.string.app_needs_controllers);

		new AlertDialog.Builder(ClientActivity.this).setTitle(title).setMessage(message)
				.setPositiveButton(getString(R.string.OK), null).setIcon(android.R.drawable.ic_dialog_info).show();
	}

	// Apps 47, 51, 52 and 53 each get a named title. Apps 51 to 53 share one message, and 47
	// shares the default message.
	private void showSeekbarAppWarning() {
		String app;
		String title;
		String message;

		switch (selectedApp) {
			case 47:
				app = getString(R.string.tidal);
				title = app;
				message = getString(R.string.app_only_shows_track_info_if_you_enable_controllers);
				break;

			case 51:
				app = getString(R.string.youtube);
				title = app;
				message = getString(R.string.youtube_only_sends_video_name_if_controllers_or_seekbar);
				break;

			case 52:
				app = getString(R.string.youtube_kids);
				title = app;
				message = getString(R.string.youtube_only_sends_video_name_if_controllers_or_seekbar);
				break;

			case 53:
				app = getString(R.string.youtube_music);
				title = app;
				message = getString(R.string.youtube_only_sends_video_name_if_controllers_or_seekbar);
				break;

			default:
				app = getString(R.string.this_app);
				title = getString(R.string.warning);
				message = getString(R.string.app_only_shows_track_info_if_you_enable_controllers);
				break;
		}

		message = app + " " + message;

		new AlertDialog.Builder(ClientActivity.this).setTitle(title).setMessage(message)
				.setPositiveButton(getString(R.string.OK), null).setIcon(android.R.drawable.ic_dialog_info).show();
	}

	// Only app 1 gets a named title, the one number its callers check.
	private void showNoControllersWarning() {
		String app;
		String title;
		String message;

		if (selectedApp == 1) {
			app = getString(R.string.amazon_music);
			title = app;

		} else {
			app = getString(R.string.this_app);
			title = getString(R.string.warning);
		}

		message = app + " " + getString(R.string.app_doesnt_work_with_controllers);

		new AlertDialog.Builder(ClientActivity.this).setTitle(title).setMessage(message)
				.setPositiveButton(getString(R.string.OK), null).setIcon(android.R.drawable.ic_dialog_info).show();
	}

	private void showFindAlbumsWarning() {
		new AlertDialog.Builder(ClientActivity.this).setTitle(R.string.find_albums)
				.setMessage(R.string.find_albums_warning).setPositiveButton(R.string.OK, null)
				.setIcon(android.R.drawable.ic_dialog_info).show();
	}

	private void showFindTracksWarning() {
		new AlertDialog.Builder(ClientActivity.this).setTitle(R.string.find_tracks)
				.setMessage(R.string.find_tracks_warning).setPositiveButton(R.string.OK, null)
				.setIcon(android.R.drawable.ic_dialog_info).show();
	}

	private void showFindArtistsWarning() {
		new AlertDialog.Builder(ClientActivity.this).setTitle(R.string.find_artists)
				.setMessage(getString(R.string.find_artists_warning))
				.setPositiveButton(getString(R.string.OK), null)
				.setIcon(android.R.drawable.ic_dialog_info).show();
	}
	
	// Each letter handler closes the letter dialog by broadcast, then broadcasts the letter to
	// scroll the music list to. The view argument is not used.
	public void gotoA(@SuppressWarnings("UnusedParameters") View view) {
		dismissLettersFragment();
		sendScrollToLetter("A");
	}

	public void gotoB(@SuppressWarnings("UnusedParameters") View view) {
		dismissLettersFragment();
		sendScrollToLetter("B");
	}

	public void gotoC(@SuppressWarnings("UnusedParameters") View view) {
		dismissLettersFragment();
		sendScrollToLetter("C");
	}

	public void gotoD(@SuppressWarnings("UnusedParameters") View view) {
		dismissLettersFragment();
		sendScrollToLetter("D");
	}

	public void gotoE(@SuppressWarnings("UnusedParameters") View view) {
		dismissLettersFragment();
		sendScrollToLetter("E");
	}

	public void gotoF(@SuppressWarnings("UnusedParameters") View view) {
		dismissLettersFragment();
		sendScrollToLetter("F");
	}

	public void gotoG(@SuppressWarnings("UnusedParameters") View view) {
		dismissLettersFragment();
		sendScrollToLetter("G");
	}

	public void gotoH(@SuppressWarnings("UnusedParameters") View view) {
		dismissLettersFragment();
		sendScrollToLetter("H");
	}

	public void gotoI(@SuppressWarnings("UnusedParameters") View view) {
		dismissLettersFragment();
		sendScrollToLetter("I");
	}

	public void gotoJ(@SuppressWarnings("UnusedParameters") View view) {
		dismissLettersFragment();
		sendScrollToLetter("J");
	}

	public void gotoK(@SuppressWarnings("UnusedParameters") View view) {
		dismissLettersFragment();
		sendScrollToLetter("K");
	}

	public void gotoL(@SuppressWarnings("UnusedParameters") View view) {
		dismissLettersFragment();
		sendScrollToLetter("L");
	}

	public void gotoM(@SuppressWarnings("UnusedParameters") View view) {
		dismissLettersFragment();
		sendScrollToLetter("M");
	}

	public void gotoN(@SuppressWarnings("UnusedParameters") View view) {
		dismissLettersFragment();
		sendScrollToLetter("N");
	}

	public void gotoO(@SuppressWarnings("UnusedParameters") View view) {
		dismissLettersFragment();
		sendScrollToLetter("O");
	}

	public void gotoP(@SuppressWarnings("UnusedParameters") View view) {
		dismissLettersFragment();
		sendScrollToLetter("P");
	}

	public void gotoQ(@SuppressWarnings("UnusedParameters") View view) {
		dismissLettersFragment();
		sendScrollToLetter("Q");
	}

	public void gotoR(@SuppressWarnings("UnusedParameters") View view) {
		dismissLettersFragment();
		sendScrollToLetter("R");
	}

	public void gotoS(@SuppressWarnings("UnusedParameters") View view) {
		dismissLettersFragment();
		sendScrollToLetter("S");
	}

	public void gotoT(@SuppressWarnings("UnusedParameters") View view) {
		dismissLettersFragment();
		sendScrollToLetter("T");
	}

	public void gotoU(@SuppressWarnings("UnusedParameters") View view) {
		dismissLettersFragment();
		sendScrollToLetter("U");
	}

	public void gotoV(@SuppressWarnings("UnusedParameters") View view) {
		dismissLettersFragment();
		sendScrollToLetter("V");
	}

	public void gotoW(@SuppressWarnings("UnusedParameters") View view) {
		dismissLettersFragment();
		sendScrollToLetter("W");
	}

	public void gotoX(@SuppressWarnings("UnusedParameters") View view) {
		dismissLettersFragment();
		sendScrollToLetter("X");
	}

	public void gotoY(@SuppressWarnings("UnusedParameters") View view) {
		dismissLettersFragment();
		sendScrollToLetter("Y");
	}

	public void gotoZ(@SuppressWarnings("UnusedParameters") View view) {
		dismissLettersFragment();
		sendScrollToLetter("Z");
	}

	private void dismissLettersFragment() {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		localBroadcastManager.sendBroadcast(new Intent("fk33.remote.action_dismiss_letters_fragment"));
	}

	// The letter travels in key_letter_to_scroll_to. It is sent whether or not any list is
	// registered for it.
	private void sendScrollToLetter(String letter) {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		localBroadcastManager.sendBroadcast(new Intent("fk33.remote.action_scroll_to_letter")
				.putExtra("key_letter_to_scroll_to", letter));
	}

    // Requests a banner only when the layout has an adView. Without the ad profiling preference,
    // an extras bundle with npa set to 1 is attached for the AdMob adapter.
    private void loadAds() {

        SharedPreferences prefs = getSharedPreferences("prefs_file",
                MODE_PRIVATE);

        boolean showSensitiveInfo = prefs.getBoolean("pref_key_ad_profiling", false);

        AdView mAdView = (AdView) findViewById(R.id.adView);

        if (mAdView != null) {
            AdRequest adRequest;

            if (showSensitiveInfo) {
                adRequest = new AdRequest.Builder().build();

            } else {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            }

            mAdView.loadAd(adRequest);
        }

    }

    // Shows cached art with a delay when it was requested while clearAlbumArt was animating. It
    // sleeps 200 ms, the length of the slide-out, and then on the main thread shows the service's
    // art only if the expected track is still current and the service is bound.
    private static final class CachedArtLoader implements Runnable {
        private WeakReference<ClientActivity> activityRef;
        private String expectedTrack;

        CachedArtLoader(ClientActivity clientActivity, String trackKey) {
            activityRef = new WeakReference<>(clientActivity);
            expectedTrack = trackKey;
        }

        @Override
        public void run() {
            // The weak reference is resolved before the sleep, so a live activity stays referenced
            // during the wait.
            final ClientActivity activity = activityRef.get();

            if (activity != null) {

                try {
                    Thread.sleep(200L);

                } catch (InterruptedException e) {
                    // ignored
                }

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (expectedTrack.equals(activity.currentTrack) ) {

                            if (activity.serviceBound) {

                                ImageView view = activity.findViewById(R.id.album_art);

                                if (view != null) {
                                    view.setImageBitmap(activity.connectionService.getAlbumArt());
                                    ViewAnimator.animate(view).dp().translationX(350.0F, 0.0F).decelerate().duration(200L).start();
                                }

                                activity.connectionService.refreshNotification();
                            }

                        }

                    }

                });

            }

        }
    }

    // The track key is checked again after the delay, so a track change in the meantime drops the
    // art.
    private void loadCachedArt(String searchString) {
        new Thread(new CachedArtLoader(this, searchString)).start();
    }

    // Needs at least three entries and writable external storage, and returns null otherwise. The
    // key is entry 0 and entry 2 joined by a space and cleaned by TextUtils2.cleanTitle in mode 2.
    // Any file in the external cache whose name ends with that key matches, so names with a
    // timestamp prefix are found. The first match in listing order is returned.
    private File findCachedArtFile(String[] trackInfoArray) {

        if (!(trackInfoArray.length >= 3 && StorageUtils.isExternalStorageWritable())) {
            return null;
        }

        String fileNameToUse = trackInfoArray[0] + " " + trackInfoArray[2];
        fileNameToUse = TextUtils2.cleanTitle(fileNameToUse, 2);

        final File rootPath = getExternalCacheDir();

        if (rootPath != null) {
            File[] cachedFiles = rootPath.listFiles();

            for (File cachedFile : cachedFiles) {
                String cachedFileName = cachedFile.getName();

                if (cachedFileName.endsWith(fileNameToUse)) {
                    return cachedFile;
                }

            }

        }

        return null;
    }

    /**
     * Shows the album art for a track from the external cache, or asks the service
     * to download it when none is cached.
     *
     * @param trackInfoArrayToUse [0] artist, [1] track, [2] album
     * @param retrievalMethod     1 for a Discogs query, 2 for a Google image URL
     */
    private void fetchAlbumArt(final String[] trackInfoArrayToUse, final int retrievalMethod) {
        // The lookup runs on its own thread because it lists and decodes files. View changes are
        // posted back with runOnUiThread.
        Thread albumArtFetcherThread = new Thread(new Runnable() {

            @Override
            public void run() {
                File fileToLoad = findCachedArtFile(trackInfoArrayToUse);

                if (fileToLoad == null) {
                    String searchString = trackInfoArrayToUse[0] + " - " +
                            trackInfoArrayToUse[1];

                    // A cache miss only matters if the track is still current. The old art is
                    // cleared, and a download is requested only with the download preference on, a
                    // bound service and a network. Without a network, a toast is posted when
                    // warnings are enabled.
                    if (searchString.equals(currentTrack)) {
                        clearAlbumArt();

                        if (prefs.getBoolean("pref_key_download_album_art", false)
                                && serviceBound) {

                            if (connectionService.isNetworkAvailable()) {

                                switch (retrievalMethod) {

                                    case 1:
                                        connectionService.retryDiscogsQuery(trackInfoArrayToUse, warnImgDownloadFailed);
                                        break;

                                    case 2:
                                        connectionService.queueAlbumLookup(trackInfoArrayToUse, 2);
                                        break;

                                }

                            } else {

                                if (warnImgDownloadFailed) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            showErrorMessage(R.string.cant_download_album_art_no_internet);
                                        }
                                    });
                                }

                            }

                        }

                    }

                } else {

                    // A cache hit is decoded here, and a null bitmap from an unreadable file shows
                    // nothing. Existing art slides out first, and the new bitmap slides in from
                    // the right when that animation stops.
                    final Bitmap bitmap = BitmapFactory.decodeFile(fileToLoad.getAbsolutePath());

                    if (bitmap != null) {

                        runOnUiThread(new Runnable() {

                            public void run() {
                                final ImageView view = findViewById(R.id.album_art);

                                if (view != null) {

                                    if (view.getDrawable() != null) {
                                        ViewAnimator.animate(view).dp().translationX(0.0F, -350.0F).duration(200L).accelerate()
                                                .onStop(new AnimationListener.Stop() {

                                                    @Override
                                                    public void onStop() {
                                                        view.setImageBitmap(bitmap);
                                                        ViewAnimator.animate(view).dp().translationX(350.0F, 0.0F).decelerate().duration(200L).start();
                                                    }

                                                }).start();

                                    } else {
                                        view.setImageBitmap(bitmap);
                                        ViewAnimator.animate(view).dp().translationX(350.0F, 0.0F).decelerate().duration(200L).start();
                                    }

                                }

                                // After display, the cache file is renamed to the current time in
                                // milliseconds followed by entries 0 and 2, cleaned the same way.
                                // The result of the rename is not checked.
                                File cacheDir = getExternalCacheDir();

                                if (cacheDir != null) {
                                    String cacheFileName = String.valueOf(System.currentTimeMillis());
                                    cacheFileName += " " + trackInfoArrayToUse[0];
                                    cacheFileName += " " + trackInfoArrayToUse[2];
                                    cacheFileName = TextUtils2.cleanTitle(cacheFileName, 2);
                                    fileToLoad.renameTo(new File(cacheDir, cacheFileName));
                                }

                            }

                        });

                    }

                }

            }

        });

        albumArtFetcherThread.start();
    }

    // Short toast for a string resource. It is used for confirmations as well as errors, such as
    // folder created or requesting playback.
    @Override
    public void showErrorMessage(int messageID) {
        Toast toast = Toast.makeText(this, messageID, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void showToastText(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    // Long toast, used for the reminder to pick a destination before the tree picker opens.
    private void showLongToast(int messageID) {
        Toast toast = Toast.makeText(this, messageID, Toast.LENGTH_LONG);
        toast.show();
    }

    // show throws IllegalStateException when the activity state was already saved, and that
    // becomes an error toast.
    private void showLocalFilePicker() {
        DialogFragment fragment = new FileListFragment();

        try {
            fragment.show(getSupportFragmentManager(), DIALOG_ID_FILE_PICKER);

        } catch (java.lang.IllegalStateException e) {
            showErrorMessage(R.string.error);
        }

    }

    // Asks the peer for the parent of its current folder with byte 122. The next method does the
    // same with 123 for the folder-only view.
    public void goToRemoteParentDir(View view) {
        if (serviceBound) {
            connectionService.sendByte((byte) 122);
        }
    }

    public void goToRemoteParentDirOnlyShowDirs(View view) {
        if (serviceBound) {
            connectionService.sendByte((byte) 123);
        }
    }

    // The pending mode is stored before the list request, because the dialog only opens later,
    // when the receiver handles update_file_list.
    private void requestRemotePicker(boolean dirPicker) {
        remoteDirPickerPending = dirPicker;
        requestRemoteFileList();
    }

    // Byte 121 asks the peer for its file list. The dialog itself is opened by the receiver on
    // update_file_list, not here.
    public void requestRemoteFileList() {
        if (serviceBound) {
            connectionService.sendByte((byte) 121);
        }
    }

    // While unbound, the remote dialog gets an empty array rather than null.
    @Override
    public RemoteFile[] getFiles() {
        if (serviceBound) {
            return connectionService.getRemoteFiles();
        }

        return new RemoteFile[0];
    }

    @Override
    public void onFileClicked(int fileNumber, boolean directoriesOnly) {
        if (serviceBound) {
            connectionService.setFileChecked(fileNumber, directoriesOnly);
        }
    }

    @Override
    public int getRemoteDepth() {
        if (serviceBound) {
            return connectionService.getRemoteDepth();
        }

        return 0;
    }

    @Override
    public RemoteFile getCurrentFolder() {
        if (serviceBound) {
            return connectionService.getCurrentRemoteFolder();
        }

        return null;
    }

    // Called by the remote file dialog. While true, update_file_list broadcasts do not open
    // another remote dialog.
    @Override
    public void setListening(boolean newStatus) {
        pickerOpen = newStatus;
    }

    @Override
    public void onNoRemoteFileSelected() {
        showErrorMessage(R.string.nothing_selected);
    }

    // Stores the chosen remote indices, then asks for a local destination. API 15 to 18 use the
    // app's own folder list with list type 1. Lollipop and above use the system tree picker, whose
    // result reaches onActivityResult. API 19 and 20 take neither path.
    @Override
    public void onSelectionSubmitted(List<Integer> selectedFiles) {
        selectedFileIndices = selectedFiles;

        if (Build.VERSION.SDK_INT >= 15 && Build.VERSION.SDK_INT <= 18) {
            FileListFragment dirPicker = new FileListFragment();
            dirPicker.setListType(1);

            try {
                dirPicker.show(getSupportFragmentManager(), DIALOG_ID_DIR_PICKER);

            } catch (java.lang.IllegalStateException e) {
                showErrorMessage(R.string.error);
            }

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            showLongToast(R.string.select_destination);

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, FILE_PICKER_REQUEST_CODE);
        }

    }

    // A cancel clears a pending file selection only for the tree picker, and any other result
    // needs the bound service. A tree picker result stores the URI and its DocumentFile, then
    // finishSelection checks for name conflicts. A finished folder creation refreshes local files
    // and broadcasts update_file_list, which this receiver ignores while the local list is
    // listening.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == android.app.Activity.RESULT_CANCELED) {

            if (requestCode == FILE_PICKER_REQUEST_CODE) {
                clearFileSelection();
            }

            return;
        }

        if (!serviceBound) {
            return;
        }

        switch (requestCode) {

            case CREATE_DIR_REQUEST_CODE:
                connectionService.refreshLocalFiles();
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fk33.remote.action_update_file_list"));
                break;

            case FILE_PICKER_REQUEST_CODE:
                Uri destinationUri = data.getData();
                connectionService.setDestinationUri(data.getData());
                connectionService.setDestinationDir(DocumentFile.fromTreeUri(this, destinationUri));
                finishSelection();
                break;

        }

    }

    // Confirming and selecting folders go to the service when bound and do nothing otherwise.
    @Override
    public void onDirectoryConfirmed() {

        if (serviceBound) {
            connectionService.confirmDirectory();
        }

    }

    @Override
    public void onDirectorySelected() {

        if (serviceBound) {
            connectionService.selectDirectory();
        }

    }

    // A refresh lists the storage roots again with false instead of rereading the current folder.
    @Override
    public void refreshCurrentDir() {

        if (serviceBound) {
            connectionService.listStorageRoots(false);
        }

    }

    // While unbound, the local list gets null for the folder, 0 for the depth and null for the
    // file array.
    @Override
    public File getCurrentDir() {

        if (serviceBound) {
            return connectionService.getCurrentDir();
        }

        return null;
    }

    // The boolean tells the service whether the list shows only folders.
    @Override
    public void goToParentDir(View view) {

        if (serviceBound) {
            connectionService.goToParentDir(false);
        }

    }

    @Override
    public void goToParentDirOnlyShowDirs(View view) {

        if (serviceBound) {
            connectionService.goToParentDir(true);
        }

    }

    // Cancelling resets the transfer state with true, while the cancel button of the
    // existing-files dialog passes false.
    @Override
    public void cancelSelection() {

        if (serviceBound) {
            connectionService.resetTransferState(true);
        }

    }

    // Drops the chosen indices and resets the copy state. It runs when the tree picker is
    // cancelled or skipping leaves no files.
    private void clearFileSelection() {
        selectedFileIndices = null;

        if (serviceBound) {
            connectionService.resetCopyState(true);
        }

    }

    @Override
    public int getDepth() {

        if (serviceBound) {
            return connectionService.getDepth();
        }

        return 0;
    }

    @Override
    public File[] getLocalFiles() {

        if (serviceBound) {
            return connectionService.getLocalFiles();
        }

        return null;
    }

    @Override
    public void openEntry(int position, boolean directoriesOnly) {

        if (serviceBound) {
            connectionService.openEntry(position, directoriesOnly);
        }

    }

    // Set by the local file list. While true, update_file_list does not open the remote dialog.
    @Override
    public void setLocalListening(boolean status) {
        fileListeningActive = status;
    }

    @Override
    public void sendSelectedFiles(List<Integer> selectedFiles) {

        if (serviceBound) {
            // The selected local indices go to the service first, and then the destination step
            // depends on the peer's API level. Peers on 19 or 20 get neither step, and sending is
            // refused for them earlier.
            connectionService.setSelectedFiles(selectedFiles);

            // Remote devices on API 18 or below browse through the app's own list, requested here
            // to open in folder mode. Lollipop and above are asked to choose a destination
            // themselves.
            if (remoteApiLevel <= 18) {
                requestRemotePicker(true);
            }

            // Code 220 asks the peer to choose a destination itself. Any earlier reminder dialog
            // is dismissed, so the field refers to the only one on screen.
            if (remoteApiLevel >= Build.VERSION_CODES.LOLLIPOP && serviceBound) {
                connectionService.sendMessageCode(220);

                dismissDestinationDialog();

                destinationDialog = new AlertDialog.Builder(this).setTitle(R.string.destination)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(R.string.you_have_to_choose_the_destination)
                        .setPositiveButton(R.string.OK, null).show();
            }

        }

    }

    @Override
    public void onNothingSelected() {
        showErrorMessage(R.string.nothing_selected);
    }

    // Both select-all handlers send the same broadcast, so the action does not depend on which
    // list's button was pressed.
    public void selectAllFiles(@SuppressWarnings("UnusedParameters") View view) {
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent("fk33.remote.action_select_all_files"));
    }

    public void selectAllRemoteFiles(@SuppressWarnings("UnusedParameters") View view) {
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent("fk33.remote.action_select_all_files"));
    }

    @Override
    public void onNoCheckableLocalItems() {
        showErrorMessage(R.string.no_files_here_to_select);
    }

    @Override
    public void onNoCheckableItems() {
        showErrorMessage(R.string.no_files_here_to_select);
    }

    // Acts only when this device runs API 18 or lower and the local depth is above 0. The name
    // typed into the dialog's EditText goes to createDirectory, and an empty name gets a toast.
    public void showCreateNewDirDialog(View view) {

        if (serviceBound && Build.VERSION.SDK_INT <= 18) {

            if (connectionService.getDepth() == 0) {
                showErrorMessage(R.string.cant_create_folder_here);

            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(ClientActivity.this);
                builder.setTitle(R.string.new_folder)
                        .setMessage(getString(R.string.enter_folder_name))
                        .setView(R.layout.dialog_new_folder)
                        .setPositiveButton(R.string.OK,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {
                                        EditText editText =
                                                ((AlertDialog) dialog)
                                                        .findViewById(R.id.new_folder_name_edittext);

                                        if (editText != null) {
                                            String fileName = editText.getEditableText().toString();

                                            if (!fileName.isEmpty()) {
                                                createDirectory(fileName);

                                            } else {
                                                showErrorMessage(R.string.no_name_entered);
                                            }

                                        }

                                    }
                                }).setNegativeButton(R.string.cancel,
                        null
                ).show();

            }

        }

    }

    // On API 15 to 18, the folder is created with mkdir in the service's current folder and the
    // list is refreshed, and a false result gives a toast. API 21 to 25, and 26 and above, start a
    // create-document request for a directory instead, and on 26 and above it starts at the
    // current folder. The result returns with CREATE_DIR_REQUEST_CODE.
    private void createDirectory(String fileName) {

        if (serviceBound) {

            if (Build.VERSION.SDK_INT >= 15 && Build.VERSION.SDK_INT <= 18) {
                File fileToCreate = new File(connectionService.getCurrentDir(), fileName);

                if (!fileToCreate.mkdir()) {
                    showErrorMessage(R.string.cant_create_folder_here);

                } else {
                    connectionService.refreshLocalFiles();
                    LocalBroadcastManager.getInstance(this)
                            .sendBroadcast(new Intent("fk33.remote.action_update_file_list"));
                    showErrorMessage(R.string.folder_created);
                }

            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= 25) {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.putExtra(Intent.EXTRA_TITLE, fileName);
                intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                intent.setType(DocumentsContract.Document.MIME_TYPE_DIR);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, CREATE_DIR_REQUEST_CODE);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.putExtra(Intent.EXTRA_TITLE, fileName);
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.fromFile(connectionService.getCurrentDir()));
                intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                intent.setType(DocumentsContract.Document.MIME_TYPE_DIR);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, CREATE_DIR_REQUEST_CODE);
            }

        }

    }

    // Remote counterpart. It needs the peer on API 18 or lower and a remote depth above 0, then
    // sends the name as a tagged string. The receiver handles the directory_created and
    // create_dir_failed broadcasts.
    public void showCreateNewRemoteDirDialog(View view) {

        if (serviceBound && remoteApiLevel <= 18) {

            if (connectionService.getRemoteDepth() == 0) {
                showErrorMessage(R.string.cant_create_folder_here);

            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(ClientActivity.this);
                builder.setTitle(R.string.new_folder)
                        .setMessage(R.string.enter_folder_name)
                        .setView(R.layout.dialog_new_folder)
                        .setPositiveButton(R.string.OK,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {
                                        EditText editText =
                                                ((AlertDialog) dialog)
                                                        .findViewById(R.id.new_folder_name_edittext);

                                        if (editText != null) {
                                            String fileName = editText.getEditableText().toString();

                                            if (!fileName.isEmpty()) {
                                                connectionService.sendString(fileName, "<|fk3ng|>");

                                            } else {
                                                showErrorMessage(R.string.no_name_entered);
                                            }

                                        }

                                    }
                                }).setNegativeButton(R.string.cancel,
                        null
                ).show();

            }

        }

    }

    // Maps the stored indices to RemoteFile objects, then looks for names already present at the
    // destination. On Lollipop and above, the tree's children are queried by display name and
    // compared without regard to case. Below Lollipop, each name is checked as a file in the URI's
    // path. A hit marks the RemoteFile as selected, which the skip button later reads as the
    // conflict marker.
    @Override
    public void finishSelection() {
        RemoteFile[] remoteFiles = connectionService.getRemoteFiles();
        final List<RemoteFile> selectedFiles = new ArrayList<>();

        for (Integer fileIndex : selectedFileIndices) {
            selectedFiles.add(remoteFiles[fileIndex.intValue()]);
        }

        Uri destUri = connectionService.getDestinationUri();
        final List<String> selectedConflictingNames = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(destUri,
                    DocumentsContract.getTreeDocumentId(destUri));

            Cursor cursor = getContentResolver().query(childrenUri, new String[] {
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null);

            while (cursor.moveToNext()) {
                String localFileName = cursor.getString(0);

                for (RemoteFile file : selectedFiles) {

                    if (file.getName().equalsIgnoreCase(localFileName)) {
                        file.setSelected(true);
                        selectedConflictingNames.add(file.getName());
                    }

                }

            }

            cursor.close();

        } else {
            File dir = new File(destUri.getPath());

            for (RemoteFile file :selectedFiles) {
                File fileToCheck = new File(dir, file.getName());

                if (fileToCheck.exists()) {
                    file.setSelected(true);
                    selectedConflictingNames.add(file.getName());
                }

            }

        }

        // Conflicts are sorted without regard to case and listed one per line after the singular
        // or plural warning. For example, b.mp3 and A.mp3 are listed as A.mp3 then b.mp3.
        if (selectedConflictingNames.size() > 0) {
            Collections.sort(selectedConflictingNames, String.CASE_INSENSITIVE_ORDER);
            StringBuilder message;

            if (selectedConflictingNames.size() == 1) {
                message = new StringBuilder(getString(R.string.name_conflicts_warning_single));

            } else {
                message = new StringBuilder(getString(R.string.name_conflicts_warning_plural));
            }

            for (String name : selectedConflictingNames) {
                message.append(name);
                message.append("\n");
            }

            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.error)
                    .setMessage(message.toString())
                    .setNeutralButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {
                                    showErrorMessage(R.string.no_files_copied);
                                }

                            }).setPositiveButton(R.string.overwrite,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            sendFileList(selectedFiles);
                        }
                    }).setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // Skip removes the marked files with the iterator. If none remain, nothing is
                    // sent and the selection is cleared.
                    for (ListIterator<RemoteFile> iterator = selectedFiles.listIterator();
                         iterator.hasNext(); ) {
                        RemoteFile remoteFile = iterator.next();

                        if (remoteFile.isSelected()) {
                            iterator.remove();
                        }

                    }

                    if (!selectedFiles.isEmpty()) {
                        sendFileList(selectedFiles);

                    } else {
                        showErrorMessage(R.string.no_files_copied);
                        clearFileSelection();
                    }

                }
            }).show();

        } else {
            sendFileList(selectedFiles);
        }

    }

    // The service receives the final list, which excludes skipped conflicts when skip was chosen.
    private void sendFileList(List<RemoteFile> selectedFiles) {

        if (serviceBound) {
            connectionService.sendFiles(selectedFiles);
        }

    }

    // Dismisses the dialog only if it is still showing and always forgets the reference, so
    // repeated calls do nothing.
    private void dismissDestinationDialog() {

        if (destinationDialog != null) {

            if (destinationDialog.isShowing()) {
                destinationDialog.dismiss();
            }

            destinationDialog = null;
        }

    }

    // Ignored unless the service is bound and reports that it is copying. Progress 0 to 99 gets a
    // label by copy mode (0 getting, 1 sending) and by single or multiple files, so sending
    // several files at 42 gives the sending-files label followed by 42%. Negative progress gives
    // the starting text, and 100 or more the finishing text. Any other copy mode keeps the
    // previous progressText.
    private void updateCopyProgress(int progress, String newMessage, boolean multipleCopyMode) {

        if (serviceBound && connectionService.isCopying()) {

            if (progress >= 0 && progress != 100) {
                int copyDirection = connectionService.getCopyMode();

                if (multipleCopyMode) {

                    switch (copyDirection) {

                        case 0:

                            if (gettingFilesLabel == null) {
                                gettingFilesLabel = getString(R.string.getting_files);
                            }

                            progressText = gettingFilesLabel + " " + String.valueOf(progress) + "%";
                            break;

                        case 1:

                            if (sendingFilesLabel == null) {
                                sendingFilesLabel = getString(R.string.sending_files);
                            }

                            progressText = sendingFilesLabel + " " + String.valueOf(progress) + "%";
                            break;

                    }

                } else {

                    switch (copyDirection) {

                        case 0:

                            if (gettingFileLabel == null) {
                                gettingFileLabel = getString(R.string.getting_file);
                            }

                            progressText = gettingFileLabel + " " + String.valueOf(progress) + "%";
                            break;

                        case 1:

                            if (sendingFileLabel == null) {
                                sendingFileLabel = getString(R.string.sending_file);
                            }

                            progressText = sendingFileLabel + " " + String.valueOf(progress) + "%";
                            break;

                    }

                }

            } else {

                if (progress < 0) {
                    progressText = getString(R.string.starting_to_copy);

                } else {
                    progressText = getString(R.string.finishing_copying);
                }

            }

            // The first update builds the bar, and later updates only change its text views.
            if (flashBar == null) {
                showFlashBar(newMessage);

            } else {

                // 0: full bar at the top, 1: minimised bar at the bottom
                switch (flashBarPosition) {

                    // In the full bar, the title always updates and the message only when it
                    // changed. All three references must be set for anything to be written.
                    case 0:

                        if (flashBarTitle != null && flashBarMessage != null && lastCopyMessage != null) {
                            flashBarTitle.setText(progressText);

                            if (!lastCopyMessage.equals(newMessage)) {
                                flashBarMessage.setText(newMessage);
                                lastCopyMessage = newMessage;
                            }

                        }

                        break;

                    // The minimised bar has only a title, so the message is just remembered for
                    // restoreFlashBar.
                    case 1:

                        if (flashBarTitle != null) {
                            flashBarTitle.setText(progressText);
                        }

                        lastCopyMessage = newMessage;
                        break;

                }

            }

        }

    }

    // Builds the full top bar from progressText and the message, with minimise and cancel actions.
    // The light theme sets its own colors, and the dark theme removes the shadow. Cancel calls
    // cancelCopy and dismisses the bar itself.
    private void showFlashBar(String newMessage) {
        Flashbar.Builder builder =
                new Flashbar.Builder(ClientActivity.this)
                        .gravity(Flashbar.Gravity.TOP)
                        .title(progressText)
                        .message(newMessage)
                        .showProgress(Flashbar.ProgressPosition.RIGHT)
                        .positiveActionText(R.string.minimise)
                        .positiveActionTapListener(new Flashbar.OnActionTapListener() {

                            @Override
                            public void onActionTapped(Flashbar bar) {
                                minimiseFlashBar();
                            }

                        }).negativeActionText(R.string.cancel)
                        .negativeActionTapListener(new Flashbar.OnActionTapListener() {

                            @Override
                            public void onActionTapped(Flashbar bar) {
                                cancelCopy();
                                bar.dismiss();
                            }

                        });

        if (MainActivity.themeMode == 1) {
            builder = builder.backgroundColorRes(R.color.flashbar_bg_color_light)
                    .titleColorRes(R.color.flashbar_light_theme_text_color)
                    .messageColorRes(R.color.flashbar_light_theme_text_color)
                    .positiveActionTextColorRes(R.color.flashbar_light_theme_accent_color)
                    .negativeActionTextColorRes(R.color.flashbar_light_theme_accent_color);

        } else {
            builder = builder.backgroundColorRes(R.color.flashbar_bg_color_dark)
                    .castShadow(false);
        }

        flashBar = builder.build();
        flashBar.show();

        // The title and message views are looked up from the window after the bar is shown. They
        // are null before show().
        flashBarTitle = getWindow().getDecorView().findViewById(R.id.fbTitle);
        flashBarMessage = getWindow().getDecorView().findViewById(R.id.fbMessage);
        // Keeps the message to one line, cut with an ellipsis at its end.
        flashBarMessage.setMaxLines(1);
        flashBarMessage.setEllipsize(TextUtils.TruncateAt.END);

        lastCopyMessage = newMessage;
        flashBarPosition = 0;
    }

    // Detaches the title and message views from their parent before dismissing, then shows a
    // bottom bar with only the title. Tapping that bar restores the full one.
    private void minimiseFlashBar() {
        ViewGroup parent = (ViewGroup) flashBarTitle.getParent();
        parent.removeView(flashBarTitle);
        parent.removeView(flashBarMessage);
        flashBar.dismiss();

        Flashbar.Builder builder =
                new Flashbar.Builder(ClientActivity.this)
                        .gravity(Flashbar.Gravity.BOTTOM)
                        .castShadow(false)
                        .showProgress(Flashbar.ProgressPosition.RIGHT)
                        .title(progressText)
                        .listenBarTaps(new Flashbar.OnTapListener() {

                            @Override
                            public void onTap(Flashbar bar) {
                                restoreFlashBar();
                            }
                        });

        if (MainActivity.themeMode == 1) {
            builder = builder.backgroundColorRes(R.color.flashbar_bg_color_light);

        } else {
            builder = builder.backgroundColorRes(R.color.flashbar_bg_color_dark);
        }

        flashBar = builder.build();
        flashBar.show();

        flashBarTitle = getWindow().getDecorView().findViewById(R.id.fbTitle);
        flashBarMessage = getWindow().getDecorView().findViewById(R.id.fbMessage);

        flashBarPosition = 1;
    }

    // Detaches and dismisses the bottom bar the same way, then rebuilds the top bar with the
    // remembered message, which sets the position back to 0.
    private void restoreFlashBar() {
        ViewGroup parent = (ViewGroup) flashBarTitle.getParent();
        parent.removeView(flashBarTitle);
        parent.removeView(flashBarMessage);
        flashBar.dismiss();
        showFlashBar(lastCopyMessage);
    }

    // Shows the toast whether or not the service is bound. The service is only told to cancel when
    // bound.
    private void cancelCopy() {
        showErrorMessage(R.string.copying_cancelled);

        if (serviceBound) {
            connectionService.cancelFileTransfer();
        }

    }

    // Clears every bar field, so the next progress update builds a new bar.
    private void clearCopyProgress() {
        lastCopyMessage = null;

        flashBarTitle = null;
        flashBarMessage = null;

        if (flashBar != null) {
            flashBar.dismiss();
        }

        flashBar = null;
    }

    // These fifteen app numbers count as having remote controls, which decides whether the seekbar
    // can be used. The list differs from the search lists in onOptionsItemSelected.
    private boolean isAppWithRemoteControls(int selectedApp) {
        if (
                selectedApp == 4 ||
                selectedApp == 5 ||
                selectedApp == 8 ||
                selectedApp == 10 ||
                selectedApp == 13 ||
                selectedApp == 15 ||
                selectedApp == 16 ||
                selectedApp == 30 ||
                selectedApp == 37 ||
                selectedApp == 38 ||
                selectedApp == 42 ||
                selectedApp == 43 ||
                selectedApp == 51 ||
                selectedApp == 52 ||
                selectedApp == 53
                ) {
            return true;

        } else {
            return false;
        }

    }

}
