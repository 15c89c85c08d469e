/*
 * Holds at most one pending lyrics save in static fields: a File, a DocumentFile, and the artist,
 * title and lyrics text. addInQueue overwrites any earlier entry, and removeInQueue resets every
 * field to null. The getters return null when nothing is queued.
 */
package net.pelrinia.walkmanlyricsextension;

import android.support.v4.provider.DocumentFile;

import java.io.File;

class LyricsInQueue {
    private static File fileInQueue = null;
    private static DocumentFile documentFileInQueue = null;
    private static String artistInQueue = null;
    private static String titleInQueue = null;
    private static String lyricsInQueue = null;

    /**
     * Every value is stored as given, nulls included, so a caller may queue only one of the two
     * file forms.
     */
    static void addInQueue(File file, DocumentFile documentFile, String artist, String title, String lyricsString) {
        fileInQueue = file;
        documentFileInQueue = documentFile;
        artistInQueue = artist;
        titleInQueue = title;
        lyricsInQueue = lyricsString;
    }

    static void removeInQueue() {
        fileInQueue = null;
        documentFileInQueue = null;
        artistInQueue = null;
        titleInQueue = null;
        lyricsInQueue = null;
    }

    static File getFile() {
        return fileInQueue;
    }

    static DocumentFile getDocumentFile() {
        return documentFileInQueue;
    }

    static String getArtist() {
        return artistInQueue;
    }

    static String getTitle() {
        return titleInQueue;
    }

    static String getLyrics() {
        return lyricsInQueue;
    }
}
