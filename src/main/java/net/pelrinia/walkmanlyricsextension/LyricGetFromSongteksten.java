/*
 * Fetches lyrics for the current track from songteksten.nl on a background thread and shows them
 * in the MusicInfo views. Without a page URL, doInBackground searches by title only, takes the
 * first result row that matches the artist, and records up to five candidates. It then downloads
 * the page and turns its content block into plain text with line breaks. onPostExecute applies the
 * same title, length and auto-save checks as the other sources and tags the info line as
 * Nederlands.
 */
package net.pelrinia.walkmanlyricsextension;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LyricGetFromSongteksten extends AsyncTask<String, Void, String> {
    private MusicInfo mMusicInfo;
    private String mUrl;
    private String mArtist;
    private String mTitle;
    private String finalTitle;
    private boolean mDebug;

    public LyricGetFromSongteksten(MusicInfo musicInfo, String url) {
        mMusicInfo = musicInfo;
        mUrl = url;
        mArtist = "";
        mTitle = "";
        finalTitle = "";
        mDebug = false;
    }

    /**
     * A null artist or title becomes empty. When both arguments are DEBUG_MODE, a fixed sample
     * track is used instead.
     */
    public LyricGetFromSongteksten(MusicInfo musicInfo, String artist, String title) {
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
        finalTitle = musicInfo.getTitle();
        if ("DEBUG_MODE".equals(artist) && "DEBUG_MODE".equals(title)) {
            mArtist = "Ed Sheeran";
            mTitle = "Perfect";
            mDebug = true;
        } else {
            mDebug = false;
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // A URL found here goes to this local copy, not the field, so it still counts as a search
        // result in onPostExecute.
        String lyricsUrl = mUrl;
        if (lyricsUrl == null) {
            try {
                String encodedTitle = URLEncoder.encode(mTitle, "utf-8");
                // The artist is not part of the query; it only filters the rows below. Each
                // request sends a Mozilla user agent.
                Element result = Jsoup.connect("http://www.songteksten.nl/search?query=" + encodedTitle + "&type=title").userAgent("Mozilla").get();
                // first() returns null when the page has no tbody. The resulting exception is
                // logged by the general catch, and lyricsUrl stays null.
                Elements rows = result.getElementsByTag("tbody").first().getElementsByTag("tr");
                for (Element song : rows) {
                    // A row matches when either text contains the other, ignoring case. An empty
                    // artist therefore matches the first row.
                    if (song.text().toLowerCase().contains(mArtist.toLowerCase()) || mArtist.toLowerCase().contains(song.text().toLowerCase())) {
                        Elements records = song.getElementsByTag("a");
                        // The last link of a row is taken as the song page.
                        lyricsUrl = "http://www.songteksten.nl" + records.last().attr("href");
                        break;
                    }
                }
                LyricsCandidate lyricsCandidate = new LyricsCandidate();
                for (int i = 0; i < rows.size(); i++) {
                    if (i < 5) {
                        Elements records = rows.get(i).getElementsByTag("a");
                        String songArtist = records.first().text();
                        String songTitle = records.last().text();
                        String songUrl = "http://www.songteksten.nl" + records.last().attr("href");
                        // Drops the last five characters of the song URL and appends
                        // artist/title.htm. For .../x/12345 with artist A and title B, this gives
                        // .../x/A/B.htm. The candidate label joins all link texts in the row.
                        String candidateUrl = songUrl.substring(0, songUrl.length() - 5) + songArtist + "/" + songTitle + ".htm";
                        lyricsCandidate.add(mMusicInfo.getContext().getString(R.string.dutch_1_val), candidateUrl, records.text());
                    }
                }
            } catch (UnknownHostException e) {
                return null;
            } catch (Exception e) {
                Utils.logException(e);
            }
        }

        if (mMusicInfo.getLyricsText() == null)
            return null;

        try {
            if (!TextUtils.isEmpty(lyricsUrl)) {
                Utils.logDebug("nllyricUrl" + lyricsUrl); // for Debug
                Thread.sleep(1000);
                Document doc = Jsoup.connect(lyricsUrl).userAgent("Mozilla").get();
                Element elm = doc.getElementById("content");
                // Removes lists, headings and links, then marks br and p with a literal
                // backslash-n, because text() collapses real whitespace.
                elm.select("ul").remove();
                elm.select("h1").remove();
                elm.select("h5").remove();
                elm.select("a").remove();
                elm.select("br").append("\\n");
                elm.select("p").prepend("\\n\\n");
                // Turns the markers back into newlines, removes the single spaces text() leaves
                // around them, and deletes the licence phrase.
                return elm.text().replaceAll("\\\\n", "\n").replaceAll(" \\n \\n ", "\n\n").replaceAll(" \\n ", "\n").replace("Lyrics licensed by", "").trim();
            }
        } catch (Exception e) {
            // A missing content element throws above, so the task returns null.
            Utils.logException(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String lyrics) {
        // A result is kept only for an explicit URL or an unchanged title, and only if it has at
        // least 20 characters. It replaces existing text only when that text is short or the URL
        // was explicit.
        if (mUrl != null || TextUtils.isEmpty(finalTitle) || finalTitle.equals(mMusicInfo.getTitle())) {
            if (lyrics != null && lyrics.length() >= 20) {
                if (mMusicInfo.getLyricsText().getText().toString().length() < 20 || mUrl != null) {
                    mMusicInfo.getLyricsText().setText(lyrics);
                    String infoString = mMusicInfo.getInfoString() + "\n[Nederlands]";
                    mMusicInfo.getInfoText().setText(infoString);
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
