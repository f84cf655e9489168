package app.remote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * The other device in a test: its end of a loopback socket, speaking the wire format (4-byte
 * big-endian length, then the payload). The service's end goes to ConnectionHolder, as
 * WifiDirectController and the accept threads hand it on.
 */
class LoopbackPeer {

    final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    LoopbackPeer() throws IOException {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket local = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
            socket = listener.accept();
            socket.setSoTimeout(5000);
            ConnectionHolder.setSocket(local);
        }
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    // The main looper runs while waiting, as the service's handlers and the screens work on it.
    static void await(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 100 && !met; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    byte[] readFrame() throws Exception {
        await(() -> {
            try {
                return in.available() > 0;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        byte[] payload = new byte[in.readInt()];
        in.readFully(payload);
        return payload;
    }

    String readText() throws Exception {
        return new String(readFrame(), StandardCharsets.UTF_8);
    }

    // The first frame with this tag; the frames before it (handshake, states) are passed over.
    String readTagged(String tag) throws Exception {
        String text;
        do {
            text = readText();
        } while (!text.startsWith(tag));
        return text;
    }

    void writeText(String message) throws IOException {
        writeFrame((message + "<|fk3mt|>").getBytes(StandardCharsets.UTF_8));
    }

    // One write per frame: the server reads a message with a single read.
    void writeFrame(byte[] payload) throws IOException {
        out.write(ByteBuffer.allocate(4 + payload.length).putInt(payload.length).put(payload).array());
        out.flush();
    }
}
