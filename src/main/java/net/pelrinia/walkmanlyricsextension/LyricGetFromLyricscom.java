/*
 * Fetches lyrics in the background by scraping a lyrics web site, then shows them in the views
 * held by MusicInfo. A task built with a relative song URL goes straight to that page. A task
 * built with artist and title first searches for the artist, opens the best-matching artist page
 * and picks a song link, and only then loads the lyrics page. doInBackground does all the network
 * work and returns plain text with line breaks, or null; onPostExecute then decides whether to
 * display the text and auto-save it.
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

public class LyricGetFromLyricscom extends AsyncTask<String, Void, String> {
    private MusicInfo mMusicInfo;
    private String mArtist;
    private String mTitle;
    private String mUrl;
    /**
     * Title that MusicInfo reported when a search task was built. onPostExecute compares it with
     * the current title to drop results that arrive after the track changed; it stays empty for
     * URL tasks.
     */
    private String finalTitle;
    private boolean mDebug;
 
    /**
     * Used when a lyrics page was already chosen: url is a path relative to the site root, and
     * with mUrl set both the search steps and the stale-title check are skipped.
     */
    public LyricGetFromLyricscom(MusicInfo musicinfo, String url) {
        mMusicInfo = musicinfo;
        mUrl = url;
        mArtist = "";
        mTitle = "";
        finalTitle = "";
        mDebug = false;
    }


    /**
     * A null artist or title becomes an empty string, so the later lowercase and contains calls
     * never see null. Passing DEBUG_MODE as both arguments swaps in a fixed test song.
     */
    public LyricGetFromLyricscom(MusicInfo musicinfo, String artist, String title) {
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
            mArtist = "The Beatles";
            mTitle = "Help!";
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
            // The search is by artist, so without one there is nothing to look up.
            if (TextUtils.isEmpty(mArtist)) return null;
            try {
                Document doc = Jsoup.connect("https://www.lyrics.com/serp.php?st=" + URLEncoder.encode(mArtist, "utf-8") + "&qtype=2")
                        .userAgent("Mozilla")
                        .get();

                // If the results page has no table body, first() is null; the exception is logged,
                // url stays empty and the task ends with null.
                Elements artistLinks = doc.getElementsByTag("tbody").first().getElementsByTag("a");
                //opt1
                String artistUrl = artistLinks.first().attr("href");
                //opt2
                for (Element a : artistLinks) {
                    if (mArtist.toLowerCase().contains(a.attr("title").toLowerCase())) {
                        artistUrl = a.attr("href");
                        break;
                    }
                }
                //opt3
                for (Element a : artistLinks) {
                    if (a.attr("title").toLowerCase().contains(mArtist.toLowerCase())) {
                        artistUrl = a.attr("href");
                        break;
                    }
                }
                //opt4
                for (Element a : artistLinks) {
                    if (a.attr("title").toLowerCase().equals(mArtist.toLowerCase())) {
                        artistUrl = a.attr("href");
                        break;
                    }
                }

                int step = 0;

                // Only hrefs that look like artist pages are followed; anything else ends the task
                // with null.
                if (artistUrl != null && artistUrl.contains("artist")) {
                    artistUrl = "https://www.lyrics.com/" + artistUrl;
                    Utils.logDebug("lyrics.com:artist:"+artistUrl);

                    doc = Jsoup.connect(artistUrl)
                            .userAgent("Mozilla")
                            .get();

                    Elements songLinks = doc.getElementsByClass("tdata-ext").first().getElementsByTag("a");

                    //opt1
                    for (Element a : songLinks) {
                        if (a.attr("href").contains("lyric") && mTitle.toLowerCase().contains(a.text().toLowerCase())) {
                            url = a.attr("href");
                            step = 1;
                            break;
                        }
                    }

                    LyricsCandidate lc = new LyricsCandidate();
                    //opt2
                    for (Element a : songLinks) {
                        if (a.attr("href").contains("lyric") && a.text().toLowerCase().contains(mTitle.toLowerCase())) {
                            url = a.attr("href");
                            step = 2;
                            String language = mMusicInfo.getContext().getString(R.string.english_2_val);
                            String option = url;
                            String optionTitle = a.text();
                            lc.add(language,option,optionTitle);
                            if (lc.getListSize() > 5) break;
                        }
                    }

                    for (Element a : songLinks) {
                        if (a.attr("href").contains("lyric") && a.text().toLowerCase().equals(mTitle.toLowerCase())) {
                            url = a.attr("href");
                            step = 3;
                            break;
                        }
                    }

                    // The pause before loading the lyrics page is longer for weaker matches; with
                    // no song match at all the task returns null.
                    if (step == 1) {
                        Thread.sleep(1000L);
                    } else if (step == 2) {
                        Thread.sleep(600L);
                    } else if (step == 3) {
                        Thread.sleep(200L);
                    } else {
                        return null;
                    }

                    url = "https://www.lyrics.com/" + url;
                } else {
                    return null;
                }
            } catch (UnknownHostException e) {
                return null;
            } catch (Exception e) {
                Utils.logException(e);
            }
        } else {
            url = "https://www.lyrics.com/" + mUrl;
        }
        //final step
        if (mMusicInfo.getLyricsText() == null) return null;
        try {
            if (TextUtils.isEmpty(url)) return null;

            Utils.logDebug("lyrics.com:lyric:"+url);
            Thread.sleep(1000L);
            Document doc = Jsoup.connect(url)
                    .userAgent("Mozilla")
                    .get();

            Element lyrics = doc.getElementById("lyric-body-text");

            // text() collapses real whitespace, so literal backslash-n markers are added after
            // line breaks and before paragraphs; they survive extraction and are turned into
            // newlines below.
            lyrics.select("br").append("\\n");
            lyrics.select("p").prepend("\\n\\n");
            lyric = lyrics.text();
            // Each two-character marker becomes a newline, then the single spaces that text() left
            // around the markers are removed, so one \n two ends as one and two on separate lines.
            lyric = lyric.replaceAll("\\\\n", "\n").replaceAll(" \\n \\n ", "\n\n").replaceAll(" \\n ", "\n").trim();

        } catch (UnknownHostException e) {
            return null;
        } catch (Exception e) {
            Utils.logException(e);
        }
        return lyric;
    }

    @Override
    protected void onPostExecute(String lyric) {
        // A search result is dropped if the player moved to another title while the task ran.
        if (mUrl == null) {
            if (!TextUtils.isEmpty(finalTitle) && !finalTitle.equals(mMusicInfo.getTitle())) return;
        }
        if (lyric != null && lyric.length() >= 20) {
            // A result of at least 20 characters replaces the shown text only when that text is
            // shorter than 20 characters, so an earlier source's lyric is kept; a URL task
            // replaces it regardless.
            if (mMusicInfo.getLyricsText().getText().toString().length() < 20 || mUrl != null) {
                mMusicInfo.getLyricsText().setText(lyric);
                String info = mMusicInfo.getInfoString();
                info += "\n[English 2]";
                mMusicInfo.getInfoText().setText(info);
                if (!TextUtils.isEmpty(mMusicInfo.getTitle())) {
                    // Auto-save happens only for the track the lyric was fetched for: a URL task,
                    // or a search task whose launch title still matches.
                    if (mUrl != null || mMusicInfo.getTitle().equals(finalTitle)) {
                        if (mMusicInfo.isAutoSave()) Utils.saveLyricsTag(mMusicInfo, lyric);
                    }
                }
            }
        }
    }
}
