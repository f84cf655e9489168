package app.remote;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

/**
 * The storage app behind the folder picker: it serves one folder in the documents protocol
 * (queries, the create, rename and delete calls, and file opening). A document's id is its path
 * from the folder's parent, so the folder's own name is the tree's id.
 */
public class TreeProvider extends ReadProvider {

    static final String AUTHORITY = "app.remote.test.documents";
    private static File base;
    // Set by a test whose storage takes no writes: files then open for reading only.
    static boolean readOnly;

    /** Registers the provider over the folder; returns the tree the picker grants for it. */
    static Uri grant(File folder) {
        // Ids are paths relative to the parent, so the tree's id is the folder's name. This resets
        // readOnly, so a test sets it after granting.
        base = folder.getParentFile();
        readOnly = false;
        Robolectric.setupContentProvider(TreeProvider.class, AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getName());
    }

    private static File file(Uri document) {
        // The document id is a path relative to base, so this maps it back to the file.
        return new File(base, DocumentsContract.getDocumentId(document));
    }

    private static Uri document(Uri tree, File file) {
        return DocumentsContract.buildDocumentUriUsingTree(tree, base.toPath().relativize(file.toPath()).toString());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE});
        File file = file(uri);
        // A children query lists the folder's entries; any other query gives the document itself.
        File[] rows = uri.getPath().endsWith("/children") ? file.listFiles() : new File[]{file};
        for (File row : rows) {
            // Every entry that is not a folder reports a generic binary type.
            cursor.addRow(new Object[]{DocumentsContract.getDocumentId(document(uri, row)), row.getName(),
                    row.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream", row.length()});
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // DocumentsContract passes the target document in the "uri" extra.
        Uri uri = extras.getParcelable("uri");
        File file = file(uri);
        File result = null;
        try {
            switch (method) {
                case "android:createDocument":
                    result = new File(file, extras.getString(Document.COLUMN_DISPLAY_NAME));
                    // mkdir and createNewFile give false when the name already exists, which
                    // becomes a failure below.
                    if (!(Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                            ? result.mkdir() : result.createNewFile())) {
                        result = null;
                    }
                    break;
                case "android:renameDocument":
                    // The renamed document stays in the same parent folder.
                    result = new File(file.getParentFile(), extras.getString(Document.COLUMN_DISPLAY_NAME));
                    if (!file.renameTo(result)) {
                        result = null;
                    }
                    break;
                case "android:deleteDocument":
                    if (file.delete()) {
                        // Delete answers with an empty bundle, while create and rename answer with
                        // the new document's uri.
                        return new Bundle();
                    }
                    break;
            }
        } catch (IOException e) {
            result = null;
        }
        if (result == null) {
            // An unknown method also ends here, since result is still null.
            throw new IllegalStateException(method + " failed for " + uri);
        }
        Bundle out = new Bundle();
        out.putParcelable("uri", document(uri, result));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The JVM cannot open a folder; the descriptor only serves the file system query then.
        if (file(uri).isDirectory()) {
            try {
                ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
                // With the write end closed, a read sees end of stream at once.
                pipe[1].close();
                return pipe[0];
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }
        // readOnly overrides whatever mode the caller asks for.
        return ParcelFileDescriptor.open(file(uri), readOnly ? ParcelFileDescriptor.MODE_READ_ONLY : ParcelFileDescriptor.parseMode(mode));
    }
}
