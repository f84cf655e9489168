package app.remote;

import java.util.Locale;

class AlbumEntry implements Comparable {

    private final String title;
    private final String artist;
    private final long duration;
    private final int trackNumber;
    private final int discNumber;

    AlbumEntry(String title, String artist, long duration, int trackNumber, int discNumber) {
        this.title = title;
        this.artist = artist;
        this.duration = duration;
        this.trackNumber = trackNumber;
        this.discNumber = discNumber;
    }

    String getTitle() {
        return title;
    }

    String getArtist() {
        return artist;
    }

    long getDuration() {
        return duration;
    }

    int getTrackNumber() {
        return trackNumber;
    }

    int getDiscNumber() {
        return discNumber;
    }

    @Override
    public int compareTo(Object another) {
        // A non-AlbumEntry argument throws ClassCastException.
        return this.compareTo((AlbumEntry)another);
    }

    /**
     * Orders by title, then by artist, both ignoring case; duration, track number and disc number
     * are not compared. A null title or artist throws NullPointerException.
     */
    public int compareTo(AlbumEntry another) {
        if (this == another) return 0;

        int remoteTitle = title.compareToIgnoreCase(another.getTitle());
        if (remoteTitle != 0) return remoteTitle;

        int remoteArtist = artist.compareToIgnoreCase(another.getArtist());
        if (remoteArtist != 0) return remoteArtist;

        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // instanceof is already false for null, so the explicit null check is redundant.
        if (obj == null || !(obj instanceof AlbumEntry)) return false;

        AlbumEntry entry = (AlbumEntry)obj;

        // Both title and artist must be non-null on this side; the match ignores case.
        return title != null && title.equalsIgnoreCase(entry.getTitle()) && artist != null && artist.equalsIgnoreCase(entry.getArtist());
    }

    @Override
    public int hashCode() {
        int hash = 1;

        hash = 37 * hash + ((title != null) ? title.toLowerCase(Locale.ROOT).hashCode() : 0);
        hash = 37 * hash + ((artist != null) ? artist.toLowerCase(Locale.ROOT).hashCode() : 0);

        return hash;
    }
}
