/*
 * Supplies case-insensitive orderings of MediaItem by artist or by title. Each getter hands out a
 * new comparator, and the raw Comparator classes cast both arguments to MediaItem, so other
 * element types throw ClassCastException.
 */
package app.remote;

import java.util.Comparator;

final class TrackComparators {

    static Comparator<MediaItem> getArtistComparator() {
        return new ArtistComparator();
    }

    static Comparator<MediaItem> getTitleComparator() {
        return new TitleComparator();
    }

    private static class ArtistComparator implements Comparator {
        @Override
        public int compare(Object a, Object b) {
            return compareByArtist((MediaItem) a, (MediaItem) b);
        }

        public int compareByArtist(MediaItem a, MediaItem b) {
            // Case is ignored, so "abba" and "ABBA" compare as equal.
            return a.getArtist().compareToIgnoreCase(b.getArtist());
        }
    }

    private static class TitleComparator implements Comparator {
        @Override
        public int compare(Object a, Object b) {
            return compareByTitle((MediaItem) a, (MediaItem) b);
        }

        public int compareByTitle(MediaItem a, MediaItem b) {
            return a.getTitle().compareToIgnoreCase(b.getTitle());
        }
    }
}
