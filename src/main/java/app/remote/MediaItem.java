/*
 * Holds one track's metadata plus starred and downloaded flags and a playback position, using -1
 * for an unknown id, duration or position and "" for blank text in the shorter constructors.
 * Identity rests on the track id alone: equals and hashCode read nothing else, so two items with
 * the same id but different titles or positions count as one in sets and maps.
 */
package app.remote;

class MediaItem {

    private int trackId;
    private long duration;
    private long position;
    private String album;
    private String artist;
    private String title;
    private String coverUrl;
    private boolean starred, downloaded;

    /**
     * Every item made here has id -1, so all such items are equal to each other.
     */
    MediaItem() {
        trackId = -1;
        duration = -1;
        position = -1;
        album = "";
        artist = "";
        title = "";
    }

    MediaItem(int trackId) {
        this.trackId = trackId;
        duration = -1;
        position = -1;
        album = "";
        artist = "";
        title = "";
    }

    /**
     * Text fields are taken as given, possibly null, and the cover URL stays null; only position
     * is defaulted to -1.
     */
    MediaItem(int trackId, String artist, String title, String album, long duration) {
        this.trackId = trackId;
        this.artist = artist;
        this.title = title;
        this.album = album;
        this.duration = duration;
        position = -1;
    }

    MediaItem(int trackId, String artist, String title, String album, long duration, String coverUrl) {
        this.trackId = trackId;
        this.artist = artist;
        this.title = title;
        this.album = album;
        this.duration = duration;
        this.coverUrl = coverUrl;
        position = -1;
    }

    public int getTrackId() {
        return trackId;
    }

    String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }

    String getAlbum() {
        return album;
    }

    long getDuration() {
        return duration;
    }

    /**
     * With artist "A" and title "B" this yields "A - B".
     */
    String getDisplayName() {
        return artist + " - " + title;
    }

    String getCoverUrl() {
        return coverUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    void setArtist(String artist) {
        this.artist = artist;
    }

    void setDuration(long duration) {
        this.duration = duration;
    }

    void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    void setPosition(long pos) {
        this.position = pos;
    }

    long getPosition() {
        return this.position ;
    }

    void setStarred(boolean starred) {
        this.starred = starred;
    }

    boolean isStarred() {
        return starred;
    }

    void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    boolean isDownloaded() {return downloaded;}

    /**
     * Items with the same track id are equal and hash alike.
     */
    @Override
    public boolean equals(Object o) {
        // The instanceof test also turns null into false before the cast.
        if (!(o instanceof MediaItem)) return false;
        MediaItem other = (MediaItem) o;
        return this.trackId == other.getTrackId();
    }

    @Override
    public int hashCode() {
        // The id itself serves as the hash, so equal items always hash alike, as equals requires.
        return trackId;
    }

}
