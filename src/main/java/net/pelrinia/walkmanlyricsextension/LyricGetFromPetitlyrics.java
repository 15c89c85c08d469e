/*
 * Fetches lyrics for the current track from petitlyrics.com on a background thread and shows them
 * in the MusicInfo views. When no page URL is given, doInBackground searches by artist and title,
 * picks a lyrics id from the result list and gathers up to nine candidate entries. It then loads
 * the lyrics page, reads a CSRF token out of the site's pl-lib.js script, and posts the id to
 * get_lyrics.ajax, whose JSON reply carries each line in Base64. onPostExecute runs on the UI
 * thread and writes the text, a source tag and, with auto-save on, a saved copy, but only when a
 * URL was given or the track title still matches the one recorded at construction.
 */
package net.pelrinia.walkmanlyricsextension;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The result is the lyrics text, or null when nothing could be fetched.
 */
public class LyricGetFromPetitlyrics extends AsyncTask<String, Void, String> {
    private MusicInfo mMusicInfo;
    /**
     * Full lyrics page URL chosen up front. When it is non-null, the search is skipped and
     * onPostExecute overwrites any existing lyrics.
     */
    private String mUrl;
    private String mArtist;
    private String mTitle;
    /**
     * Track title recorded by the search constructor. It is empty for the URL constructor.
     */
    private String finalTitle;
    private boolean mDebug;

    public LyricGetFromPetitlyrics(MusicInfo musicInfo, String url) {
        mMusicInfo = musicInfo;
        mUrl = url;
        mArtist = "";
        mTitle = "";
        finalTitle = "";
        mDebug = false;
    }

