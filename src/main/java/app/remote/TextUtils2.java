/*
 * Normalises titles for matching, compares two titles by shared words, and maps a URL's file
 * extension to a MIME type. cleanTitle applies one rewrite chosen by a numeric mode; isSimilar
 * splits both titles on single spaces, gets a ratio from commonWordRatio and tests it against a
 * threshold.
 */
package app.remote;

import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class TextUtils2 {

    /**
     * Modes outside 0 to 7 return the title unchanged; title must not be null.
     */
    static String cleanTitle(String title, int mode) {
        switch (mode) {
            case 0:
                return title.replaceAll("(?i) and ", " ").replaceAll(" & ", " ");
            case 1:
                String cleaned = title.replaceAll("(?i) and ", " ").replaceAll(" & ", " ");
                // Each strip in mode 1 is kept only if it leaves something, so a title that is
                // only "(Live)" survives; "Name - EP" becomes "Name", and "Best Hits - Disc 2"
                // loses " - Disc 2" and becomes "Best Hits".
                String stripped = cleaned.replaceAll("\\s*-* EP$", ""); if (!stripped.isEmpty()) cleaned = stripped;
                stripped = cleaned.replaceAll("\\s*-* (?i)single$", ""); if (!stripped.isEmpty()) cleaned = stripped;
                stripped = cleaned.replaceAll("\\((.*?)\\)", "").replaceAll("\\[(.*?)\\]", ""); if (!stripped.isEmpty()) cleaned = stripped;
                stripped = cleaned.replaceAll("\\s*\\-*\\s*(?i)disc(?-i)\\s*\\d{1,2}", ""); if (!stripped.isEmpty()) cleaned = stripped;
                return cleaned.replaceAll(" +", " ");
            case 2:
                // Keeps only letters, separator characters, decimal digits, dots and hyphens, so
                // "Rock 'n' Roll!" becomes "Rock n Roll".
                return title.replaceAll("[^\\p{L}\\p{Z}\\p{Nd}.-]", "");
            case 3:
                return title.replaceAll("'", "").replaceAll("’", "");
            case 4:
                return title.replaceAll("(?i) and ", " ").replaceAll(" & ", " ").replaceAll("'", "").replaceAll("’", "");
            case 5:
                return title.replaceAll(" - ", " ").replaceAll(": ", " ");
            case 6:
                String unbracketed = title.replaceAll("\\((.*?)\\)", "").replaceAll("\\[(.*?)\\]", ""); if (!unbracketed.isEmpty()) title = unbracketed;
                // Each marker cut keeps the text before its first occurrence, so "Song ft. X"
                // becomes "Song".
                if (title.contains(" feat. ")) title = title.split(" feat. ")[0];
                if (title.contains(" Feat. ")) title = title.split(" Feat. ")[0].trim();
                if (title.contains(" ft. ")) title = title.split(" ft. ")[0].trim();
                if (title.contains(" Ft. ")) title = title.split(" Ft. ")[0].trim();
                if (title.contains(" feat ")) title = title.split(" feat ")[0];
                if (title.contains(" Feat ")) title = title.split(" Feat ")[0].trim();
                if (title.contains(" ft ")) title = title.split(" ft ")[0].trim();
                if (title.contains(" Ft ")) title = title.split(" Ft ")[0].trim();
                if (title.contains(" featuring ")) title = title.split(" featuring ")[0].trim();
                if (title.contains(" Featuring ")) title = title.split(" Featuring ")[0].trim();
                if (title.contains(" feat: ")) title = title.split(" feat: ")[0];
                if (title.contains(" Feat: ")) title = title.split(" Feat: ")[0].trim();
                if (title.contains(" ft: ")) title = title.split(" ft: ")[0].trim();
                if (title.contains(" Ft: ")) title = title.split(" Ft: ")[0].trim();
                if (title.contains(" featuring: ")) title = title.split(" featuring: ")[0].trim();
                if (title.contains(" Featuring: ")) title = title.split(" Featuring: ")[0].trim();
                return title;
            case 7:
                return title.replaceAll(" +", " ");
            default:
                return title;
        }
    }

    // returns -1 when either word list has fewer than four entries
    static float commonWordRatio(String[] w1, String[] w2) {
        if (w1.length < 4 || w2.length < 4) return -1;
        List<String> shorter, longer;
        if (w1.length <= w2.length) {
            shorter = new ArrayList<>(Arrays.asList(w1));
            longer = new ArrayList<>(Arrays.asList(w2));
        } else {
            shorter = new ArrayList<>(Arrays.asList(w2));
            longer = new ArrayList<>(Arrays.asList(w1));
        }
        int common = 0;
        // Matched entries in longer are blanked rather than removed, so a repeated word needs its
        // own copy in the longer list, and the divisor stays the longer list's full length.
        for (int i=0; i<shorter.size(); i++) {
            String word = shorter.get(i);
            for (int j=0; j<longer.size(); j++) {
                if (word.equals(longer.get(j))) {
                    common++;
                    longer.set(j, "");
                    break;
                }
            }
        }
        // Four words all found in a five-word title give 4 / 5 = 0.8.
        return (float) common / longer.size();
    }

    static boolean isSimilar(String t1, String t2) {
        String[] w1 = t1.split(" "), w2 = t2.split(" ");
        // Titles of 8 and 10 words sharing 6 give 6 / 10 = 0.6, which is not above 0.6, so they
        // are not similar.
        float ratio = commonWordRatio(w1, w2);
        // The shorter title's word count.
        int wordCount = w1.length < w2.length ? w1.length : w2.length;
        // The threshold drops from 0.66 to 0.6 when both titles are longer than seven words. A
        // ratio of -1 from short titles is never similar.
        return ratio > (wordCount > 7 ? 0.6f : 0.66f);
    }

    /**
     * The octet-stream default is kept only when the URL yields no extension; an extension with no
     * registered type makes MimeTypeMap return null, which is passed on.
     */
    public static String getMimeType(String url) {
        String type = "application/octet-stream";
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null && !extension.isEmpty()) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

}
