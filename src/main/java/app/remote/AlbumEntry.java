/*
 * Holds an album's title, artist, id, source and song count as immutable values. Ordering,
 * equality and hashing all use only title and artist, ignoring case. Entries with the same title
 * and artist are therefore equal, sort together and land in the same hash bucket, whatever their
 * ids or counts.
 */
package app.remote;

import java.util.Locale;

class AlbumEntry implements Comparable {

    private final String title;
    private final String artist;
    private final long albumId;
    private final int source;
    private final int songCount;

    AlbumEntry(String title, String artist, long albumId, int source, int songCount) {
        this.title = title;
        this.artist = artist;
        this.albumId = albumId;
        this.source = source;
        this.songCount = songCount;
    }

    String getTitle() {
        return title;
    }

    String getArtist() {
        return artist;
    }

    long getAlbumId() {
        return albumId;
    }

    int getSource() {
        return source;
    }

    int getSongCount() {
        return songCount;
    }

    @Override
    public int compareTo(Object another) {
        // Casts before delegating, so comparing with anything that is not an AlbumEntry throws
        // ClassCastException.
        return this.compareTo((AlbumEntry)another);
    }

    /**
     * Orders by title, then by artist, both ignoring case; album id, source and song count are not
     * compared. A null title or artist throws NullPointerException.
     */
    public int compareTo(AlbumEntry another) {
        if (this == another) return 0;

        int titleOrder = title.compareToIgnoreCase(another.getTitle());
        if (titleOrder != 0) return titleOrder;

        int artistOrder = artist.compareToIgnoreCase(another.getArtist());
        if (artistOrder != 0) return artistOrder;

        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || !(obj instanceof AlbumEntry)) return false;

        AlbumEntry entry = (AlbumEntry)obj;

        // A null title or artist makes the entry unequal to every other object. For example,
        // "Abbey Road"/"Beatles" equals "abbey road"/"BEATLES".
        return title != null && title.equalsIgnoreCase(entry.getTitle()) && artist != null && artist.equalsIgnoreCase(entry.getArtist());
    }

    @Override
    public int hashCode() {
        int hash = 1;

        // Lowercasing with Locale.ROOT keeps the hash in line with the case-insensitive equals, so
        // case-only differences give the same hash.
        hash = 37 * hash + ((title != null) ? title.toLowerCase(Locale.ROOT).hashCode() : 0);
        hash = 37 * hash + ((artist != null) ? artist.toLowerCase(Locale.ROOT).hashCode() : 0);

        return hash;
    }
}
