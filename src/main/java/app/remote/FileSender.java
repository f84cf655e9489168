package app.remote;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Streams one file in 1,000,000-byte chunks on its own thread. It writes either to a
 * ServerLinkThread or to a ClientLinkThread and can be reused for another file through reset().
 */
public class FileSender {


    /**
     * Volatile because the worker thread sets these flags while other threads poll them.
     */
    private volatile boolean ok = true, finished;
    /**
     * Static and replaced by each new instance; every instance posts to the main looper, so they
     * are all equivalent.
     */
    private static Handler mainHandler;
    private FileSenderCallback callback;
    private ConnectionService.ServerLinkThread serverLink;
    private ConnectionService.ClientLinkThread clientLink;
    private boolean useServerLink = true, nameSent;
    private File file;
    private FileInputStream input;
    private byte[] chunk, hash, marker;
    private ByteArrayOutputStream buffer;
    private HandlerThread thread;
    private final Handler worker;


    FileSender(FileSenderCallback callback, File file, ConnectionService.ServerLinkThread serverLink) {

        this.callback = callback;
        this.serverLink = serverLink;
        this.file = file;

        mainHandler = new Handler(Looper.getMainLooper());
        thread = new HandlerThread("file_sender_thread");
        thread.start();
        worker = new Handler(thread.getLooper());
        open();
    }


    FileSender(FileSenderCallback callback, File file, ConnectionService.ClientLinkThread clientLink) {

        this.callback = callback;
        this.clientLink = clientLink;
        this.file = file;
        useServerLink = false;

        mainHandler = new Handler(Looper.getMainLooper());
        thread = new HandlerThread("file_sender_thread");
        thread.start();
        worker = new Handler(thread.getLooper());
        open();
    }


    private void open() {

        // Each message starts with the int -3, followed by the total length, so the receiver can
        // frame the stream.
        marker = ByteBuffer.allocate(4).putInt(-3).array();
        chunk = new byte[1000000];
        buffer = new ByteArrayOutputStream();

        try {

            // The hash is computed over a separate stream, so a fresh stream is then opened for
            // the chunks.
            try (FileInputStream inputStream = new FileInputStream(file)) {
                hash = org.apache.commons.codec.digest.DigestUtils.md5(inputStream);
            }

            input = new FileInputStream(file);

        } catch (Exception e) {

            ok = false;
        }
    }


    /**
     * Sends a single chunk per call. The caller must call send() again until isFinished() or
     * !isReady().
     */
    public void send() {

        worker.post(new Runnable() {

            @Override
            public void run() {

                sendChunk();
            }
        });
    }


    private void sendChunk() {

        try {

            int bytesRead = input.read(chunk);

            // At end of file, read returns -1. That becomes an empty chunk with length 0, which
            // the receiver takes as the end of the file.
            if (bytesRead < 0) {

                bytesRead = 0;
            }

            // covers the hash, the chunk length field, the chunk and, on the first chunk, the file name
            int messageLength = hash.length + 4 + bytesRead;

            if (!nameSent) {

                // The name is measured in the platform default charset, as it is written below, so
                // the length field matches. Example: a 16-byte hash, 1000 read bytes and "a.txt"
                // give 16 + 4 + 1000 + 5 = 1025.
                messageLength += file.getName().getBytes().length;
            }


            ByteBuffer messageLengthBuffer = ByteBuffer.allocate(4);
            messageLengthBuffer.putInt(messageLength);

            ByteBuffer bytesReadBuffer = ByteBuffer.allocate(4);
            bytesReadBuffer.putInt(bytesRead);


            buffer.write(marker);
            buffer.write(messageLengthBuffer.array());
            buffer.write(hash);
            buffer.write(bytesReadBuffer.array());

            if (bytesRead > 0) {

                buffer.write(chunk, 0, bytesRead);
            }


            if (!nameSent) {

                buffer.write(file.getName().getBytes());
                nameSent = true;
            }


            if (useServerLink) {

                if (serverLink != null) {

                    serverLink.write(buffer.toByteArray());
                }

            } else {

                if (clientLink != null) {

                    clientLink.write(buffer.toByteArray());
                }
            }


            // The buffer is reused between chunks, so it must be emptied after every send.
            buffer.reset();

            if (bytesRead > 0) {

                final int sent = bytesRead;

                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        callback.onProgress(sent, file.getName());
                    }
                });

            } else {

                // nothing left to read; the whole file has been sent
                finished = true;
            }


        } catch (Exception e) {

            ok = false;
            // Bytes of the message that failed part way must not lead the next file's message.
            buffer.reset();

            mainHandler.post(new Runnable() {

                @Override
                public void run() {

                    callback.onFileSkipped(file.getName());
                }
            });

            try {

                input.close();

            } catch (IOException ex) {  }
        }
    }


    public String getId() {

        return org.apache.commons.codec.binary.Hex.encodeHexString(hash);
    }


    public boolean isReady() {

        return ok;
    }


    /**
     * Must not be used after close(). The old stream is closed first, and the hash is recomputed
     * for the new file before a new stream is opened.
     */
    public void reset(File file) {

        ok = true;
        nameSent = false;
        finished = false;
        this.file = file;

        try {

            if (input != null) {
                input.close();
            }

            try (FileInputStream inputStream = new FileInputStream(this.file)) {
                hash = org.apache.commons.codec.digest.DigestUtils.md5(inputStream);
            }


            input = new FileInputStream(this.file);

        } catch (Exception e) {

            ok = false;
        }
    }


    public String getFileName() {

        return file.getName();
    }


    public boolean isFinished() {

        return finished;
    }


    public void close() {

        clientLink = null;
        serverLink = null;

        thread.quit();

        try {

            buffer.close();

        } catch (IOException e) {  }

        try {

            if (input != null) {
                input.close();
            }

        } catch (IOException e) {  }
    }



    interface FileSenderCallback {

        void onProgress(int bytesRead, String name);
        void onFileSkipped(String name);
    }
}
