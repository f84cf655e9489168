package app.remote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The other device: the test's end of a loopback link to the service, speaking the wire format (a
 * 4-byte big-endian length, then the payload; a negative length is a typed frame). Its static
 * helpers serve every test class.
 */
class Peer {

    final Socket socket;
    final DataInputStream in;
    final DataOutputStream out;

    /** Links a socket to the service as WifiDirectController does, through ConnectionHolder. */
    Peer() throws IOException {
        // Port 0 takes any free port. The client socket connects before accept, which the backlog
        // of one allows, and closing the listener leaves the accepted socket open.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ConnectionHolder.setSocket(new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort()));
            socket = listener.accept();
        }
        // A read with nothing to read fails after five seconds instead of hanging the test.
        socket.setSoTimeout(5000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    // The link's reader posts to the main looper; this runs it until the condition holds. The
    // condition is asked once a round, so it may take what it finds.
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked once before any waiting, then for at most 50 rounds of 100 ms,
        // about five seconds, before the assertion fails.
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 50 && !met; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    // The dialog of the screen's dialog fragment with this tag, or null while there is none.
    static Dialog dialogOf(Activity screen, String tag) {
        DialogFragment fragment = (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
        // getDialog is also null until the fragment has made its dialog.
        return fragment == null ? null : fragment.getDialog();
    }

    // The dialog hands the click on through its handler.
    static void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the posted click, so its effects are in place when tap returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The local broadcasts of these actions from now on.
    static List<Intent> record(String... actions) {
        List<Intent> intents = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The receiver stays registered for the rest of the run. LocalBroadcastManager delivers on
        // the main looper, so intents appear only once that looper is idled.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, filter);
        return intents;
    }

    static byte[] serialize(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream objects = new ObjectOutputStream(bytes)) {
            objects.writeObject(object);
        }
        return bytes.toByteArray();
    }

    // Runs the main looper until the service has written something.
    private void awaitData() throws IOException {
        // This waits at most 250 rounds of 20 ms, about five seconds. It also returns with no
        // data, and the read that follows then waits out the socket timeout. An interrupt ends the
        // wait early.
        for (int i = 0; i < 250 && in.available() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    int readInt() throws IOException {
        awaitData();
        return in.readInt();
    }

    byte[] readFrame() throws IOException {
        awaitData();
        return readFrame(in);
    }

    // A frame from any stream the service writes to.
    static byte[] readFrame(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // The length becomes the array size, so a typed frame's negative length throws here. Typed
        // frames go through readTyped, which takes the type first.
        byte[] payload = new byte[in.readInt()];
        in.readFully(payload);
        return payload;
    }

    String readText() throws IOException {
        return new String(readFrame(), StandardCharsets.UTF_8);
    }

    // The first text frame with this tag; the frames before it (handshake, states) are passed over.
    String readTagged(String tag) throws IOException {
        String text;
        do {
            // Each read waits on its own, so a tag that never comes fails on the socket timeout.
            text = readText();
        } while (!text.startsWith(tag));
        return text;
    }

    // A typed frame: its type and length, then the payload.
    byte[] readTyped(int type) throws IOException {
        assertTrue(readInt() == type);
        return readFrame();
    }

    void writeCommand(int command) throws IOException {
        // A command is a frame of length 1 holding the command byte: 5 bytes in all.
        out.write(ByteBuffer.allocate(5).putInt(1).put((byte) command).array());
    }

    // One write per frame.
    void writeFrame(String text) throws IOException {
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        // e.g. "hi" goes out as 00 00 00 02 68 69.
        out.write(ByteBuffer.allocate(4 + payload.length).putInt(payload.length).put(payload).array());
    }

    void writeTyped(int type, byte[] payload) throws IOException {
        // Type, then length, then payload: 8 bytes come before the payload.
        out.write(ByteBuffer.allocate(8 + payload.length).putInt(type).putInt(payload.length).put(payload).array());
    }

    // A file chunk as FileSender makes it: the file's MD5, the data's length, the data, and the
    // name on the first chunk.
    void writeChunk(byte[] md5, byte[] data, String name) throws IOException {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        // 20 is a 16-byte MD5 plus the 4-byte data length. The name carries no length and runs to
        // the end of the payload, so for later chunks it is empty.
        writeTyped(-3, ByteBuffer.allocate(20 + data.length + nameBytes.length).put(md5).putInt(data.length)
                .put(data).put(nameBytes).array());
    }
}
