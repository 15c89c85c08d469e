/*
 * Looks up lyrics from a second site in the background, using the same two modes and result
 * handling as the other source tasks. In search mode it queries songs by title, takes the first
 * result row whose text mentions the artist, and records the rows that carry a song link as
 * candidates. In URL mode it uses the given relative path. Either way it then loads the song page,
 * turns its content block into plain text with line breaks, and onPostExecute shows the text and
 * may save it.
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

public class LyricGetFromLyricsfreak extends AsyncTask<String, Void, String> {
    private MusicInfo mMusicInfo;
    private String mArtist;
    private String mTitle;
    private String mUrl;
    private String finalTitle;
    private boolean mDebug;

    public LyricGetFromLyricsfreak(MusicInfo musicinfo, String url) {
        mMusicInfo = musicinfo;
        mUrl = url;
        mArtist = "";
        mTitle = "";
        finalTitle = "";
        mDebug = false;
    }

    public LyricGetFromLyricsfreak(MusicInfo musicinfo, String artist, String title) {
        mMusicInfo = musicinfo;
        mUrl = null;
        if (artist == null)
            mArtist = "";
        else
            mArtist = artist;
        if (title == null)
            mTitle = "";
        else
            mTitle = title;
        finalTitle = musicinfo.getTitle();
        if ("DEBUG_MODE".equals(artist) && "DEBUG_MODE".equals(title)) {
            mArtist = "Side A";
            mTitle = "Forevermore";
            mDebug = true;
        }
        else
            mDebug = false;
    }

    @Override
    protected String doInBackground(String... params) {
        String url = "";
        String lyric = null;
        if (mUrl == null) {
            try {
                // The search is by title only; the artist is used afterwards to choose among the
                // rows.
                Document doc = Jsoup.connect("http://www.lyricsfreak.com/search.php?a=search&type=song&q=" + URLEncoder.encode(mTitle, "utf-8"))
                        .userAgent("Mozilla")
                        .get();

                Elements trs = doc.getElementsByClass("lf-list__row");
                // With no result rows there is nothing to choose, so the task ends with null.
                if (trs == null || trs.first() == null) return null;

                // The artist is matched case-insensitively against the whole row text, so an empty
                // artist matches the first row. The row's second link is taken as the song path; a
                // row with fewer links throws, which is logged and leaves url empty.
                for (Element tr : trs) {
                    if (tr.text().toLowerCase().contains(mArtist.toLowerCase())) {
                        url = tr.getElementsByTag("a").get(1).attr("href");
                        break;
                    }
                }

                LyricsCandidate lc = new LyricsCandidate();
                for (Element tr : trs) {
                    // Rows whose markup holds a song-classed element are offered as alternatives,
                    // each stored with this source's language label and the same second link.
                    if (tr.html().contains("class=\"song\"")) {
                        String language = mMusicInfo.getContext().getString(R.string.english_3_val);
                        String option = tr.getElementsByTag("a").get(1).attr("href");
                        String optionTitle = tr.text();
                        lc.add(language,option,optionTitle);
                    }
                }

            } catch (UnknownHostException e) {
                return null;
            } catch (Exception e) {
                Utils.logException(e);
            }
        } else {
            // In URL mode the path is used as given and prefixed with the site root below.
            url = mUrl;
        }

        //final step
        if (mMusicInfo.getLyricsText() == null) return null;
        try {
            if (TextUtils.isEmpty(url)) return null;

            String freakUrl = "http://www.lyricsfreak.com" + url;
            Utils.logDebug("freakUrl:" + freakUrl);
            Thread.sleep(1000L);
            Document doc = Jsoup.connect(freakUrl)
                    .userAgent("Mozilla")
                    .get();

            Element lyricsDiv = doc.getElementById("content");

            // The same marker technique as the other sources: literal backslash-n markers survive
            // text() and are then converted to newlines, with their padding spaces removed.
            lyricsDiv.select("br").append("\\n");
            lyricsDiv.select("p").prepend("\\n\\n");
            String text = lyricsDiv.text();
            lyric = text.replaceAll("\\\\n", "\n").replaceAll(" \\n \\n ", "\n\n").replaceAll(" \\n ", "\n").trim();

        } catch (UnknownHostException e) {

        } catch (Exception e) {
            Utils.logException(e);
        }
        return lyric;
    }

    @Override
    protected void onPostExecute(String lyric) {
        // Stale search results are dropped and text under 20 characters is ignored. An existing
        // lyric is replaced only by a URL task or when it is shorter than 20 characters, and the
        // info line gets this source's label.
        if (mUrl == null) {
            if (!TextUtils.isEmpty(finalTitle) && !finalTitle.equals(mMusicInfo.getTitle())) return;
        }
        if (lyric != null && lyric.length() >= 20) {
            if (mMusicInfo.getLyricsText().getText().toString().length() < 20 || mUrl != null) {
                mMusicInfo.getLyricsText().setText(lyric);
                String info = mMusicInfo.getInfoString();
                info += "\n[English 3]";
                mMusicInfo.getInfoText().setText(info);
                if (!TextUtils.isEmpty(mMusicInfo.getTitle())) {
                    if (mUrl != null || mMusicInfo.getTitle().equals(finalTitle)) {
                        if (mMusicInfo.isAutoSave()) Utils.saveLyricsTag(mMusicInfo, lyric);
                    }
                }
            }
        }
    }
}
