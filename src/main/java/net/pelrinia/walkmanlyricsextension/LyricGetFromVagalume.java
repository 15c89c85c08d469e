/*
 * Fetches lyrics on a background thread from a JSON search API and shows them in the lyrics view
 * of the MusicInfo it was given. The URL is either built from an artist and title or passed in
 * directly. doInBackground reads the whole response and takes the "text" of the first "mus" entry
 * when "type" is exact or aprox. onPostExecute then decides on the UI thread whether that text may
 * replace what is shown, appends a language tag to the info view and may save it as a tag. A
 * non-null mUrl marks a direct-URL fetch, which skips the changed-track check and overrides
 * existing text.
 */
package net.pelrinia.walkmanlyricsextension;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class LyricGetFromVagalume extends AsyncTask<String, Void, String> {

    private String mArtist;
    private String mTitle;
    private MusicInfo mMusicInfo;
    /**
     * Non-null only when built by the URL constructor; doInBackground then ignores artist and
     * title.
     */
    private String mUrl;
    /**
     * Track title at construction; onPostExecute compares it with the current title to drop
     * results for a track that has since changed, and it stays empty in URL mode.
     */
    private String finalTitle;
    private boolean mDebug;

    public LyricGetFromVagalume(MusicInfo musicInfo, String url) {
        mMusicInfo = musicInfo;
        mUrl = url;
        mArtist = "";
        mTitle = "";
        finalTitle = "";
        mDebug = false;
    }

    public LyricGetFromVagalume(MusicInfo musicInfo, String artist, String title) {
        mMusicInfo = musicInfo;
        mUrl = null;

        // Nulls become empty strings so URLEncoder.encode in doInBackground never receives null.
        if(artist == null) {
            mArtist = "";
        } else {
            mArtist = artist;
        }
        if(title == null) {
            mTitle = "";
        } else {
            mTitle = title;
        }
        finalTitle = musicInfo.getTitle();

        // Only when both arguments equal the marker string are a fixed artist and title swapped in
        // and mDebug set.
        if("DEBUG_MODE".equals(artist) && "DEBUG_MODE".equals(title)) {
            mArtist = "Kell Smith";
            mTitle = "Era Uma Vez";
            mDebug = true;
        } else {
            mDebug = false;
        }
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            String lyrics = null;
            // Each term is form-encoded as UTF-8, so an artist "A B" becomes art=A+B; this URL is
            // replaced when mUrl is set.
            String url = "https://api.vagalume.com.br/search.php?art=" + URLEncoder.encode(mArtist, "utf-8")
                    + "&mus=" + URLEncoder.encode(mTitle, "utf-8");
            if(mUrl != null) {
                url = mUrl;
            }

            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.connect();
            InputStream in = urlConnection.getInputStream();
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            urlConnection.disconnect();
            JSONObject myjson = new JSONObject(sb.toString());
            // A missing "type" key, an empty "mus" array or a missing "text" throws JSONException,
            // which the catch below turns into null.
            if("exact".equals(myjson.getString("type")) || "aprox".equals(myjson.getString("type"))) {
                lyrics = myjson.getJSONArray("mus").getJSONObject(0).getString("text");
            }

            LyricsCandidate lyricsCandidate = new LyricsCandidate();
            if(lyrics != null) {
                lyricsCandidate.add(mMusicInfo.getContext().getString(R.string.portuguese_1_val),
                        url,
                        mArtist + "\n" + mTitle);
            }
            TextView lyricsText = mMusicInfo.getLyricsText();
            // Returning null here keeps onPostExecute from reading a lyrics view that does not
            // exist.
            if(lyricsText == null) {
                return null;
            }
            return lyrics;
        } catch (UnknownHostException e) {
            return null;
        } catch(Exception e) {
            Utils.logException(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // A search result that arrives after the track changed is dropped: with finalTitle "X" and
        // current title "Y" it returns here, while an empty finalTitle skips the check.
        if(mUrl == null &&
                !TextUtils.isEmpty(finalTitle) &&
                !finalTitle.equals(mMusicInfo.getTitle())) {
            return;
        }
        // Results under 20 characters are ignored, and text of 20 or more characters already shown
        // is replaced only by a fetch by direct URL, so otherwise the first adequate result wins.
        if(result != null && result.length() >= 20) {
            if(mMusicInfo.getLyricsText().getText().toString().length() < 20 || mUrl != null) {
                mMusicInfo.getLyricsText().setText(result);

                String infoStr = mMusicInfo.getInfoString();
                infoStr += "\n[Portugu\u00eas]";
                mMusicInfo.getInfoText().setText(infoStr);

                // Auto-save needs a non-empty current title and either a URL fetch or a title
                // still equal to the one captured at construction.
                if(!TextUtils.isEmpty(mMusicInfo.getTitle()) &&
                        (mUrl != null || mMusicInfo.getTitle().equals(finalTitle)) &&
                        mMusicInfo.isAutoSave()) {
                    Utils.saveLyricsTag(mMusicInfo, result);
                }
            }
        }
    }

}
