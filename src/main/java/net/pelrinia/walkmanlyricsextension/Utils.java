/*
 * Saves and reads song lyrics in two kinds of place: the lyrics field of the audio file's tag
 * (through jaudiotagger) or a plain-text file under a lyrics directory, the "database", kept in
 * external storage or in a user-chosen document tree. saveLyricsTag is the entry point. It reads
 * the save-location preference, tries the direct tag write in saveInTagOld, and on failure goes to
 * saveInTagNew, which either writes through the stored tree URI (queued or as an async task),
 * shows a permission or file dialog, or falls back to the database. saveInDatabase and
 * readInDatabase pick the tree path or the external-storage path by whether
 * lyrics_location_uri_pref is set, and both build the same artist/title.txt layout with
 * toFileName. Other helpers clean search queries, match MediaStore rows to a file, set up
 * notification channels, and seed default preferences on first start; all state lives in the
 * default SharedPreferences.
 */
package net.pelrinia.walkmanlyricsextension;

import android.app.FragmentManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;

/**
 * Every member is static, so callers use the class only as a namespace.
 */
class Utils {

    /**
     * The three BC_ values are full package-qualified action strings, while the rest are short
     * keys; each must stay identical wherever it is both written and read.
     */
    static final String BC_PLAYING = "net.pelrinia.walkmanlyricsextension.playing";
    static final String BC_STOPPED = "net.pelrinia.walkmanlyricsextension.stopped";
    static final String BC_REFRESH = "net.pelrinia.walkmanlyricsextension.refresh";
    static final String BC_TAG_TITLE = "title";
    static final String BC_TAG_ARTIST = "artist";
    static final String BC_TAG_ALBUM = "album";
    static final String BC_TAG_DURATION = "duration";
    static final String BC_PACKAGENAME = "packagename";
    static final String NOW_PLAYING_TITLE = "now_playing_title";
    static final String NOW_PLAYING_ARTIST = "now_playing_artist";
    static final String NOW_PLAYING_ALBUM = "now_playing_album";
    static final String NOW_PLAYING_DURATION = "now_playing_duration";
    static final String NOW_PLAYING_APP = "now_playing_app";
    static final String INTENT_LYRICS = "intent_lyrics";
    static final String INTENT_TITLE = "intent_title";
    static final String INTENT_ARTIST = "intent_artist";
    static final String INTENT_PATH = "intent_path";
    static final String INTENT_TRACKARTIST = "intent_trackartist";
    static final String INTENT_PREVIOUS_ACTIVITY = "intent_previous_activity";
    static final String INTENT_CANDIDATE_DATABASE = "intent_candidate_database";
    static final String INTENT_CANDIDATE_ADDRESS = "intent_candidate_address";
    static final String INTENT_AFTER_APP_UPDATE = "intent_after_app_update";
    static final String INTENT_FIRST_ACTIVITY = "intent_first_activity";
    static final String DEBUG_MODE = "DEBUG_MODE";
    static final String PLAY_PAUSE_STATUS = "play_pause_status";
    static final String NOW_PLAYING_URI = "now_playing_uri";
    static final String NOW_PLAYING_PATH = "now_playing_path";

    // Save lyrics
    static void saveLyricsTag(MusicInfo musicInfo, String lyricsText) {
        // Unpacks MusicInfo and delegates; the track artist, not the album artist, is passed on as
        // the artist used for the database folder name.
        saveLyricsTag(musicInfo.getContext(), musicInfo.getFragmentManager(), musicInfo.getTrackFile(), musicInfo.getTrackArtist(), musicInfo.getTitle(), lyricsText);
    }

    /**
     * Decides where lyrics go. Unnecessary mode returns before anything is written. Empty text
     * means deletion. Otherwise the save location chooses among three routes: database only, tag
     * first with a silent fallback, or tag only, where each failure type gets its own dialog.
     * Every dialog follows one pattern: with no FragmentManager, or when show() throws
     * IllegalStateException or NullPointerException, the same message is shown as a Toast instead.
     */
    static void saveLyricsTag(Context context, FragmentManager fm, File trackFile, String artist, String title, String lyricsText) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // When the preference was never set, database-only is assumed, so no tag is touched until
        // the user chooses otherwise.
        String saveLocation = pref.getString(context.getString(R.string.save_location_pref), context.getString(R.string.save_location_only_database_val));
        boolean unnecessaryMode = pref.getBoolean(context.getString(R.string.storage_permission_unnecessary_mode_pref), false);

        // When storage permission unnecessary mode is on, exit
        if (unnecessaryMode) {
            return;
        }

        // Null and "" are both treated as a request to remove lyrics, and "" is passed on to each
        // writer, which deletes instead of writing.
        if (lyricsText == null || lyricsText.length() == 0) {
            try {
                // The database entry is removed first whatever the location setting is. The tag is
                // cleared only when the setting is not database-only. The success toast appears
                // even when there was nothing to delete.
                saveInDatabase(context, pref, artist, title, "");

                if (context.getString(R.string.save_location_only_database_val).equals(saveLocation)) {
                    Toast.makeText(context, context.getString(R.string.success_removed), Toast.LENGTH_LONG).show();
                } else {
                    saveInTagOld(context, trackFile, "");
                    Toast.makeText(context, context.getString(R.string.success_removed), Toast.LENGTH_LONG).show();
                }

            } catch (CannotWriteException e) {
                // A tag that cannot be rewritten sends the removal to the document-tree path.
                // failedAlready true there turns a missing tree or file into an error dialog
                // rather than another database attempt.
                saveInTagNew(context, fm, trackFile, artist, title, "", true);
            } catch (Exception e) {
                Utils.logException(e);
            }
            return;
        }


