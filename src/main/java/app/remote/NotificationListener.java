/*
 * Turns notification action broadcasts into commands sent through ConnectionService. It reaches
 * the service with peekService, which returns a binder only if the service is already running and
 * bound, and otherwise does nothing. Transport actions go through sendButtonPress and volume
 * actions through sendByte. Each action maps to one fixed byte, and unknown actions are ignored.
 */
package app.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class NotificationListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        IBinder service = peekService(context, new Intent(context, ConnectionService.class));
        if (service == null) return;

        // Works only because ConnectionService returns its LocalBinder from onBind in this same
        // process.
        ConnectionService cs = ((ConnectionService.LocalBinder) service).getService();

        if (action != null) {
            if (action.equals("fk33.remote.action_previous")) {
                cs.sendButtonPress((byte) 102);
            }
            if (action.equals("fk33.remote.action_play")) {
                cs.sendButtonPress((byte) 100);
            }
            if (action.equals("fk33.remote.action_pause")) {
                cs.sendButtonPress((byte) 101);
            }
            if (action.equals("fk33.remote.action_play_pause")) {
                cs.sendButtonPress((byte) 107);
            }
            if (action.equals("fk33.remote.action_next")) {
                cs.sendButtonPress((byte) 104);
            }

            // Volume uses sendByte rather than sendButtonPress, unlike the transport actions
            // above.
            if (action.equals("fk33.remote.action_volume_down")) {
                cs.sendByte((byte) 106);
            }
            if (action.equals("fk33.remote.action_volume_up")) {
                cs.sendByte((byte) 105);
            }
        }
    }
}
