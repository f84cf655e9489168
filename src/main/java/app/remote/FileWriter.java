/*
 * Receives one file's bytes as a series of buffers and writes them on its own handler thread to a
 * temporary "_temp" file or document. An empty buffer marks the end: the temp is moved to the
 * final name and its MD5 is compared with the expected hex hash. On API 18 and below it writes a
 * plain File in the callback's current directory; on API 21 and up it writes into the callback's
 * DocumentFile tree. The outcome of every buffer is posted to the main thread as onSuccess or
 * onFailure. restart() points the same writer at the next file, and close() stops the thread and
 * removes an unfinished temp.
 */
package app.remote;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class FileWriter {


    /**
     * Volatile so that isSuccessful() and isDone(), read from other threads, see the values
     * write() sets on the worker thread; both stay set until restart().
     */
    private volatile boolean success = true, done;
    private volatile String expectedHash;
    /**
     * Set only when renaming the finished document fails on API 28; restart() clears it.
     */
    private boolean retryNeeded;
    /**
     * Static and reassigned by every constructor, each time to a handler on the main looper.
     */
    private static Handler uiHandler;
    private String fileName, mimeType;
    private File tempFile;
    private FileWriterCallback callback;
    private OutputStream output;
    private android.support.v4.provider.DocumentFile documentFile;
    private HandlerThread thread;
    /**
     * Backed by a single HandlerThread, so queued writes run one at a time in the order
     * enqueueWrite posted them.
     */
    private final Handler worker;


    /**
     * Starts the worker thread at once, but no output is opened until the first buffer is written.
     */
    FileWriter(FileWriterCallback callback, String expectedHash, String fileName) {

        this.callback = callback;
        this.expectedHash = expectedHash;
        this.fileName = fileName;
        // The MIME type is used as the document type when the temp document is created.
        this.mimeType = TextUtils2.getMimeType(fileName);

        uiHandler = new Handler(Looper.getMainLooper());
        thread = new HandlerThread("file_write_thread");
        thread.start();
        worker = new Handler(thread.getLooper());
    }


    public String getExpectedHash() {

        return expectedHash;
    }


    /**
     * The array itself is queued, not a copy, so the caller must not refill it before the worker
     * has written it.
     */
    public void enqueueWrite(final byte[] buffer) {

        worker.post(new Runnable() {

            @Override
            public void run() {

                write(buffer);
            }
        });
    }


    /**
     * A non-empty buffer is appended to the temp output; an empty buffer finalizes the file. Every
     * call posts exactly one callback, chosen by success after the call, and because success is
     * only set back to true by restart(), every buffer after the first failure reports onFailure.
     */
    private void write(byte[] buffer) {

        // The output is opened lazily on the first buffer; a NullPointerException, for example
        // when the callback has no DocumentFile or createFile returns null, is swallowed and
        // leaves output null, so the buffer is reported as failed below.
        if (output == null) {

            try {

                openOutput();

            } catch (NullPointerException e) {  }
        }


        if (output != null) {

            if (buffer.length > 0) {

                // On a write error the stream is closed and the partial temp file or document is
                // deleted, so no half-written data is left behind.
                try {

                    output.write(buffer);

                } catch (IOException e) {

                    success = false;

                    try {

                        if (output != null) {

                            output.close();
                            output = null;
                        }

                    } catch (IOException ex) {  }


                    deleteTemp();
                }

            } else {

                try {

                    // Flushed and closed before the rename and the hash, so every written byte is
                    // in the file being checked.
                    if (output != null) {

                        output.flush();
                        output.close();
                        output = null;
                    }


                    String filePath;
                    String downloadHash = "";


                    if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                        File newFile = new File(callback.getCurrentDir(), fileName);
                        // A name with path parts that would place the file outside the chosen
                        // folder is refused.
                        success = isInsideFolder(callback.getCurrentDir(), newFile);
                        boolean exists = success && newFile.exists();

                        // An existing file with the final name is removed first so the rename can
                        // take its place; a failed delete stops finalization.
                        if (exists) {

                            try {

                                success = newFile.delete();

                            } catch (SecurityException e) {

                                success = false;
                            }
                        }

                        if (success) {

                            File renamedTempFile = new File(callback.getCurrentDir(), fileName);
                            success = tempFile.renameTo(renamedTempFile);
                            tempFile = renamedTempFile;
                        }


                        if (success) {

                            filePath = tempFile.getAbsolutePath();

                            // The hash is read back from the renamed file as lowercase hex, the
                            // same form FileSender.getId() produces, so the two compare as plain
                            // strings.
                            try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
                                downloadHash = org.apache.commons.codec.digest.DigestUtils.md5Hex(fileInputStream);
                            }

                            success = downloadHash.equals(expectedHash);
                        }
                    }



                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        Uri directoryUri = callback.getDocumentFile().getUri();
                        // Lists the children of the tree's root document, giving each child's
                        // display name and document id.
                        Uri query = DocumentsContract.buildChildDocumentsUriUsingTree(directoryUri, DocumentsContract.getTreeDocumentId(directoryUri));


                        Cursor cursor = callback.getContext().getContentResolver().query(query, new String[]{ DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                                DocumentsContract.Document.COLUMN_DOCUMENT_ID }, null, null, null);


                        String individualName;
                        String individualDocumentId = "";

                        if (cursor != null) {

                            if (cursor.getCount() > 0) {

                                // Stops at the first child whose display name equals fileName
                                // exactly, so only that one existing document is deleted; with no
                                // match, success is left unchanged.
                                while (cursor.moveToNext()) {

                                    individualName = cursor.getString(0);

                                    if (individualName.equals(fileName)) {

                                        individualDocumentId = cursor.getString(1);
                                        break;
                                    }
                                }


                                if (!individualDocumentId.isEmpty()) {

                                    Uri deleteDocument = DocumentsContract.buildDocumentUriUsingTree(directoryUri, individualDocumentId);
                                    try {

                                        success = DocumentsContract.deleteDocument(callback.getContext().getContentResolver(), deleteDocument);

                                    } catch (FileNotFoundException e) {

                                        success = false;
                                    }
                                }
                            }

                            cursor.close();
                        }


                        if (success) {

                            success = documentFile.renameTo(fileName);

                            if (!success) {

                                // Only on API 28 does a failed rename flag needsRetry(); success
                                // still stays false, so onFailure is posted.
                                if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {

                                    retryNeeded = true;
                                }
                            }
                        }

                        if (success) {

                            Uri file = documentFile.getUri();

                            ContentResolver contentResolver = callback.getContext().getContentResolver();
                            try (InputStream docInputStream = contentResolver.openInputStream(file)) {

                                if (docInputStream != null) {

                                    downloadHash = org.apache.commons.codec.digest.DigestUtils.md5Hex(docInputStream);
                                }
                            }

                            // verify the written file against the expected hash
                            success = downloadHash.equals(expectedHash);
                        }
                    }

                } catch (IOException e) {

                    // Any IOException from closing, querying or hashing ends the file as failed.
                    success = false;
                }

                // done is set even when finalizing fails; isSuccessful tells the outcome.
                done = true;
            }

        } else {

            // No output stream could be opened for this buffer, so it counts as a failure.
            success = false;
        }



        if (success) {

            uiHandler.post(new Runnable() {

                @Override
                public void run() {

                    callback.onSuccess();
                }
            });


        } else {

            uiHandler.post(new Runnable() {

                @Override
                public void run() {

                    callback.onFailure();
                }
            });
        }
    }


    /**
     * Closes any open output without deleting its temp, then resets the hash, name, MIME type and
     * flags; the next buffer opens a fresh temp named after the new file. It runs on the caller's
     * thread, not through the worker queue.
     */
    public void restart(String hash, String fileName) {

        if (output != null) {

            try {

                output.close();

            } catch (IOException e) {  }

            output = null;
        }

        expectedHash = hash;
        this.fileName = fileName;
        this.mimeType = TextUtils2.getMimeType(fileName);

        done = false;
        success = true;
        retryNeeded = false;
    }



    /**
     * The temp name is the base name without extension plus "_temp"; for example "song.mp3"
     * becomes "song_temp".
     */
    private void openOutput() {

        String tempName = org.apache.commons.io.FilenameUtils.getBaseName(fileName);
        tempName += "_temp";

        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            File file = new File(callback.getCurrentDir(), tempName);

            try {

                // Any IOException from resolving the path or opening the stream leaves output
                // null.
                if (isInsideFolder(callback.getCurrentDir(), file)) {

                    tempFile = file;
                    output = new FileOutputStream(tempFile);
                }

            } catch (IOException e) {  }
        }


        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            documentFile = callback.getDocumentFile().createFile(mimeType, tempName);


            try {

                output = callback.getContext().getContentResolver().openOutputStream(documentFile.getUri());

            } catch (FileNotFoundException e) {  }
        }
    }


    /**
     * Canonical paths resolve ".." and links, and the added separator stops "/sd/Down" from
     * matching "/sd/Download/x". Example: folder /sd/Download with name "../x" resolves to /sd/x,
     * which does not start with "/sd/Download/", so it returns false.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {

        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();

        if (!folderPath.endsWith(File.separator)) {

            folderPath += File.separator;
        }

        return filePath.startsWith(folderPath);
    }


    /**
     * Returns the file name as received, not a resolved path.
     */
    String getFilePath() {

        return fileName;
    }


    public boolean isSuccessful() {

        return success;
    }


    public boolean needsRetry() {

        return retryNeeded;
    }


    public boolean isDone() {

        return done;
    }


    /**
     * The temp is deleted only while an output stream is still open, that is for a file that never
     * got its closing empty buffer; a finalized file's output is already null, so it is kept.
     */
    public void close() {

        if (output != null) {

            try {

                output.close();
                output = null;

            } catch (IOException e) {  }

            deleteTemp();
        }

        thread.quit();
    }


    /**
     * Deletes the temp record kept for the running API level; errors are ignored.
     */
    private void deleteTemp() {

        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2 && tempFile != null) {

            try {

                tempFile.delete();

            } catch (SecurityException e) {  }
        }


        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && documentFile != null) {

            try {

                DocumentsContract.deleteDocument(callback.getContext().getContentResolver(), documentFile.getUri());

            } catch (FileNotFoundException e) {  }
        }
    }


    /**
     * Two writers are equal when their expected hashes match, whatever their file names.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj == null) {

            return false;
        }


        if (obj == this) {

            return true;
        }


        if (!(obj instanceof FileWriter)) {

            return false;
        }


        FileWriter other = (FileWriter) obj;

        return other.getExpectedHash().equals(expectedHash);
    }


    /**
     * Supplies the destination, a directory on API 18 and below or a DocumentFile tree on API 21
     * and up, plus a Context; onSuccess and onFailure are called on the main thread.
     */
    interface FileWriterCallback {

        void onSuccess();
        void onFailure();
        Context getContext();
        File getCurrentDir();
        android.support.v4.provider.DocumentFile getDocumentFile();
    }
}
