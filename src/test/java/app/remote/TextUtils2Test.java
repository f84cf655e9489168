package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextUtils2Test {

    // Modes 0 and 1 clean the track title, album and artist before the album-art search.
    @Test
    public void searchModesDropJoinersAndAlbumSuffixes() {
        // Both "&" and "and" go, and no double space is left where they stood.
        assertEquals("Rock Roll Blues", TextUtils2.cleanTitle("Rock & Roll and Blues", 0));
        assertEquals("The Wall", TextUtils2.cleanTitle("The Wall (Remastered) [Deluxe] - Disc 2", 1));
        assertEquals("Songs Stories", TextUtils2.cleanTitle("Songs and Stories - EP", 1));
        assertEquals("Hello", TextUtils2.cleanTitle("Hello - Single", 1));
        // a strip that would leave nothing is not applied
        assertEquals("(Live)", TextUtils2.cleanTitle("(Live)", 1));
    }

    // Modes 3, 6 and 7 build the key the search results are matched against; 4 and 5 loosen it.
    @Test
    public void matchKeyModesDropApostrophesFeaturingAndExtraSpaces() {
        // The title is cleaned by mode 3 and then mode 6; the key joins it to the cleaned artist
        // and cleans the whole with mode 7.
        String title = TextUtils2.cleanTitle(TextUtils2.cleanTitle("Don't Stop (Remix) feat. Someone", 3), 6);
        String key = TextUtils2.cleanTitle(title + " - " + TextUtils2.cleanTitle("Guns N' Roses", 3), 7);
        assertEquals("Dont Stop - Guns N Roses", key);
        assertEquals("Song", TextUtils2.cleanTitle("Song Featuring Other Artist", 6));
        // The curly apostrophe goes like the straight one, and the hyphen between artist and title
        // stays.
        assertEquals("Guns N Roses - Dont Stop", TextUtils2.cleanTitle("Guns N\u2019 Roses - Don't Stop", 4));
        assertEquals("Artist Title Part 1", TextUtils2.cleanTitle("Artist - Title: Part 1", 5));
        // Mode 99 is none of the modes and leaves this title as given.
        assertEquals("Title", TextUtils2.cleanTitle("Title", 99));
    }

    // Mode 2 makes the album-art cache file name.
    @Test
    public void fileNameModeKeepsLettersDigitsDotsAndHyphens() {
        // Slashes, colons, question marks and parentheses go, while spaces survive.
        assertEquals("ACDC Back in Black 1980-v2.0", TextUtils2.cleanTitle("AC/DC: Back in Black? (1980)-v2.0", 2));
    }

    @Test
    public void isSimilarNeedsFourWordsAndTwoThirdsInCommon() {
        // Word order does not count: all five words are shared.
        assertTrue(TextUtils2.isSimilar("guns n roses dont stop", "dont stop guns n roses"));
        // Only three of five words are shared, under two thirds.
        assertFalse(TextUtils2.isSimilar("guns n roses dont stop", "guns n roses paradise city"));
        // Two words are below the four needed, so even equal titles fail.
        assertFalse(TextUtils2.isSimilar("abba waterloo", "abba waterloo"));
        // a repeated word in the shorter title matches only once
        assertFalse(TextUtils2.isSimilar("la la la la", "la song of mine"));
    }

    // FileWriter names the type of each received file by this.
    @Test
    public void mimeTypeOfANameWithoutExtensionIsOctetStream() {
        assertEquals("audio/mpeg", TextUtils2.getMimeType("song.mp3"));
        assertEquals("application/octet-stream", TextUtils2.getMimeType("song"));
    }
}
