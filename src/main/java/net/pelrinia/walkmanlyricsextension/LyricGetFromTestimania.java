/*
 * Fetches lyrics for the current track from testimania.com on a background thread and shows them
 * in the MusicInfo views. Without a page URL, doInBackground posts artist and title as one keyword
 * to the site search, picks a result link by match quality, and keeps the first three as
 * candidates. It then loads the page and converts its lyrics block to text with line breaks.
 * Result hrefs are site-relative, and the host is prefixed just before the page request, so a URL
 * given to the constructor must be relative too.
 */
package net.pelrinia.walkmanlyricsextension;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.net.UnknownHostException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LyricGetFromTestimania extends AsyncTask<String, Void, String> {
    private MusicInfo mMusicInfo;
    private String mUrl;
    private String mArtist;
    private String mTitle;
    private String finalTitle;
    private boolean mDebug;

    /**
     * The url is a site-relative path; doInBackground prefixes the host.
     */
    public LyricGetFromTestimania(MusicInfo musicInfo, String url) {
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
    public LyricGetFromTestimania(MusicInfo musicInfo, String artist, String title) {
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
            mArtist = "Negramaro";
            mTitle = "Mi Basta";
            mDebug = true;
        } else {
            mDebug = false;
        }
    }

    @Override
    protected String doInBackground(String... params) {
        final int numNoResult = 0, numNotFirstResult = 1, numFound = 2;
        // A URL found by search goes to this local copy, not the field, so it still counts as a
        // search result in onPostExecute.
        String lyricsUrl = mUrl;
        if (lyricsUrl == null) {
            String searchWords;
            if (!TextUtils.isEmpty(mArtist)) {
                searchWords = mArtist + " " + mTitle;
            } else {
                searchWords = mTitle;
            }
            try {
                // These chained lookups throw when the content block or search list is absent. The
                // general catch logs this, and no page is fetched.
                Elements listElms = Jsoup.connect("http://www.testimania.com/searchesp.php").userAgent("Mozilla").data("keyword", searchWords).post()
                        .getElementById("content").getElementsByClass("search-list").first().getElementsByTag("a");
                // Having no result links ends the task with null before any lyrics page is
                // requested.
                if (listElms.first() == null) {
                    return null;
                }
                // attr on the list gives the first link's href, which is the fallback when neither
                // pass below matches.
                lyricsUrl = listElms.attr("href");

                // 婉曲的マッチ
                int matchResult = numNoResult;
                // The artist-and-title pass below overrides this one. An empty title matches the
                // first link.
                for (Element elm : listElms) {
                    if (elm.text().toLowerCase().contains(mTitle.toLowerCase())) {
                        lyricsUrl = elm.attr("href");
                        matchResult = numNotFirstResult;
                        break;
                    }
                }

                // 完全にマッチ
                for (Element elm : listElms) {
                    if (elm.text().toLowerCase().contains(mTitle.toLowerCase()) && (elm.text().toLowerCase().contains(mArtist.toLowerCase()))) {
                        lyricsUrl = elm.attr("href");
                        matchResult = numFound;
                        break;
                    }
                }

                // Candidate URLs stay relative, as the search returned them.
                LyricsCandidate lyricsCandidate = new LyricsCandidate();
                for (int i = 0; i < listElms.size(); i++) {
                    if (i < 3)
                        lyricsCandidate.add(mMusicInfo.getContext().getString(R.string.italian_1_val), listElms.get(i).attr("href"), listElms.get(i).text());
                }

                // A better match gets a shorter pause: 1000 ms for the first link, 500 ms for a
                // title-only match, none for a full match.
                if (matchResult == numNoResult) {
                    Thread.sleep(1000);
                } else if (matchResult == numNotFirstResult) {
                    Thread.sleep(500);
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
                lyricsUrl = "http://www.testimania.com" + lyricsUrl;
                Utils.logDebug("testiUrl" + lyricsUrl); // for Debug
                Thread.sleep(1000);
                Element result = Jsoup.connect(lyricsUrl).userAgent("Mozilla").get().getElementById("lyrics");
                // br and p get literal backslash-n markers because text() collapses whitespace.
                // The replacements turn the markers into newlines and drop the spaces around them.
                result.select("br").append("\\n");
                result.select("p").prepend("\\n\\n");
                return result.text().replaceAll("\\\\n", "\n").replaceAll(" \\n \\n ", "\n\n").replaceAll(" \\n ", "\n").trim();
            }
        } catch (UnknownHostException e) {
        } catch (Exception e) {
            Utils.logException(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String lyrics) {
        // Uses the same acceptance checks as the other sources and tags the info line as Italiano.
        if (mUrl != null || TextUtils.isEmpty(finalTitle) || finalTitle.equals(mMusicInfo.getTitle())) {
            if (lyrics != null && lyrics.length() >= 20) {
                if (mMusicInfo.getLyricsText().getText().toString().length() < 20 || mUrl != null) {
                    mMusicInfo.getLyricsText().setText(lyrics);
                    String infoString = mMusicInfo.getInfoString() + "\n[Italiano]";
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
