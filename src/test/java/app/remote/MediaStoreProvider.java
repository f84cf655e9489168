package app.remote;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

/**
 * The server's media library: the external volume's audio rows and albums, and the albums' art,
 * as MediaStore serves them.
 */
public class MediaStoreProvider extends ReadProvider {

    private static SQLiteDatabase db;
    private static File art;

    /** Registers the library; art is the image served for every album. */
    static void install(File albumArt) {
        art = albumArt;
        // An in-memory database. install must run before addTrack or query, and each call starts
        // an empty library.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, album_id INTEGER,"
                + " is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                + " is_notification INTEGER DEFAULT 0, is_music INTEGER DEFAULT 1)");
        // One album row per album_id. numsongs counts its tracks, and album and artist come from
        // some track of the group.
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, artist, COUNT(*) AS numsongs"
                + " FROM media GROUP BY album_id");
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    static void addTrack(String title, String artist, String album, long albumId) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("artist", artist);
        values.put("album", album);
        values.put("album_id", albumId);
        db.insert("media", null, values);
    }

    // Paths: <volume>/audio/media or <volume>/audio/albums; only the external volume holds rows.
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Segment 0 is the volume and segment 2 the table. Any table but "albums" reads media, and
        // a URI with fewer than three segments throws.
        String table = uri.getPathSegments().get(2).equals("albums") ? "albums" : "media";
        String volume = uri.getPathSegments().get(0).equals("external") ? "1" : "0";
        // The volume check is a trailing bound argument: "1" keeps every row and "0" keeps none.
        // The parentheses keep an OR in the caller's selection inside the AND; e.g. "album_id=?"
        // with ["5"] becomes "(album_id=?) AND ?" with ["5", "1"].
        String where = "(" + (selection == null ? "1" : selection) + ") AND ?";
        String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
        }
        args[args.length - 1] = volume;
        return db.query(table, projection, where, args, null, null, sortOrder);
    }

    // <volume>/audio/albumart/<album id>
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Every URI and mode gets the same file, read-only.
        return ParcelFileDescriptor.open(art, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
