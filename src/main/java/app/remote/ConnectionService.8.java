package app.remote;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.system.Os;
import android.system.StructStatVfs;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectionService extends Service implements MediaPlayer.OnCompletionListener,
        RemoteControlService.RemoteControlListener, FileSender.FileSenderCallback,
        FileReceiver.FileReceiverCallback, MessageReader.MessageListener {
    private static Handler mainHandler;
    private static Handler secondaryHandler;
    private SharedPreferences preferences;
    private String lastText;
    private AudioManager audioManager;
    private boolean audioPaused;
    private MediaItem currentItem;
    private int currentItemIndex;
    private List<MediaItem> items;
    private File currentDir;
    private Uri treeUri;
    private Uri destinationUri;
    private long remoteFreeSpace;
    private boolean running;
    private File[] currentFiles;
    private RemoteFile remoteDir;
    private RemoteFile[] remoteFiles;
    private int dirDepth;
    private int selectedRemoteIndex;
    private List<Integer> selectedIndices;
    private boolean remoteSpaceReceived;
    private android.support.v4.e.a_2 treeDocument;
    private Queue<File> copyQueue;
    private List<RemoteFile> incomingFiles;
    private FileSender fileSender;
    private float totalBytes;
    private float copiedBytes;
    private float copyProgress;
    private List<String> failedNames;
    private boolean copyInProgress;
    private boolean remoteCopyInProgress;
    private boolean pieRenameGlitch;
    private BroadcastReceiver stateReceiver;
    private BroadcastReceiver commandReceiver;
    private BroadcastReceiver notificationReceiver;
    private BroadcastReceiver bluetoothReceiver;
    private android.support.v4.app.z.c notificationBuilder;
    private BluetoothAdapter bluetoothAdapter;
    private SecondaryThread secondaryThread;
    private PrimaryThread primaryThread;
    private final IBinder binder = new LocalBinder();
    private final String tag;
    private volatile boolean remoteControlled;
    private final int port;
    private int connectingStep;
    private List<String> entries;
    private final List<String> playlistNames;
    private final List<Long> playlistIds;
    private final AtomicBoolean stopping;
    private volatile int screenState;

    class LocalBinder extends Binder {
        ConnectionService getService() {
            return ConnectionService.this;
        }
    }

    /**
     * Depth 0 means the list of storage roots under /storage; depth 1 means the external storage
     * directory used as a fallback. With notify set, the fallback path shows a toast and returns
     * false so callers know the root list was not shown.
     */
    boolean listStorageRoots(boolean notify) {
        dirDepth = 0;
        currentDir = new File("/storage");
        if (currentDir.listFiles() != null) {
            List<File> list = new ArrayList<>(Arrays.asList(currentDir.listFiles()));
            ListIterator<File> iterator = list.listIterator();
            while (iterator.hasNext()) {
                String name = iterator.next().getName();
                // Skip mount points that mirror or hide other storage
                if (name.equals("self") || name.equals("emulated") || name.equals("knox-emulated")
                        || name.equals("sdcard0") || name.equals("container")) {
                    iterator.remove();
                }
            }
            if (StorageHelper.isAvailable()) {
                String absolutePath = StorageHelper.getStorageDir().getAbsolutePath();
                boolean listed = false;
                for (File file : list) {
                    if (file.getAbsolutePath().equals(absolutePath)) {
                        listed = true;
                    }
                }
                if (!listed) {
                    list.add(0, StorageHelper.getStorageDir());
                }
            }
            currentFiles = list.toArray(new File[list.size()]);
            if (notify) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fk33.remote.action_update_file_list"));
            }
            return true;
        }
        currentDir = Environment.getExternalStorageDirectory();
        currentFiles = currentDir.listFiles();
        // A null listing is reported to whichever side is driving: the remote over the secondary
        // channel, or the local user by toast.
        if (currentFiles == null) {
            if (remoteControlled) {
                sendMessageCodeOnSecondary(300);
            } else {
                showToast(fk33.remote.paid.R.string.cant_access_filesystem);
            }
        }
        dirDepth = 1;
        if (notify) {
            showToast(fk33.remote.paid.R.string.cant_go_up_at_top_level);
            return false;
        }
        return true;
    }

    private void sendFreeSpace() {
        sendStringOnSecondary(String.valueOf(currentDir.getFreeSpace()), "<|fk3fu|>");
    }

    private void sendDirectoryListing() {
        if (currentFiles != null) {
            // The remote receives the depth first, then a -2 frame with the current directory,
            // then a -1 frame with its contents; each marker and length is a 4-byte big-endian int
            // (ByteBuffer's default order).
            sendIntOnSecondary(dirDepth, "<|fk3ft|>");
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            ByteArrayOutputStream listStream = new ByteArrayOutputStream();
            ObjectOutput output = null;
            byte[] dirBytes;
            try {
                output = new ObjectOutputStream(stream);
                output.writeObject(new RemoteFile(currentDir));
                output.flush();
                dirBytes = stream.toByteArray();
            } catch (IOException e1) {
                sendMessageCodeOnSecondary(370);
                dirBytes = null;
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e2) {}
                }
            }
            if (dirBytes != null) {
                // Frame: type marker (-2 for the current directory), payload length, payload
                ByteBuffer buffer = ByteBuffer.allocate(4);
                buffer.putInt(-2);
                ByteBuffer buffer2 = ByteBuffer.allocate(4);
                buffer2.putInt(dirBytes.length);
                if (secondaryThread != null) {
                    ByteArrayOutputStream frame = new ByteArrayOutputStream();
                    try {
                        frame.write(buffer.array());
                        frame.write(buffer2.array());
                        frame.write(dirBytes);
                        secondaryThread.write(frame.toByteArray());
                    } catch (IOException e1) {
                        sendMessageCodeOnSecondary(370);
                    }
                }
            }
            // Each local File is wrapped as a RemoteFile and the whole array goes out as one
            // serialized object.
            RemoteFile[] files = new RemoteFile[currentFiles.length];
            for (int index = 0; index < files.length; index++) {
                files[index] = new RemoteFile(currentFiles[index]);
            }
            byte[] listBytes;
            try {
                output = new ObjectOutputStream(listStream);
                output.writeObject(files);
                output.flush();
                listBytes = listStream.toByteArray();
            } catch (IOException e1) {
                listBytes = null;
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e2) {}
                }
            }
            if (listBytes != null) {
                // Frame: type marker (-1 for the directory contents), payload length, payload
                ByteBuffer buffer = ByteBuffer.allocate(4);
                buffer.putInt(-1);
                ByteBuffer buffer2 = ByteBuffer.allocate(4);
                buffer2.putInt(listBytes.length);
                if (secondaryThread != null) {
                    ByteArrayOutputStream frame = new ByteArrayOutputStream();
                    try {
                        frame.write(buffer.array());
                        frame.write(buffer2.array());
                        frame.write(listBytes);
                        secondaryThread.write(frame.toByteArray());
                    } catch (IOException e1) {
                        sendMessageCodeOnSecondary(370);
                    }
                }
            }
        }
    }

    /**
     * Depth 0 has nothing above it, so code 200 is sent; at depth 1 the root list is sent if it
     * could be built; deeper levels step to the parent, sending 210 when there is none.
     */
    private void goUpForRemote(boolean directoriesOnly) {
        switch (dirDepth) {
            case 0:
                sendIntOnSecondary(200, "<|fk3mc|>");
                break;
            case 1:
                if (listStorageRoots(true)) {
                    sendDirectoryListing();
                    break;
                }
                sendIntOnSecondary(200, "<|fk3mc|>");
                break;
            default:
                {
                    File parentFile = currentDir.getParentFile();
                    if (parentFile != null) {
                        dirDepth--;
                        currentDir = parentFile;
                        currentFiles = currentDir.listFiles();
                        if (directoriesOnly) {
                            currentFiles = directoriesOnly(currentFiles);
                        }
                        sendDirectoryListing();
                        break;
                    }
                    sendIntOnSecondary(210, "<|fk3mc|>");
                    break;
                }
        }
    }

    public RemoteFile[] getRemoteFiles() {
        return remoteFiles;
    }

    public RemoteFile getRemoteDir() {
        return remoteDir;
    }

    public int getSelectedRemoteIndex() {
        return selectedRemoteIndex;
    }

    /**
     * Only directory entries act; the index is sent under the "cg" marker when a folder is to be
     * chosen and under "cf" otherwise.
     */
    void chooseRemoteItem(int index, boolean folder) {
        if (remoteFiles.length > 0 && remoteFiles[index].isDirectory()) {
            if (folder) {
                sendInt(index, "<|fk3cg|>");
            } else {
                sendInt(index, "<|fk3cf|>");
            }
        }
    }

    /**
     * currentDir must already point at the directory being entered; only the depth and listing are
     * updated here.
     */
    private void openCurrentDirForRemote(boolean directoriesOnly) {
        dirDepth++;
        currentFiles = currentDir.listFiles();
        if (directoriesOnly) {
            currentFiles = directoriesOnly(currentFiles);
        }
        sendDirectoryListing();
    }

    @Override
    public File getCurrentDir() {
        return currentDir;
    }

    void setTreeUri(Uri treeUri) {
        this.treeUri = treeUri;
    }

    void setTreeUriFromCurrentDir() {
        treeUri = Uri.parse(currentDir.toURI().toString());
    }

    Uri getTreeUri() {
        return treeUri;
    }

    /**
     * ss[0] is the destination URI and ss[1] the free space as a decimal string; a non-numeric
     * value throws NumberFormatException.
     */
    void onRemoteFreeSpace(String[] ss) {
        String uri = ss[0];
        String freeSpace = ss[1];
        destinationUri = Uri.parse(uri);
        remoteFreeSpace = Long.parseLong(freeSpace);
        remoteSpaceReceived = true;
        sendMessageCode(290);
    }

    void useRemoteDirAsDestination() {
        destinationUri = Uri.parse("file:" + remoteDir.getPath());
        sendMessageCode(320);
    }

    void setRemoteFreeSpace(long remoteFreeSpace) {
        this.remoteFreeSpace = remoteFreeSpace;
        remoteSpaceReceived = true;
        sendMessageCode(290);
    }

    /**
     * Only plain files on the remote side are compared by exact name; each match is marked
     * selected there. With no match copying starts at once, otherwise the UI is asked to resolve
     * the sorted list of conflicts.
     */
    private void checkNameConflicts() {
        List<RemoteFile> filesOnly = new ArrayList<>();
        for (RemoteFile remoteFile : remoteFiles) {
            if (!remoteFile.isDirectory()) {
                filesOnly.add(remoteFile);
            }
        }
        List<File> selectedFiles = new ArrayList<>();
        for (Integer index : selectedIndices) {
            selectedFiles.add(currentFiles[index.intValue()]);
        }
        List<String> conflictingNames = new ArrayList<>();
        for (File file : selectedFiles) {
            for (RemoteFile remoteFile : filesOnly) {
                if (file.getName().equals(remoteFile.getName())) {
                    remoteFile.setSelected(true);
                    conflictingNames.add(remoteFile.getName());
                }
            }
        }
        Collections.sort(conflictingNames, String.CASE_INSENSITIVE_ORDER);
        int size = conflictingNames.size();
        if (size > 0) {
            StringBuilder builder;
            if (size == 1) {
                builder = new StringBuilder(getString(fk33.remote.paid.R.string.name_conflicts_warning_single));
            } else {
                builder = new StringBuilder(getString(fk33.remote.paid.R.string.name_conflicts_warning_plural));
            }
            for (String name : conflictingNames) {
                builder.append(name);
                builder.append("\n");
            }
            Intent intent = new Intent("fk33.remote.action_warn_existing_files_on_remote_device");
            intent.putExtra("key_warning_message", builder.toString());
            intent.putExtra("key_conflicting_file_names", conflictingNames.toArray(new String[size]));
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            startCopying();
        }
    }

    /**
     * Selected local files whose names appear in ss are dropped from the copy. If nothing remains
     * the transfer is reset with a toast instead of starting an empty copy.
     */
    void removeConflictingFiles(String[] ss) {
        ListIterator<Integer> iterator = selectedIndices.listIterator();
        while (iterator.hasNext()) {
            File file = currentFiles[iterator.next().intValue()];
            for (String name : ss) {
                if (file.getName().equals(name)) {
                    iterator.remove();
                }
            }
        }
        if (selectedIndices.isEmpty()) {
            showToast(fk33.remote.paid.R.string.no_files_copied);
            resetTransferState(true);
        } else {
            startCopying();
        }
    }

    int getDirDepth() {
        return dirDepth;
    }

    File[] getCurrentFiles() {
        return currentFiles;
    }

    /**
     * The target is entered only when it is a readable directory, so currentFiles is never
     * replaced by a null listing here.
     */
    void enterDirectory(int index, boolean directoriesOnly) {
        if (currentFiles != null && currentFiles.length > 0 && currentFiles[index].isDirectory()) {
            if (currentFiles[index].listFiles() != null) {
                dirDepth++;
                currentDir = currentFiles[index];
                currentFiles = currentDir.listFiles();
                if (directoriesOnly) {
                    currentFiles = directoriesOnly(currentFiles);
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fk33.remote.action_update_file_list"));
            } else {
                showToast(fk33.remote.paid.R.string.cant_enter_this_folder);
            }
        }
    }

    /**
     * When nothing is filtered out the original array is returned unchanged rather than a copy.
     */
    private File[] directoriesOnly(File[] files) {
        List<File> list = new ArrayList<>(Arrays.asList(files));
        Iterator<File> iterator = list.iterator();
        boolean removed = false;
        while (iterator.hasNext()) {
            if (!iterator.next().isDirectory()) {
                iterator.remove();
                removed = true;
            }
        }
        if (removed) {
            return list.toArray(new File[list.size()]);
        }
        return files;
    }

    public void goToParentDir(boolean directoriesOnly) {
        switch (dirDepth) {
            case 0:
                showToast(fk33.remote.paid.R.string.cant_go_up_at_top_level);
                break;
            case 1:
                {
                    listStorageRoots(true);
                    break;
                }
            default:
                {
                    File parentFile = currentDir.getParentFile();
                    if (parentFile != null) {
                        dirDepth--;
                        currentDir = parentFile;
                        currentFiles = currentDir.listFiles();
                        if (directoriesOnly) {
                            currentFiles = directoriesOnly(currentFiles);
                        }
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fk33.remote.action_update_file_list"));
                        break;
                    }
                    showToast(fk33.remote.paid.R.string.error_parent_null);
                    break;
                }
        }
    }

    void filterDirectories() {
        currentFiles = directoriesOnly(currentDir.listFiles());
    }

    void sendMessageCodeOnSecondary(int code) {
        sendIntOnSecondary(code, "<|fk3mc|>");
    }

    void sendMessageCode(int code) {
        sendInt(code, "<|fk3mc|>");
    }

    void sendMessageCodeToClient(int code) {
        if (remoteControlled) {
            sendIntOnSecondary(code, "<|fk3mc|>");
        } else {
            sendInt(code, "<|fk3mc|>");
        }
    }

    /**
     * Only a single path component is accepted, so the new folder is always created directly
     * inside currentDir. Success code 260 is followed by a fresh directory-only listing.
     */
    void createFolder(String name) {
        if (!isSingleName(name) || !new File(currentDir, name).mkdir()) {
            sendMessageCodeOnSecondary(240);
        } else {
            sendMessageCodeOnSecondary(260);
            currentFiles = directoriesOnly(currentDir.listFiles());
            sendDirectoryListing();
        }
    }

    /**
     * Rejects empty names, "." and "..", and any separator, including '/' on platforms where it is
     * not the separator char.
     */
    private static boolean isSingleName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf(File.separatorChar) < 0 && name.indexOf('/') < 0;
    }

    void refreshDirectoriesForRemote() {
        currentFiles = directoriesOnly(currentDir.listFiles());
        sendDirectoryListing();
    }

    void setSelectedIndices(List<Integer> selectedIndices) {
        this.selectedIndices = selectedIndices;
    }

    void setTreeDocument(android.support.v4.e.a_2 treeDocument) {
        this.treeDocument = treeDocument;
    }

    /**
     * Cursor column 0 is read as the display name and column 1 as the MIME type; only the
     * document-directory MIME type counts as a folder.
     */
    void sendDocumentListing(Cursor cursor) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        RemoteFile[] files = new RemoteFile[cursor.getCount()];
        boolean sent = false;
        int index = 0;
        while (cursor.moveToNext()) {
            String name = cursor.getString(0);
            boolean isDirectory = cursor.getString(1).equals("vnd.android.document/directory");
            files[index] = new RemoteFile(name, isDirectory);
            index++;
        }
        byte[] bytes = null;
        ObjectOutput output = null;
        try {
            output = new ObjectOutputStream(stream);
            output.writeObject(files);
            output.flush();
            bytes = stream.toByteArray();
        } catch (IOException e1) {} finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e1) {}
            }
        }
        if (bytes != null) {
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.putInt(-1);
            ByteBuffer buffer2 = ByteBuffer.allocate(4);
            buffer2.putInt(bytes.length);
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            try {
                frame.write(buffer.array());
                frame.write(buffer2.array());
                frame.write(bytes);
                if (secondaryThread != null) {
                    secondaryThread.write(frame.toByteArray());
                    sent = true;
                }
            } catch (IOException e1) {}
        }
        // If the frame could not be built or there is no secondary thread, the remote is sent code
        // 440 and the connection is closed, since it would otherwise keep waiting for a listing.
        if (!sent) {
            sendMessageCodeOnSecondary(440);
            closeConnection();
        }
    }

    @Override
    public android.support.v4.e.a_2 getTreeDocument() {
        return treeDocument;
    }

    void startCopying() {
        copyQueue = new LinkedList<>();
        totalBytes = 0.0F;
        copiedBytes = 0.0F;
        for (Integer index : selectedIndices) {
            File file = currentFiles[index.intValue()];
            totalBytes += (float) file.length();
            copyQueue.add(file);
        }
        // Keep a small safety margin on the remote side
        if (totalBytes < remoteFreeSpace + 20000L) {
            copyInProgress = true;
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fk33.remote.action_starting_to_copy"));
            copyNextFile();
        } else {
            Intent intent = new Intent("fk33.remote.action_not_enough_space_for_files_on_remote_device");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            resetTransferState(true);
        }
    }

    /**
     * An empty queue ends the copy: the remote-controlled side reports code 310, the local side
     * shows results for the selected files. A single FileSender is created once and reused by
     * swapping its file.
     */
    public void copyNextFile() {
        if (copyQueue != null) {
            if (copyQueue.isEmpty()) {
                if (remoteControlled) {
                    sendMessageCodeOnSecondary(310);
                    finishRemoteCopy();
                } else {
                    sendCopyResults(1);
                    resetTransferState(true);
                }
            } else {
                File file = copyQueue.remove();
                if (fileSender == null) {
                    if (remoteControlled) {
                        fileSender = new FileSender(this, file, secondaryThread);
                    } else {
                        fileSender = new FileSender(this, file, primaryThread);
                    }
                    // A file that cannot be prepared is handed to onFileSkipped, which in local
                    // mode records it and moves on to the next one.
                    if (fileSender.prepare()) {
                        fileSender.send();
                    } else {
                        onFileSkipped(file.getName());
                    }
                } else {
                    fileSender.setFile(file);
                    if (fileSender.prepare()) {
                        fileSender.send();
                    } else {
                        onFileSkipped(file.getName());
                    }
                }
            }
        }
    }

    /**
     * The next file starts only when the acknowledgement matches the current sender's id and that
     * sender has finished.
     */
    private void onFileAcknowledged(String id) {
        if (fileSender != null && fileSender.getId().equals(id) && fileSender.isFinished()) {
            copyNextFile();
        }
    }

    /**
     * In remote mode the skipped name is reported to the remote; in local mode it is recorded for
     * the results message and the queue continues.
     */
    @Override
    public void onFileSkipped(String name) {
        if (remoteControlled ? remoteCopyInProgress : copyInProgress) {
            if (remoteControlled) {
                if (fileSender != null) {
                    sendStringOnSecondary(name, "<|fk3cr|>");
                }
            } else {
                if (failedNames == null) {
                    failedNames = new ArrayList<>();
                }
                failedNames.add(name);
                copyNextFile();
            }
        }
    }

    private void onIncomingFileFailed(String name) {
        if (failedNames == null) {
            failedNames = new ArrayList<>();
        }
        failedNames.add(name);
        sendMessageCode(420);
    }

    /**
     * A matching id lets the copy go on with the next file; a mismatched id ends the whole
     * transfer, as the error cannot be tied to the current file.
     */
    private void onFileCopyError(String id) {
        if (remoteControlled ? remoteCopyInProgress : copyInProgress) {
            if (!remoteControlled) {
                if (failedNames == null) {
                    failedNames = new ArrayList<>();
                }
                failedNames.add(fileSender.getFileName());
            }
            if (fileSender != null) {
                if (fileSender.getId().equals(id)) {
                    copyNextFile();
                } else if (remoteControlled) {
                    sendMessageCodeOnSecondary(410);
                    finishRemoteCopy();
                } else {
                    resetTransferState(true);
                }
            }
        }
    }

    /**
     * A reply for the current file lets the sender continue; any other id aborts the local
     * transfer with code 400.
     */
    private void onLocalTransferReply(String id) {
        if (copyInProgress) {
            if (fileSender != null && fileSender.getId().equals(id)) {
                fileSender.send();
            } else {
                Intent intent = new Intent("fk33.remote.action_file_transfer_aborted");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                sendMessageCode(400);
                resetTransferState(true);
            }
        }
    }

    private void onRemoteTransferReply(String id) {
        if (remoteCopyInProgress) {
            if (fileSender != null && fileSender.getId().equals(id)) {
                fileSender.send();
            } else {
                sendMessageCodeOnSecondary(410);
                finishRemoteCopy();
            }
        }
    }

    /**
     * Progress is a percentage of the bytes summed in startCopying, e.g. 2500 copied of 10000
     * gives 25. An update goes out only when the value changes, and is truncated to int.
     */
    @Override
    public void onBytesTransferred(int count, String name) {
        if (remoteControlled) {
            if (remoteCopyInProgress) {
                copiedBytes += (float) count;
                float progress = copiedBytes / totalBytes * 100.0F;
                if (copyProgress != progress) {
                    copyProgress = progress;
                    sendArrayOnSecondary(new String[]{name, String.valueOf((int) copyProgress), String.valueOf(incomingFiles.size() > 1)}, "<|fk3pv|>");
                }
            }
        } else if (copyInProgress) {
            copiedBytes += (float) count;
            float progress = copiedBytes / totalBytes * 100.0F;
            if (copyProgress != progress) {
                copyProgress = progress;
                Intent intent = new Intent("fk33.remote.action_file_copy_progress");
                intent.putExtra("key_progress", (int) copyProgress);
                intent.putExtra("key_filename", name);
                intent.putExtra("key_multiple_copy_op", selectedIndices.size() > 1);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }

    // mode 0 counts incoming files, mode 1 the selected local files
    void sendCopyResults(int mode) {
        boolean success = true;
        boolean multiple;
        switch (mode) {
            case 0:
                if (incomingFiles.size() > 1) {
                    multiple = true;
                    break;
                }
                multiple = false;
                break;
            case 1:
                if (selectedIndices.size() > 1) {
                    multiple = true;
                    break;
                }
                multiple = false;
                break;
            default:
                multiple = false;
                break;
        }
        String message = multiple ? getString(fk33.remote.paid.R.string.the_files_were_copied_successfully)
                : getString(fk33.remote.paid.R.string.the_file_was_copied_successfully);
        if (failedNames != null && !failedNames.isEmpty()) {
            StringBuilder builder;
            if (failedNames.size() > 1) {
                if (pieRenameGlitch) {
                    builder = new StringBuilder(getString(fk33.remote.paid.R.string.pie_rename_glitch_explanation));
                } else {
                    builder = new StringBuilder(getString(fk33.remote.paid.R.string.these_files_were_not_copied));
                }
            } else if (pieRenameGlitch) {
                builder = new StringBuilder(getString(fk33.remote.paid.R.string.pie_rename_glitch_explanation_singular));
            } else {
                builder = new StringBuilder(getString(fk33.remote.paid.R.string.this_file_was_not_copied));
            }
            for (String name : failedNames) {
                builder.append(name);
                builder.append("\n");
            }
            message = builder.toString();
            success = false;
        }
        Intent intent = new Intent("fk33.remote.action_file_copy_results_message");
        intent.putExtra("key_success", success);
        intent.putExtra("key_multiple_files_copied", multiple);
        intent.putExtra("key_file_copy_results_msg", message);
        intent.putExtra("key_pie_rename_glitch", pieRenameGlitch);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // The rename-glitch flag is reported once and then cleared so it does not colour later
        // results.
        if (pieRenameGlitch) {
            pieRenameGlitch = false;
        }
    }

    /**
     * Sets copyInProgress before replying with free space so transfer callbacks that follow are
     * accepted.
     */
    void receiveFiles(List<RemoteFile> incomingFiles) {
        copyInProgress = true;
        this.incomingFiles = incomingFiles;
        sendFreeSpaceForIncoming();
    }

    boolean isCopyInProgress() {
        return copyInProgress;
    }

    private void sendFreeSpaceForIncoming() {
        long freeSpace;
        // Up to API 18 the local directory's free space is used. On API 19 and 20 the value stays
        // -1 and the failure broadcast below is sent instead of a number.
        if (Build.VERSION.SDK_INT <= 18) {
            freeSpace = currentDir.getFreeSpace();
        } else {
            freeSpace = -1L;
        }
        if (Build.VERSION.SDK_INT >= 21) {
            // On API 21 and later the free space comes from the tree's root document: fstatvfs
            // reports f_bsize times f_bavail, e.g. 4096-byte blocks times 1000 available blocks
            // gives 4096000 bytes. Any exception leaves the earlier value in place.
            Uri uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
            try {
                ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r");
                if (descriptor != null) {
                    StructStatVfs stats = Os.fstatvfs(descriptor.getFileDescriptor());
                    freeSpace = stats.f_bsize * stats.f_bavail;
                }
                descriptor.close();
            } catch (Exception e) {}
        }
        // A negative value means no measurement succeeded, so the UI is told rather than the
        // remote receiving a bogus figure.
        if (freeSpace >= 0L) {
            sendString(String.valueOf(freeSpace), "<|fk3fv|>");
        } else {
            Intent intent = new Intent("fk33.remote.action_cant_get_free_space_for_incoming_files");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }
}
