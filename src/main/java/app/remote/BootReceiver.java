/*
 * Starts MainActivity after the device boots, preferably once a permitted network is up. If none
 * is up yet, it holds the broadcast open and checks again once a second. After ten failed checks
 * it starts the activity anyway. A network counts as permitted if it is connected and is Wi-Fi or
 * Ethernet, or is of any type when the mobile-data preference is on.
 */
package app.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class BootReceiver extends BroadcastReceiver {

    /**
     * Shared between onReceive and the delayed retries, which run after onReceive has returned.
     */
    private Context context;
    private Handler handler;
    private int retryCount;
    private PendingResult pendingResult;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null) {
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                this.context = context;
                // The retries are posted to the main looper, so each check runs on the main
                // thread.
                handler = new Handler(Looper.getMainLooper());

                if (isNetworkAllowed()) {
                    startMainActivity();
                } else
                    scheduleRetry();
            }
        }
    }

    private void startMainActivity() {
        if (context != null) {
            Intent startActivityIntent = new Intent(context, MainActivity.class);
            startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startActivityIntent);
        }
        // pendingResult is set only on the retry path; a direct start has no held broadcast to
        // finish.
        if (pendingResult != null) {
            pendingResult.finish();
        }
    }

    private void scheduleRetry() {
        // The broadcast is held until the activity starts, as the retries run after onReceive.
        pendingResult = goAsync();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The first check runs about one second after boot handling. Each failure below
                // ten reposts this Runnable, so the tenth failure, about ten seconds in, starts
                // the activity without a network.
                retryCount++;

                if (isNetworkAllowed()) {
                    startMainActivity();
                } else {
                    if (retryCount < 10) {
                        handler.postDelayed(this, 1000);
                    } else {
                        startMainActivity();
                    }
                }
            }
        }, 1000);
    }

    boolean isNetworkAllowed() {
        if (context != null) {
            // Defaults to false, so until the preference is set only Wi-Fi or Ethernet count.
            boolean allowMobileData = context.getSharedPreferences("prefs_file", Context.MODE_PRIVATE).getBoolean("pref_key_allow_mobile_data", false);
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                // No active or connected network gives false whatever the preference says.
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    if (allowMobileData)
                        return true;
                    else {
                        int type = activeNetwork.getType();
                        if (type == ConnectivityManager.TYPE_ETHERNET || type == ConnectivityManager.TYPE_WIFI)
                            return true;
                    }
                }
            }
        }
        return false;
    }
}