    /**
     * A null artist or title becomes empty, so the later lower-casing and contains tests never see
     * null.
     */
    public LyricGetFromPetitlyrics(MusicInfo musicInfo, String artist, String title) {
        mMusicInfo = musicInfo;
        mUrl = null;
        if (artist == null) {
            mArtist = "";
        } else {
            mArtist = artist;
        }
        if (title == null) {
            mTitle = "";
        } else {
            mTitle = title;
        }
        // Records the current title so that onPostExecute can drop a result that arrives after the
        // track changed.
        finalTitle = musicInfo.getTitle();
        // When both arguments are the literal DEBUG_MODE, a fixed sample artist and title replace
        // them.
        if ("DEBUG_MODE".equals(artist) && "DEBUG_MODE".equals(title)) {
            mArtist = "米津玄師";
            mTitle = "アイネクライネ";
            mDebug = true;
        } else {
            mDebug = false;
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // Match-quality codes that later choose how long to pause before loading the lyrics page.
        final int numNoResult = 0, numNotFirstResult = 1, numFound = 2;
        // A URL found by search goes to this local copy and never reaches the field, so
        // onPostExecute treats the result as a search result, not a chosen URL.
        String lyricsUrl = mUrl;
        String lyricId = null;
        if (lyricsUrl == null) {
            try {
                String searchUrl;
                // With an empty artist, the query carries only the title.
                if (!TextUtils.isEmpty(mArtist)) {
                    searchUrl = "https://petitlyrics.com/search_lyrics?artist=" + URLEncoder.encode(mArtist, "utf-8") + "&title=" + URLEncoder.encode(mTitle, "utf-8");
                } else {
                    searchUrl = "https://petitlyrics.com/search_lyrics?title=" + URLEncoder.encode(mTitle, "utf-8");
                }
                // getElementById returns null when the page has no lyrics_list, and the next line
                // then throws. The general catch logs this, and lyricsUrl stays null.
                Element lyricsListElements = Jsoup.connect(searchUrl).get().getElementById("lyrics_list");
                List<String> hrefList = lyricsListElements.getElementsByTag("a").eachAttr("href");
                // Only the first two links are checked. With hrefs /artist/5, /lyrics/77,
                // /lyrics/90, the id becomes 77.
                int url_limit = (hrefList.size() < 2) ? hrefList.size() : 2;
                for (int i = 0; i < url_limit; i++) {
                    String href = hrefList.get(i);
                    if (href != null && href.contains("/lyrics/")) {
                        // substring(8) drops the eight characters of /lyrics/, so /lyrics/77
                        // becomes 77.
                        lyricId = href.substring(8);
                        lyricsUrl = null;
                        break;
                    }
                }
                // An id from the first two links yields a page URL. Otherwise lyricsUrl stays null
                // unless a cell pass below sets it.
                if (lyricId == null) {
                    lyricsUrl = null;
                } else {
                    lyricsUrl = "https://petitlyrics.com/lyrics/" + lyricId;
                }
                // Three passes run in rising priority: the first lyrics link, then the first cell
                // containing the title, then the first cell containing both artist and title. Each
                // later match overwrites lyricId and lyricsUrl. Matching is a case-insensitive
                // substring test, so an empty title matches every cell.
                int matchResult = numNoResult;
                for (Element element : lyricsListElements.getElementsByTag("td")) {
                    if (element.text().toLowerCase().contains(mTitle.toLowerCase())
                            && element.getElementsByTag("a").attr("href").startsWith("/lyrics/")) {
                        lyricId = element.getElementsByTag("a").attr("href");
                        lyricId = lyricId.substring(8);
                        lyricsUrl = "https://petitlyrics.com/lyrics/" + lyricId;
                        matchResult = numNotFirstResult;
                        break;
                    }
                }
                for (Element element : lyricsListElements.getElementsByTag("td")) {
                    if (element.text().toLowerCase().contains(mArtist.toLowerCase())
                            && element.text().toLowerCase().contains(mTitle.toLowerCase())
                            && element.getElementsByTag("a").attr("href").startsWith("/lyrics/")) {
                        lyricId = element.getElementsByTag("a").attr("href");
                        lyricId = lyricId.substring(8);
                        lyricsUrl = "https://petitlyrics.com/lyrics/" + lyricId;
                        matchResult = numFound;
                        break;
                    }
                }
                // Collects lyrics links from the first nine result cells as selectable candidates,
                // labelled with the localized source name. Each URL is the site root plus the
                // cell's first href, and the text joins all link texts in the cell with single
                // spaces.
                LyricsCandidate lyricsCandidate = new LyricsCandidate();
                Elements lineElements = lyricsListElements.getElementsByTag("td");
                for (int i = 0; i < lineElements.size(); i++) {
                    Element element = lineElements.get(i);
                    if (i < 9) {
                        // attr on the cell's links returns the first href found, or an empty
                        // string, so cells without links are skipped.
                        String href = element.getElementsByTag("a").attr("href");
                        if (href.contains("/lyrics/")) {
                            String candidateUrl = "https://petitlyrics.com" + href;
                            String candidateText = "";
                            for (Element link : element.getElementsByTag("a")) {
                                candidateText += link.text();
                                candidateText += " ";
                            }
                            candidateText = candidateText.trim();
                            lyricsCandidate.add(mMusicInfo.getContext().getString(R.string.japanese_2_val), candidateUrl, candidateText);
                        }
                    }
                }
                String encodedTitle;
                // The pause grows as the match gets weaker: none for an artist-and-title match,
                // 500 ms for a title-only match, and 1000 ms when only the first link was used.
                if (!TextUtils.isEmpty(lyricsUrl)) {
                    if (matchResult == numNoResult) {
                        Thread.sleep(1000);
                    } else if (matchResult == numNotFirstResult) {
                        Thread.sleep(500);
                    }
                } else if (!TextUtils.isEmpty(mArtist)) {
                    Thread.sleep(2000);
                    encodedTitle = URLEncoder.encode(mTitle, "utf-8");
                    lyricsListElements = Jsoup.connect("https://petitlyrics.com/search_lyrics?title=" + encodedTitle).get().getElementById("lyrics_list");
                    lineElements = lyricsListElements.getElementsByTag("td");
                    for (int i = 0; i < lineElements.size(); i++) {
                        Element element = lineElements.get(i);
                        if (i < 9) {
                            String href = element.getElementsByTag("a").attr("href");
                            if (href.contains("/lyrics/")) {
                                String candidateUrl = "https://petitlyrics.com" + href;
                                String candidateText = "";
                                for (Element link : element.getElementsByTag("a")) {
                                    candidateText += link.text();
                                    candidateText += " ";
                                }
                                candidateText = candidateText.trim();
                                lyricsCandidate.add(mMusicInfo.getContext().getString(R.string.japanese_2_val), candidateUrl, candidateText);
                            }
                        }
                    }
                }
            } catch (UnknownHostException e) {
                return null;
            } catch (Exception e) {
                Utils.logException(e);
            }
        } else {
            lyricId = lyricsUrl.substring(31);
        }

        // Without a lyrics view there is nowhere to show the result, so the lyrics requests are
        // skipped.
        if (mMusicInfo.getLyricsText() == null)
            return null;

        try {
            if (lyricsUrl != null && lyricsUrl.length() > 0) {
                Utils.logDebug("petitlyricUrl" + lyricsUrl); // for Debug
                // Waits a second, then requests the lyrics page just to check that it answers 200.
                // Its body is not read.
                Thread.sleep(1000);
                HttpURLConnection conn = (HttpURLConnection) new URL(lyricsUrl).openConnection();
                conn.setRequestMethod("GET");
                conn.connect();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    conn.disconnect();
                } else {
                    Log.e("Exception", "LyricGetFromPetitlyrics.http1:" + conn.getResponseCode());
                    conn.disconnect();
                    return null;
                }

                // The token the ajax endpoint needs is embedded in this script. The whole file is
                // read into one string, and readLine strips the line breaks.
                HttpURLConnection js_conn = (HttpURLConnection) new URL("https://petitlyrics.com/lib/pl-lib.js").openConnection();
                js_conn.setRequestMethod("GET");
                js_conn.connect();
                if (js_conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e("Exception", "LyricGetFromPetitlyrics.http2:" + js_conn.getResponseCode());
                    return null;
                }
                StringBuilder js_sb = new StringBuilder();
                InputStream js_stream = js_conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(js_stream, "UTF-8"));
                String js_line;
                while ((js_line = reader.readLine()) != null)
                    js_sb.append(js_line);
                try {
                    js_stream.close();
                } catch (Exception e) {
                    Log.e("Exception", "LyricGetFromPetitlyrics.jsInputStream");
                }

                String js = js_sb.toString();
                String petitToken = "";
                // Skips past the 14-character 'X-CSRF-Token' literal, then takes the text between
                // the next pair of single quotes. For 'X-CSRF-Token': 'abc' the token is abc. If
                // the closing quote is missing, substring(0, -1) throws, and the outer catch logs
                // it and returns null.
                int start_position = js.indexOf("'X-CSRF-Token'") + 14;
                js = js.substring(start_position);
                start_position = js.indexOf("'") + 1;
                js = js.substring(start_position);
                int end_position = js.indexOf("'");
                petitToken = js.substring(0, end_position);
                Utils.logDebug("petitToken" + petitToken);

                // The form body carries the id, and the request sends the token, the
                // XMLHttpRequest marker and the lyrics page as Referer.
                String body = "lyrics_id=" + lyricId;
                HttpURLConnection lyrics_conn = (HttpURLConnection) new URL("https://petitlyrics.com/com/get_lyrics.ajax").openConnection();
                lyrics_conn.setRequestMethod("POST");
                lyrics_conn.setRequestProperty("X-CSRF-Token", petitToken);
                lyrics_conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                lyrics_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                lyrics_conn.setRequestProperty("Referer", lyricsUrl);
                lyrics_conn.setDoOutput(true);
                lyrics_conn.setDoInput(true);
                lyrics_conn.connect();

                OutputStream out = lyrics_conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                writer.write(body);
                writer.flush();
                writer.close();

                // Reading the response code completes the request, so it comes after the body is
                // written and the writer closed.
                if (lyrics_conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e("Exception", "LyricGetFromPetitlyrics.http3:" + lyrics_conn.getResponseCode());
                    return null;
                }
                InputStream lyrics_stream = lyrics_conn.getInputStream();
                reader = new BufferedReader(new InputStreamReader(lyrics_stream, "UTF-8"));
                // Only the first response line is parsed, as one JSON array.
                String jsonString = reader.readLine();
                try {
                    lyrics_stream.close();
                } catch (Exception e) {
                    Log.e("Exception", "LyricGetFromPetitlyrics.lyricsInputStream");
                }

                // Each array entry holds one Base64-encoded lyrics line under "lyrics", and the
                // lines are joined with newlines.
                JSONArray jsonArray = new JSONArray(jsonString);
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // new String(byte[]) decodes with the platform default charset, which is UTF-8
                    // on Android.
                    text.append(new String(Base64.decode(jsonObject.getString("lyrics"), Base64.DEFAULT)));
                    text.append("\n");
                }
                lyrics_conn.disconnect();
                // trim removes the newline appended after the last line.
                return text.toString().trim();
            }
        } catch (Exception e) {
            Utils.logException(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String lyrics) {
        // Applies a result only if a URL was chosen, no title was recorded, or the current title
        // still equals the recorded one. A late result for a previous track is dropped.
        if (mUrl != null || TextUtils.isEmpty(finalTitle) || finalTitle.equals(mMusicInfo.getTitle())) {
            // Results under 20 characters count as no lyrics.
            if (lyrics != null && lyrics.length() >= 20) {
                // Existing text of 20 or more characters is kept, unless the URL was chosen
                // explicitly, which always replaces it.
                if (mMusicInfo.getLyricsText().getText().toString().length() < 20 || mUrl != null) {
                    mMusicInfo.getLyricsText().setText(lyrics);
                    String infoString = mMusicInfo.getInfoString() + "\n[日本語2]";
                    mMusicInfo.getInfoText().setText(infoString);
                    // Saving also requires a non-empty current title, auto-save enabled, and, for
                    // a search, a title that still matches the recorded one.
                    if (!TextUtils.isEmpty(mMusicInfo.getTitle())) {
                        if (mUrl != null || mMusicInfo.getTitle().equals(finalTitle)) {
                            if (mMusicInfo.isAutoSave()) {
                                Utils.saveLyricsTag(mMusicInfo, lyrics);
                            }
                        }
                    }
                }
            }
        }
    }
}
