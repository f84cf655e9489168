// Stands in for the support DocumentFile: a document in a granted tree, through DocumentsContract.
package android.support.v4.e;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.FileNotFoundException;

public class a_2 {

    private final Context context;
    private Uri uri;

    private a_2(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public static a_2 a(Context context, Uri treeUri) {
        return new a_2(context, DocumentsContract.buildDocumentUriUsingTree(treeUri,
                DocumentsContract.getTreeDocumentId(treeUri)));
    }

    public Uri a() {
        return uri;
    }

    // The new document, or null when it could not be made.
    public a_2 a(String mimeType, String displayName) {
        try {
            Uri created = DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, displayName);
            return created == null ? null : new a_2(context, created);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public boolean a(String displayName) {
        try {
            Uri renamed = DocumentsContract.renameDocument(context.getContentResolver(), uri, displayName);
            if (renamed != null) {
                uri = renamed;
                return true;
            }
        } catch (FileNotFoundException e) {
            // not renamed
        }
        return false;
    }
}