        // Database-only: the file tag is never opened, so trackFile may be null here.
        if (context.getString(R.string.save_location_only_database_val).equals(saveLocation)) {
            saveInDatabase(context, pref, artist, title, lyricsText);

        } else if (context.getString(R.string.save_location_priority_tag_val).equals(saveLocation)) {
            // Tag-priority: any exception from the direct tag write falls to saveInTagNew with
            // failedAlready false. That method retries through the tree when one is set and can
            // reach the database (saveInDatabase or saveInDatabaseOld, depending on the Android
            // version) instead of an error dialog.
            try {
                saveInTagOld(context, trackFile, lyricsText);
            } catch (Exception e) {
                saveInTagNew(context, fm, trackFile, artist, title, lyricsText, false);
            }
        } else {
            // Remaining setting: the tag is the only target. A missing track file ends in a
            // file-not-found notice and nothing is saved anywhere.
            try {
                if (trackFile != null) {
                    saveInTagOld(context, trackFile, lyricsText);
                } else {
                    try {
                        AlertDialogFragment newFragment = AlertDialogFragment.newInstance(115, context.getString(R.string.message_number) + "5172", context.getString(R.string.file_notfound));

                        if (fm != null) {
                            newFragment.show(fm, "file_notfound");
                        } else {
                            Toast.makeText(context, context.getString(R.string.file_notfound_short), Toast.LENGTH_LONG).show();
                        }
                    } catch (IllegalStateException | NullPointerException e) {
                        Toast.makeText(context, context.getString(R.string.file_notfound_short), Toast.LENGTH_LONG).show();
                    }
                }
            } catch (FileNotFoundException e) {
                // Reached when jaudiotagger cannot open the file. The dialog id and message number
                // differ from the null-file case above, so the two causes can be told apart.
                try {
                    AlertDialogFragment newFragment = AlertDialogFragment.newInstance(117, context.getString(R.string.message_number) + "5173", context.getString(R.string.file_notfound));

                    if (fm != null) {
                        newFragment.show(fm, "file_notfound");
                    } else {
                        Toast.makeText(context, context.getString(R.string.file_notfound_short), Toast.LENGTH_LONG).show();
                    }
                } catch (IllegalStateException | NullPointerException ex) {
                    Toast.makeText(context, context.getString(R.string.file_notfound_short), Toast.LENGTH_LONG).show();
                }
            } catch (CannotWriteException e) {
                // The direct write was refused, usually for lack of write access, so the tree
                // route is tried; failedAlready true means a missing tree ends in a dialog, not
                // the database.
                saveInTagNew(context, fm, trackFile, artist, title, lyricsText, true);
            } catch (CannotReadException e) {
                // The file exists but its format could not be parsed as a taggable audio file, so
                // no fallback is tried.
                try {
                    AlertDialogFragment newFragment = AlertDialogFragment.newInstance(101, context.getString(R.string.message_number) + "5161", context.getString(R.string.unreadable_tag_format));

                    if (fm != null) {
                        newFragment.show(fm, "undealable_tag");
                    } else {
                        Toast.makeText(context, context.getString(R.string.unreadable_tag_format), Toast.LENGTH_LONG).show();
                    }
                } catch (IllegalStateException | NullPointerException ex) {
                    Toast.makeText(context, context.getString(R.string.unreadable_tag_format), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) { // other exceptions
                // Builds a report of the stack trace followed by the SDK level and the literal
                // 133, which matches the value startFirst stores under version_code_pref. The
                // report is passed through encryptText before it reaches the dialog.
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                sw.write(System.getProperty("line.separator"));
                sw.write("Android Version: ");
                sw.write(String.valueOf(Build.VERSION.SDK_INT));
                sw.write(System.getProperty("line.separator"));
                sw.write("App Version: ");
                sw.write(String.valueOf(133));
                sw.write(System.getProperty("line.separator"));
                String errorMessage = sw.toString();

                try {
                    ErrorDialogFragment newFragment = ErrorDialogFragment.newInstance(context.getString(R.string.error_number) + "5111", "", encryptText(errorMessage));

                    if (fm != null) {
                        newFragment.show(fm, "unknown");
                    } else {
                        Toast.makeText(context, context.getString(R.string.error_number) + "5111", Toast.LENGTH_LONG).show();
                    }
                    Utils.logException(e);
                } catch (IllegalStateException | NullPointerException ex) {
                    Toast.makeText(context, context.getString(R.string.error_number) + "5111", Toast.LENGTH_LONG).show();
                    Utils.logException(ex);
                }
            }
        }
    }

    /**
     * Throws every read, parse and commit failure to the caller, whose catch blocks choose the
     * fallback. getTagOrCreateAndSetDefault gives a file without a tag a new one, so setField
     * always has a target. For removal, the file is committed and a toast shown only when a lyrics
     * field actually had content; otherwise nothing is written.
     */
    private static void saveInTagOld (Context context, File trackFile, String lyricsText) throws Exception {
        // Sets a process-wide jaudiotagger option, so it applies to every later read, not only
        // this one.
        TagOptionSingleton.getInstance().setAndroid(true);
        AudioFile audioFile = AudioFileIO.read(trackFile);
        Tag tag = audioFile.getTagOrCreateAndSetDefault();
        if (lyricsText.length() == 0) {
            if (tag.getFirst(FieldKey.LYRICS).length() > 0) {
                tag.deleteField(FieldKey.LYRICS);
                audioFile.commit();
                Toast.makeText(context, context.getString(R.string.success_removed), Toast.LENGTH_LONG).show();
            }
        } else {
            tag.setField(FieldKey.LYRICS, lyricsText);
            audioFile.commit();
            Toast.makeText(context, context.getString(R.string.success_saved), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second-chance writer. On Lollipop and later it needs a stored tree URI and a known file; it
     * finds the document directory that mirrors the file's parent and hands the write to
     * LyricsInQueue or SaveLyricsTagTask. Below Lollipop, tag writing is not retried:
     * failedAlready selects a permission dialog, otherwise the lyrics go to the external-storage
     * database. failedAlready only matters when a direct write has already been refused.
     */
    private static void saveInTagNew (Context context, FragmentManager fm, File trackFile, String artist, String title, String lyricsText, boolean failedAlready) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String folderUri = pref.getString(context.getString(R.string.external_storage_uri_pref), null);
            if (folderUri != null && trackFile != null) {

                // Collects directory names from the immediate parent up to the root. For
                // /storage/card/Music/Album/song.mp3 this gives [Album, Music, card, storage, ""],
                // where "" is the name of "/".
                List<String> parentNames = new ArrayList<>();
                File fileParent = trackFile.getParentFile();
                while (fileParent != null) {
                    parentNames.add(fileParent.getName());
                    fileParent = fileParent.getParentFile();
                }

                // Reversed into root-first order: ["", storage, card, Music, Album], with listSize
                // 5.
                List<String> reversedPath = new ArrayList<>();
                int listSize = parentNames.size();
                for (int i = listSize - 1; i >= 0; --i) {
                    reversedPath.add(parentNames.get(i));
                }

                // Search document directory based on the file path name
                DocumentFile trackDirectory = DocumentFile.fromTreeUri(context, Uri.parse(folderUri));
                // Starts at index 3, which skips "", storage and the volume name, so the tree URI
                // is treated as the volume root. In the example, i=3 descends into Music and i=4
                // into Album. A missing middle folder is skipped and the search continues from the
                // same place. Only a miss on the last element stops the loop.
                for (int i = 3; i < listSize; i ++) {
                    if (trackDirectory.findFile(reversedPath.get(i)) != null) {
                        trackDirectory = trackDirectory.findFile(reversedPath.get(i));
                    } else if (i == listSize - 1) { // Last path element not found
                        // A directory with no name means the tree could not be resolved, so the
                        // user is asked to grant storage access again.
                        if (trackDirectory.getName() == null) {
                            try {
                                AlertDialogFragment newFragment = AlertDialogFragment.newInstance(103, context.getString(R.string.message_number) + "5151", context.getString(R.string.storage_permission_lollipop));

                                if (fm != null) {
                                    newFragment.show(fm, "storage_permission");
                                } else {
                                    Toast.makeText(context, context.getString(R.string.storage_permission_lollipop), Toast.LENGTH_LONG).show();
                                }

                            } catch (IllegalStateException | NullPointerException e) {
                                Toast.makeText(context, context.getString(R.string.storage_permission_lollipop), Toast.LENGTH_LONG).show();
                            }
                        } else if (trackDirectory.getName().equals(parentNames.get(0))) { // Already at the parent directory of the file
                            break;
                        } else {
                            try {
                                AlertDialogFragment newFragment = AlertDialogFragment.newInstance(105, context.getString(R.string.message_number) + "5152", context.getString(R.string.storage_permission_lollipop));

                                if (fm != null) {
                                    newFragment.show(fm, "storage_permission");
                                } else {
                                    Toast.makeText(context, context.getString(R.string.storage_permission_lollipop), Toast.LENGTH_LONG).show();
                                }

                            } catch (IllegalStateException | NullPointerException e) {
                                Toast.makeText(context, context.getString(R.string.storage_permission_lollipop), Toast.LENGTH_LONG).show();
                            }
                        }
                        // Clearing trackDirectory tells the check below that no write should
                        // happen.
                        trackDirectory = null;
                        break;
                    }
                }

                // While audio is playing the request goes to LyricsInQueue rather than being
                // written now; otherwise SaveLyricsTagTask runs right away with artist, title and
                // text as its three parameters.
                if (trackDirectory != null) {
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null && audioManager.isMusicActive()) {
                        LyricsInQueue.addInQueue(trackFile, trackDirectory, artist, title, lyricsText); // SAVE IN A QUEUE
                        if (lyricsText.length() == 0)
                            Toast.makeText(context, context.getString(R.string.add_delete_inqueue), Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(context, context.getString(R.string.add_save_inqueue), Toast.LENGTH_LONG).show();
                    } else { // SAVE LYRICS RIGHT NOW
                        new SaveLyricsTagTask(context, trackFile, trackDirectory, fm).execute(artist, title, lyricsText);
                    }
                }
            } else if (folderUri == null){ // No setting
                // No tree URI stored: a permission dialog is shown whatever failedAlready is, so
                // nothing is saved to the database on this branch.
                try {
                    AlertDialogFragment newFragment = AlertDialogFragment.newInstance(107, context.getString(R.string.message_number) + "5141", context.getString(R.string.storage_permission_lollipop));

                    if (fm != null) {
                        newFragment.show(fm, "storage_permission");
                    } else {
                        Toast.makeText(context, context.getString(R.string.storage_permission_lollipop), Toast.LENGTH_LONG).show();
                    }

                } catch (IllegalStateException | NullPointerException e) {
                    Toast.makeText(context, context.getString(R.string.storage_permission_lollipop), Toast.LENGTH_LONG).show();
                }
            } else if (failedAlready) {
                // A tree is set but trackFile is null, and the caller has already failed once, so
                // the user is told the file cannot be reached.
                try {
                    AlertDialogFragment newFragment = AlertDialogFragment.newInstance(109, context.getString(R.string.message_number) + "5171", context.getString(R.string.file_unaccessible));

                    if (fm != null) {
                        newFragment.show(fm, "file_null");
                    } else {
                        Toast.makeText(context, context.getString(R.string.file_unaccessible), Toast.LENGTH_LONG).show();
                    }

                } catch (IllegalStateException | NullPointerException e) {
                    Toast.makeText(context, context.getString(R.string.file_unaccessible), Toast.LENGTH_LONG).show();
                }
            } else {
                // Tree set, no file, first attempt: the lyrics go to the database (tree or
                // external storage, by lyrics_location_uri_pref) instead.
                saveInDatabase(context, pref, artist, title, lyricsText);
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // normal dialog
            // On KitKat no tree lookup is tried. A refused write becomes a permission dialog;
            // anything else goes straight to the external-storage database, ignoring any custom
            // lyrics location.
            if (failedAlready) {
                try {
                    AlertDialogFragment newFragment = AlertDialogFragment.newInstance(111, context.getString(R.string.message_number) + "5131", context.getString(R.string.need_permission) + "\n" + context.getString(R.string.storage_permission_kitkat));

                    if (fm != null) {
                        newFragment.show(fm, "storage_permission");
                    } else {
                        Toast.makeText(context, context.getString(R.string.need_permission) + "\n" + context.getString(R.string.storage_permission_kitkat), Toast.LENGTH_LONG).show();
                    }

                } catch (IllegalStateException | NullPointerException e) {
                    Toast.makeText(context, context.getString(R.string.need_permission) + "\n" + context.getString(R.string.storage_permission_kitkat), Toast.LENGTH_LONG).show();
                }
            } else {
                saveInDatabaseOld(context, artist, title, lyricsText);
            }
        } else {  // less than KitKat
            if (failedAlready) {
                try {
                    AlertDialogFragment newFragment = AlertDialogFragment.newInstance(113, context.getString(R.string.message_number) + "5121", context.getString(R.string.need_permission));

                    if (fm != null) {
                        newFragment.show(fm, "storage_permission");
                    } else {
                        Toast.makeText(context, context.getString(R.string.need_permission), Toast.LENGTH_LONG).show();
                    }

                } catch (IllegalStateException | NullPointerException e) {
                    Toast.makeText(context, context.getString(R.string.need_permission), Toast.LENGTH_LONG).show();
                }
            } else {
                saveInDatabaseOld(context, artist, title, lyricsText);
            }
        }
    }

    // Save lyrics without using document tree - old db
    static boolean saveInDatabaseOld(Context context, String artist, String title, String lyricsText) {
        // Path is <external
        // storage>/<lyrics_directory>/<toFileName(artist)>/<toFileName(title)>.txt. A missing
        // title aborts with a toast, since the file name would otherwise fall back to "unknown".
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(context, context.getString(R.string.cancel_manual_search), Toast.LENGTH_LONG).show();
            return false;
        }
        try { // It may throw exception...
            File dir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.lyrics_directory));
            dir = new File(dir, toFileName(artist));
            // mkdirs failure is not checked here; the FileWriter then throws and the catch below
            // returns false.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, toFileName(title) + ".txt");
            // Deletion returns the result of delete(). When the file never existed, control falls
            // to the final return false.
            if (lyricsText.length() == 0) {
                if (file.exists()) {
                    return file.delete();
                }
            } else {
                BufferedWriter bw = new BufferedWriter(new FileWriter(file));
                bw.write(lyricsText);
                bw.close();
                // Storing the no-lyrics marker text gets its own toast, so "marked as no lyrics"
                // and a real save look different to the user.
                if (context.getString(R.string.no_lyrics_mark).equals(lyricsText)) {
                    Toast.makeText(context, context.getString(R.string.marked_nolyrics), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.success_saved), Toast.LENGTH_LONG).show();
                }
                return true;
            }
        } catch (Exception e) {
            Utils.logException(e);
        }
        return false;
    }

    // Save lyrics using a document tree
    static boolean saveInCustomDatabase(Context context, String folderUri, String artist, String title, String lyricsText) {
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(context, context.getString(R.string.cancel_manual_search), Toast.LENGTH_LONG).show();
            return false;
        }

        // Find lyrics directory
        DocumentFile documentFileDirectory = DocumentFile.fromTreeUri(context, Uri.parse(folderUri));
        if (documentFileDirectory == null) {
            // Reset to the default save location
            setDefaultSaveLocation(context);
            return false;
        } else {
            DocumentFile lyricsDirectory = documentFileDirectory.findFile(context.getString(R.string.lyrics_directory));
            if (lyricsDirectory == null) {
                lyricsDirectory = documentFileDirectory.createDirectory(context.getString(R.string.lyrics_directory));
                if (lyricsDirectory == null) {
                    setDefaultSaveLocation(context);
                    return false;
                }
            }

            // Find artist directory
            DocumentFile artistPath = lyricsDirectory.findFile(toFileName(artist));
            if (artistPath == null) {
                artistPath = lyricsDirectory.createDirectory(toFileName(artist));
                if (artistPath == null) {
                    setDefaultSaveLocation(context);
                    return false;
                }
            }

            // Find title file
            DocumentFile file = artistPath.findFile(toFileName(title) + ".txt");
            // The file is created even for a removal request. With empty text it is then deleted
            // at once, and the method returns the result of that delete.
            if (file == null) {
                file = artistPath.createFile("text/plain", toFileName(title) + ".txt");
                if (file == null) {
                    return false;
                }
            }

            // Write on file
            if (lyricsText.length() != 0) {
                try {
                    // The text is written through a file descriptor from the content resolver in
                    // "w" mode. getBytes uses the platform default charset, so reads have to
                    // decode with the same one.
                    ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(file.getUri(), "w");
                    FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());

                    fileOutputStream.write(lyricsText.getBytes());
                    fileOutputStream.close();

                    pfd.close();

                    if (context.getString(R.string.no_lyrics_mark).equals(lyricsText)) {
                        Toast.makeText(context, context.getString(R.string.marked_nolyrics), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, context.getString(R.string.success_saved), Toast.LENGTH_LONG).show();
                    }

                    return true;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    return false;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return false;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            } else if (file.exists()) {
                return file.delete();
            }
        }
        return false;
    }

    /**
     * Removes both the URI and its display name. Because saveInDatabase, readInDatabase and
     * lyricsDirectory test only the URI key, they go back to the external-storage path from the
     * next call.
     */
    private static void setDefaultSaveLocation(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(context.getString(R.string.lyrics_location_uri_pref));
        editor.remove(context.getString(R.string.lyrics_location_name_pref));
        editor.apply();
    }

    /**
     * lyrics_location_uri_pref decides only where database text files go; where tags are written
     * is decided separately by save_location_pref and external_storage_uri_pref.
     */
    static boolean saveInDatabase(Context context, SharedPreferences prefs, String artist, String title, String lyricsText) {
        String folderUri = prefs.getString(context.getString(R.string.lyrics_location_uri_pref), null);
        if (folderUri == null) {
            return saveInDatabaseOld(context, artist, title, lyricsText);
        } else {
            return saveInCustomDatabase(context, folderUri, artist, title, lyricsText);
        }
    }

    // Read lyrics on storage without a document tree
    static String readInDatabaseOld(Context context, String artist, String title) {
        // Returns null for a missing title, a missing file or any error. An existing empty file
        // returns "". Bytes are read in 4096-byte blocks and decoded at the end with the platform
        // default charset.
        if (TextUtils.isEmpty(title)) {
            return null;
        }
        try {
            File dir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.lyrics_directory));
            dir = new File(dir, toFileName(artist));
            File file = new File(dir, toFileName(title) + ".txt");
            if (file.exists()) {
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                while (true) {
                    int n = bis.read(b);
                    if (n < 0) {
                        break;
                    }
                    buf.write(b, 0, n);
                }
                bis.close();
                return buf.toString();
            }
        } catch (Exception e) {
            Utils.logException(e);
        }
        return null;
    }

    // Read lyrics from a document tree
    static String readInCustomDatabase(Context context, String folderUri, String artist, String title) {
        // Any missing level in the findFile chain (tree, lyrics folder, artist folder) raises a
        // NullPointerException, which is caught and reported as null, the same as a missing file.
        if (TextUtils.isEmpty(title)) {
            return null;
        }

        // Find title file
        DocumentFile file;
        try {
            file = DocumentFile.fromTreeUri(context, Uri.parse(folderUri)).findFile(context.getString(R.string.lyrics_directory)).findFile(toFileName(artist)).findFile(toFileName(title) + ".txt");

            if (file == null) {
              return null;
            }
        } catch (NullPointerException e) {
            return null;
        }

        // Read file
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(file.getUri());

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // Reads line by line and appends "\n" after each line, so the result always ends with
            // a newline and any CRLF endings come out as LF.
            while((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            bufferedReader.close();

            if (inputStream != null) {
                inputStream.close();
            }

            // An empty file yields null here, while the external-storage reader returns "" for the
            // same case.
            if (stringBuilder.length() > 0) {
                return stringBuilder.toString();
            } else {
                return null;
            }

        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Read-side counterpart of saveInDatabase, choosing the source by the same preference key, so
     * a read always looks where the last save would have written.
     */
    static String readInDatabase(Context context, SharedPreferences prefs, String artist, String title) {
        String folderUri = prefs.getString(context.getString(R.string.lyrics_location_uri_pref), null);
        if (folderUri == null) {
            return readInDatabaseOld(context, artist, title);
        } else {
            return readInCustomDatabase(context, folderUri, artist, title);
        }
    }

    /**
     * Returns the lyrics folder, creating it when missing. Without a custom URI the external
     * storage directory is wrapped as a file-based DocumentFile, so callers get one DocumentFile
     * type either way. createDirectory returns null on failure, and so does this method then.
     */
    static DocumentFile lyricsDirectory(Context context, SharedPreferences prefs) {
        String folderUri = prefs.getString(context.getString(R.string.lyrics_location_uri_pref), null);
        DocumentFile rootDirectory;
        if (folderUri != null) {
            rootDirectory = DocumentFile.fromTreeUri(context, Uri.parse(folderUri));
        } else {
            // When default lyrics path, convert file to document file
            rootDirectory = DocumentFile.fromFile(Environment.getExternalStorageDirectory());
        }

        if (rootDirectory.findFile(context.getString(R.string.lyrics_directory)) != null) {
            return rootDirectory.findFile(context.getString(R.string.lyrics_directory));
        } else {
            // When directory does not exist, create it
            return rootDirectory.createDirectory(context.getString(R.string.lyrics_directory));
        }
    }

    // Convert characters in file name to underscore
    static String toFileName(String name) {
        // Empty or null names become "unknown", so every track without an artist shares one
        // folder.
        if (TextUtils.isEmpty(name)) {
            name = "unknown";
        }
        // Replaces nine characters that are not allowed in file names with underscores. Example:
        // "AC/DC" becomes "AC_DC" and "Why?" becomes "Why_". Saving and reading both use this
        // mapping, so it must stay the same or existing files will no longer be found.
        return name.replace('<', '_').replace('>', '_').replace(':', '_').replace('*', '_').replace('?', '_').replace('"', '_').replace('/', '_').replace('\\', '_').replace('|', '_');
    }

    // Convert a text to MD5
    static String toMd5(String input) {
        // Returns the digest as 32 lowercase hex characters. "%02x" formats a negative byte such
        // as -1 as "ff", because Formatter treats byte values as unsigned for the x conversion. On
        // any exception, a null input included, the literal "md5" is returned instead.
        String calculatedDigest;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());

            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b));
            }
            calculatedDigest = sb.toString();
        } catch (Exception e) {
            Utils.logException(e);
            calculatedDigest = "md5";
        }
        return calculatedDigest;
    }

    // Encrypted error message
    private static String encryptText(String inputText) {
        // Encrypts with Blowfish in the provider's default mode and padding, then Base64-encodes
        // with DEFAULT flags, which insert a line break every 76 characters. If anything fails,
        // the exception's own text is returned, so the caller always gets a string.
        String encryptedText;
        try {
            SecretKeySpec key = new SecretKeySpec("KEY_PLACEHOLDER".getBytes(), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            encryptedText = Base64.encodeToString(cipher.doFinal(inputText.getBytes()), Base64.DEFAULT);
        } catch (Exception e) {
            encryptedText = e.toString();
        }

        return encryptedText;
    }

    /**
     * Forwards to logDebugPlus with the fixed tag "Debug".
     */
    static void logDebug(String text) {
        logDebugPlus("Debug", text);
    }

    static void logDebugPlus(String tag, String text) {
    }

    static void logException(Exception e) {
    }

    static boolean getNotificationChecked(Context context, SharedPreferences pref) {
        // From Android O onward the preference is not consulted and true is returned; earlier
        // versions read notification_pref with a default of true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return true;
        } else {
            return pref.getBoolean(context.getString(R.string.notification_pref), true);
        }
    }

    static void setNotificationChannel(Context context, String id, String name, int importance) {
        // Channels exist only from Android O, so older versions return without doing anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Scans every MediaStore audio row for an exact title match that also matches the artist or
     * the album. A later partial match replaces an earlier one, and the scan stops at the first
     * row matching both. Example: title "Intro" with artist matching in row 3 and both matching in
     * row 7 returns row 7's file. An empty title or a missing permission, which raises
     * SecurityException, gives null.
     */
    static File getFileFromMetadata(Context context, String artist, String title, String album) {
        File trackFile = null;
        Cursor mCursor = null;
        boolean albumMatch;
        boolean artistMatch;

        try {
            mCursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);

            if (!TextUtils.isEmpty(title) && mCursor != null && mCursor.moveToFirst()) {
                do {
                    if (title.equals(mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)))) {
                        artistMatch = !TextUtils.isEmpty(artist) && artist.equals(mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                        albumMatch = !TextUtils.isEmpty(album) && album.equals(mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));

                        if (artistMatch || albumMatch) {
                            String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                            if (path != null) {
                                trackFile = new File(path);
                                // It might not find exactly correct file as same file name exists in different folder
                                if (artistMatch && albumMatch)
                                    break;
                            }
                        }
                    }
                } while (mCursor.moveToNext());
            }

            if (mCursor != null && !mCursor.isClosed())
                mCursor.close();

        } catch (SecurityException e) { // Ignore missing permission
            Utils.logException(e);
        }
        return trackFile;
    }

    /**
     * Strips decorations from a title or artist before searching, in a fixed order, each step
     * switched by its own preference. Example with the defaults: "Song (Live) feat. X" loses "
     * (Live)", then " feat. X", and becomes "Song". The .* patterns are greedy, so a removal runs
     * from the first opening mark to the last closing one or to the end of the text.
     */
    static String getAccurateQuery(Context context, SharedPreferences pref, String query, boolean isArtist) {
        if (query == null) return null;

        String newQuery = query;
        if (pref.getBoolean(context.getString(R.string.remove_parenthesis_pref), true)) {
            // Covers both the ASCII parentheses and the full-width pair.
            newQuery = newQuery.replaceAll("(\\s?)\\(.*\\)", "").replaceAll("\uff08.*\uff09", ""); // half-width, full-width
        }
        if (pref.getBoolean(context.getString(R.string.remove_brackets_pref), false)) {
            newQuery = newQuery.replaceAll("(\\s?)\\[.*\\]", "");
        }
        if (pref.getBoolean(context.getString(R.string.remove_feat_pref), true)) {
            // Matching is case-sensitive, so only lowercase "feat." and "ft." are removed,
            // together with everything after them.
            newQuery = newQuery.replaceAll("(\\s?)feat\\..*", "").replaceAll("(\\s?)ft\\..*", ""); // feat. and ft.
        }
        if (isArtist && pref.getBoolean(context.getString(R.string.separate_artist_pref), true)) {
            // Artists only: keeps the part before the first separator. "A; B, C" becomes "A; B, C"
            // → "A" after the ";" rule, and "X/Y" becomes "X".
            newQuery = newQuery.replaceAll(";.*", "").replaceAll(",.*", "").replaceAll("/.*", "").replaceAll("\uff0c.*", ""); // half-width, full-width
        }
        if (pref.getBoolean(context.getString(R.string.remove_characters_pref), false)) {
            // Removes a set of symbols and turns "-" and "_" into spaces. Because this runs before
            // the ending rule below, that rule then finds no dashes to match.
            newQuery = newQuery.replace("#", "").replace("$", "").replace("%", "").replace("@", "").replace("\\", "").replace("/", "").replace("\uff0f", "").replace(":", "").replace("*", "").replace("?", "").replace("<", "").replace(">", "").replace("|", ""); // half-width, full-width
            newQuery = newQuery.replace("&", "").replace("\uff06", "").replace("-", " ").replace("_", " ");
        }
        if (pref.getBoolean(context.getString(R.string.remove_end_pref), true)) {
            // Drops a trailing part enclosed in dashes or wave dashes, so "Title -Remix-" becomes
            // "Title".
            newQuery = newQuery.replaceAll("(\\s?)-.*-$", "").replaceAll("(\\s?)\u301c.*\u301c$", ""); // half-width, full-width
        }
        if (!isArtist && pref.getBoolean(context.getString(R.string.remove_tracknumber_pref), false)) {
            // Titles only: removes a leading track number. "1-05 Song" matches the first
            // alternative, "3_Song" the second and "01. Song" the third; the space left behind is
            // removed by the final trim.
            newQuery = newQuery.replaceAll("^(\\d-\\d\\d[._\\-]?|\\d[._\\-]|\\d\\d[._\\-]?)", ""); // track number prefix
        }
        if (!isArtist && pref.getBoolean(context.getString(R.string.remove_extension_pref), false)) {
            // Removes only the last dot and what follows it, so "song.mp3" becomes "song" and
            // "a.b.flac" becomes "a.b".
            newQuery = newQuery.replaceAll("\\.[^.]+$", "");
        }
        return newQuery.trim();
    }

    /**
     * Runs the first-start setup: notification channels, the effective player preference, the
     * stored version code, language-based defaults for the three lyrics-database preferences, and
     * a transparency value. The database preferences and transparency are written only when still
     * unset, so choices the user has already made survive repeated calls. All writes go through
     * one editor applied at the end.
     */
    static void startFirst(Context context, SharedPreferences prefs) {
        // Default locale of the Android
        Locale locale = context.getResources().getConfiguration().locale;
        String defaultLanguage = locale.getLanguage();
        String defaultCountry = locale.getCountry();

        // New preference editor
        SharedPreferences.Editor editor = prefs.edit();

        // Set notification channels
        setNotificationChannel(context, context.getString(R.string.notification_id_lyrics), context.getString(R.string.notification_lyrics), NotificationManager.IMPORTANCE_LOW);
        setNotificationChannel(context, context.getString(R.string.notification_id_app_update), context.getString(R.string.notification_app_update), NotificationManager.IMPORTANCE_LOW);

        // Below Lollipop, an unset or all-players choice is replaced in both player preferences by
        // the fixed app_googleplaymusic_val setting. Otherwise your_true_app_pref copies
        // your_app_pref, defaulting to all players.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && context.getString(R.string.app_allplayers_val).equals(prefs.getString(context.getString(R.string.your_app_pref), context.getString(R.string.app_allplayers_val)))) {
            editor.putString(context.getString(R.string.your_app_pref), context.getString(R.string.app_googleplaymusic_val));
            editor.putString(context.getString(R.string.your_true_app_pref), context.getString(R.string.app_googleplaymusic_val));
        } else {
            editor.putString(context.getString(R.string.your_true_app_pref), prefs.getString(context.getString(R.string.your_app_pref), context.getString(R.string.app_allplayers_val)));
        }

        // Written on every call, so the stored code always equals this literal, the same one used
        // in the error report.
        editor.putInt(context.getString(R.string.version_code_pref), 133);

        // Chooses the first database from the device language, and for English also the country:
        // "en" with "IN" picks the Indian value. Java's Locale reports Indonesian with the legacy
        // code "in", which is why that code is matched. Unlisted languages get the English value.
        if (prefs.getString(context.getString(R.string.lyrics_database_1_pref), null) == null) {
            if ("en".equals(defaultLanguage)) {
                if ("IN".equals(defaultCountry)) {
                    editor.putString(context.getString(R.string.lyrics_database_1_pref), context.getString(R.string.indian_1_val));
                } else {
                    editor.putString(context.getString(R.string.lyrics_database_1_pref), context.getString(R.string.english_1_val));
                }
            } else if ("ja".equals(defaultLanguage)) {
                editor.putString(context.getString(R.string.lyrics_database_1_pref), context.getString(R.string.japanese_1_val));
            } else if ("zh".equals(defaultLanguage)) {
                editor.putString(context.getString(R.string.lyrics_database_1_pref), context.getString(R.string.chinese_1_val));
            } else if ("ko".equals(defaultLanguage)) {
                editor.putString(context.getString(R.string.lyrics_database_1_pref), context.getString(R.string.korean_1_val));
            } else if ("in".equals(defaultLanguage)) {
                editor.putString(context.getString(R.string.lyrics_database_1_pref), context.getString(R.string.indonesian_1_val));
            } else if ("es".equals(defaultLanguage)) {
                editor.putString(context.getString(R.string.lyrics_database_1_pref), context.getString(R.string.spanish_1_val));
            } else if ("pt".equals(defaultLanguage)) {
                editor.putString(context.getString(R.string.lyrics_database_1_pref), context.getString(R.string.portuguese_1_val));
            } else if ("nl".equals(defaultLanguage)) {
                editor.putString(context.getString(R.string.lyrics_database_1_pref), context.getString(R.string.dutch_1_val));
            } else if ("ru".equals(defaultLanguage)) {
                editor.putString(context.getString(R.string.lyrics_database_1_pref), context.getString(R.string.russian_1_val));
            } else if ("it".equals(defaultLanguage)) {
                editor.putString(context.getString(R.string.lyrics_database_1_pref), context.getString(R.string.italian_1_val));
            } else {
                editor.putString(context.getString(R.string.lyrics_database_1_pref), context.getString(R.string.english_1_val));
            }
        }

        // For the second database only English, Japanese and unlisted languages get a real value;
        // every other listed language gets nothing_val.
        if (prefs.getString(context.getString(R.string.lyrics_database_2_pref), null) == null) {
            if ("en".equals(defaultLanguage)) {
                if ("IN".equals(defaultCountry)) {
                    editor.putString(context.getString(R.string.lyrics_database_2_pref), context.getString(R.string.indian_2_val));
                } else {
                    editor.putString(context.getString(R.string.lyrics_database_2_pref), context.getString(R.string.english_2_val));
                }
            } else if ("ja".equals(defaultLanguage)) {
                editor.putString(context.getString(R.string.lyrics_database_2_pref), context.getString(R.string.japanese_2_val));
            } else if ("zh".equals(defaultLanguage)) {
                editor.putString(context.getString(R.string.lyrics_database_2_pref), context.getString(R.string.nothing_val));
            } else if ("ko".equals(defaultLanguage)) {
                editor.putString(context.getString(R.string.lyrics_database_2_pref), context.getString(R.string.nothing_val));
            } else if ("in".equals(defaultLanguage)) {
                editor.putString(context.getString(R.string.lyrics_database_2_pref), context.getString(R.string.nothing_val));
            } else if ("es".equals(defaultLanguage)) {
                editor.putString(context.getString(R.string.lyrics_database_2_pref), context.getString(R.string.nothing_val));
            } else if ("pt".equals(defaultLanguage)) {
                editor.putString(context.getString(R.string.lyrics_database_2_pref), context.getString(R.string.nothing_val));
            } else if ("nl".equals(defaultLanguage)) {
                editor.putString(context.getString(R.string.lyrics_database_2_pref), context.getString(R.string.nothing_val));
            } else if ("ru".equals(defaultLanguage)) {
                editor.putString(context.getString(R.string.lyrics_database_2_pref), context.getString(R.string.nothing_val));
            } else if ("it".equals(defaultLanguage)) {
                editor.putString(context.getString(R.string.lyrics_database_2_pref), context.getString(R.string.nothing_val));
            } else {
                editor.putString(context.getString(R.string.lyrics_database_2_pref), context.getString(R.string.english_2_val));
            }
        }

        // The third database is left empty for Japanese and below Lollipop; otherwise it gets the
        // comprehensive value.
        if (prefs.getString(context.getString(R.string.lyrics_database_3_pref), null) == null) {
            if ("ja".equals(defaultLanguage)) {
                editor.putString(context.getString(R.string.lyrics_database_3_pref), context.getString(R.string.nothing_val));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                editor.putString(context.getString(R.string.lyrics_database_3_pref), context.getString(R.string.comprehensive_1_val));
            } else {
                editor.putString(context.getString(R.string.lyrics_database_3_pref), context.getString(R.string.nothing_val));
            }
        }

        // "-1" stands for unset. A translucent window gets "172", otherwise "255"; the value is
        // stored as a string, not an int.
        if ("-1".equals(prefs.getString(context.getString(R.string.transparency_pref), "-1"))) {
            if (prefs.getBoolean(context.getString(R.string.translucent_pref), false)) {
                editor.putString(context.getString(R.string.transparency_pref), "172"); // In case that the transparent window background
            } else {
                editor.putString(context.getString(R.string.transparency_pref), "255");
            }
        }
        // apply() writes asynchronously, and every check above read the old values through prefs,
        // not this editor's pending ones.
        editor.apply();
    }
}
