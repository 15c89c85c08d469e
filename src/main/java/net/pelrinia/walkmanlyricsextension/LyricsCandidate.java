/*
 * Keeps lyrics candidates in static fields shared by every instance, as three parallel lists of
 * database number, address and description. The lists stay index-aligned because add appends to
 * all of them together. initialize or clearLyrics must run before add records anything, because
 * add skips lists that are still null. refresh clears the lists when the title changes.
 */
package net.pelrinia.walkmanlyricsextension;

import java.util.ArrayList;

public class LyricsCandidate {

    /**
     * Static, so a new LyricsCandidate() sees and changes the same lists as every other instance.
     */
    private static String lyricsTitle = null;
    private static ArrayList<String> lyricsDatabaseNumberList = null;
    private static ArrayList<String> lyricsAddressList = null;
    private static ArrayList<String> lyricsDescriptionList = null;

    public void initialize() {
        lyricsDatabaseNumberList = new ArrayList<String>();
        lyricsAddressList = new ArrayList<String>();
        lyricsDescriptionList = new ArrayList<String>();
        lyricsTitle = null;
    }

    public void refresh(String title) {
        // A first title or a null title is only stored, so going from "A" to null and then to "B"
        // never clears the entries from "A".
        if(lyricsTitle == null || title == null) {
            lyricsTitle = title;
            return;
        }

        if(!lyricsTitle.equals(title)) {
            clearLyrics();
        }
        lyricsTitle = title;
    }

    public void clearLyrics() {
        if(lyricsDatabaseNumberList != null) {
            lyricsDatabaseNumberList.clear();
        }
        if(lyricsAddressList != null) {
            lyricsAddressList.clear();
        }
        if(lyricsDescriptionList != null) {
            lyricsDescriptionList.clear();
        }

        // Fresh lists are made even when the old ones were null, so after clearLyrics add records
        // entries without initialize.
        lyricsDatabaseNumberList = new ArrayList<String>();
        lyricsAddressList = new ArrayList<String>();
        lyricsDescriptionList = new ArrayList<String>();
    }

    public void add(String lyricsDatabaseNumber,
                    String lyricsAddress,
                    String lyricsDescription) {
        if(lyricsDatabaseNumberList != null) {
            lyricsDatabaseNumberList.add(lyricsDatabaseNumber);
        }
        if(lyricsAddressList != null) {
            lyricsAddressList.add(lyricsAddress);
        }
        if(lyricsDescriptionList != null) {
            lyricsDescriptionList.add(lyricsDescription);
        }
    }

    public String getDatabaseNumber(int index) {
        // Throws NullPointerException before any list exists and IndexOutOfBoundsException for an
        // index outside 0 to getListSize() - 1.
        return lyricsDatabaseNumberList.get(index);
    }

    public String getAddress(int index) {
        return lyricsAddressList.get(index);
    }

    public String getDescription(int index) {
        return lyricsDescriptionList.get(index);
    }

    public CharSequence[] getItems() {
        return lyricsDescriptionList.toArray(new CharSequence[lyricsDescriptionList.size()]);
    }

    public int getListSize() {
        return lyricsDescriptionList.size();
    }
}
