/*
 * Fetches lyrics for MusicInfo from a lyrics site using only Jsoup requests in doInBackground,
 * with no WebView. In search mode it queries by artist and title and chooses a result row whose
 * title or, failing that, artist matches; it also records up to five rows through LyricsCandidate.
 * When no row matches, it waits two seconds and queries by title alone. A chosen link containing
 * "/lyric/" is then fetched and its text block turned into plain text with line breaks.
 * onPostExecute applies the stale-song and 20-character rules before showing and possibly saving
 * the lyrics.
 */
package net.pelrinia.walkmanlyricsextension;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LyricGetFromMegalyrics extends AsyncTask<String, Void, String> {
    private MusicInfo mMusicInfo;
    private String mArtist;
    private String mTitle;
    private String mUrl;
    /**
     * Title current when a search task is made; onPostExecute drops results once the playing title
     * differs from it.
     */
    private String finalTitle;
    private boolean mDebug;

    /**
     * URL mode: artist and title stay empty and the search is skipped.
     */
    public LyricGetFromMegalyrics(MusicInfo musicInfo, String url) {
        super();
        mMusicInfo = musicInfo;
        mUrl = url;
        mArtist = "";
        mTitle = "";
        finalTitle = "";
        mDebug = false;
    }

    public LyricGetFromMegalyrics(MusicInfo musicInfo, String artist, String title) {
        super();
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
        // Checked on the raw arguments; when both equal DEBUG_MODE, a fixed sample artist and
        // title replace them.
        if ("DEBUG_MODE".equals(artist) && "DEBUG_MODE".equals(title)) {
            mArtist = "Pendulum";
            mTitle = "Slam";
            mDebug = true;
        } else {
            mDebug = false;
        }
    }

    @Override
    protected String doInBackground(String... params) {
        String megalyricsUrl = mUrl;
        if (megalyricsUrl == null) {
            try {
                String megalyricsSearchUrl;
                // An empty artist gives a title-only query; title "X Y" gives "search=X+Y".
                if (TextUtils.isEmpty(mArtist)) {
                    megalyricsSearchUrl = "http://megalyrics.ru/search?search=" + URLEncoder.encode(mTitle, "utf-8");
                } else {
                    megalyricsSearchUrl = "http://megalyrics.ru/search?search=" + URLEncoder.encode(mArtist, "utf-8") + "+" + URLEncoder.encode(mTitle, "utf-8");
                }
                Utils.logDebug("megalyricsSearchUrl" + megalyricsSearchUrl);
                // Result rows sit in the first tbody of the element with id search_index; if
                // either is missing, the null throws and the generic catch below handles it.
                Element megalyricsResultElement = Jsoup.connect(megalyricsSearchUrl).userAgent("Mozilla").get().getElementById("search_index").getElementsByTag("tbody").first();
                Elements megalyricsResultElements = megalyricsResultElement.getElementsByTag("tr");
                // An empty string means no row has been chosen yet, and both matching rules below
                // depend on it.
                megalyricsUrl = "";
                // Rows are scanned in page order, and only "/lyric/" links count. A row whose link
                // text and the search title contain one another, ignoring case, wins and ends the
                // scan. The first row whose artist matches the same way is kept as a fallback
                // while scanning goes on. Every string contains "", so an empty title matches the
                // first lyric row.
                for (Element row : megalyricsResultElements) {
                    Element titleLink = row.getElementsByClass("st-title").first().getElementsByTag("a").first();
                    if (titleLink.attr("href").contains("/lyric/")) {
                        if ((titleLink.text().toLowerCase().contains(mTitle.toLowerCase())) || (mTitle.toLowerCase().contains(titleLink.text().toLowerCase()))) {
                            megalyricsUrl = "http://megalyrics.ru" + titleLink.attr("href");
                            break;
                        }
                        if ((megalyricsUrl.length() == 0) && ((row.getElementsByClass("st-artist").first().text().toLowerCase().contains(mArtist.toLowerCase())) || (mArtist.toLowerCase().contains(row.getElementsByClass("st-artist").first().text().toLowerCase())))) {
                            megalyricsUrl = "http://megalyrics.ru" + titleLink.attr("href");
                        }
                    }
                }
                if (TextUtils.isEmpty(megalyricsUrl)) {
                    if (TextUtils.isEmpty(mArtist)) {
                        // タイトルのみで検索済みのため終了
                        return null;
                    }
                    //アーティストが検索失敗の場合はタイトルで再検索
                    Thread.sleep(2000);
                    megalyricsSearchUrl = "http://megalyrics.ru/search?search=" + URLEncoder.encode(mTitle, "utf-8");
                    Utils.logDebug("megalyricsSearchUrl" + megalyricsSearchUrl);
                    megalyricsResultElement = Jsoup.connect(megalyricsSearchUrl).userAgent("Mozilla").get().getElementById("search_index").getElementsByTag("tbody").first();
                    megalyricsResultElements = megalyricsResultElement.getElementsByTag("tr");
                    // From the title-only search, the first five rows with lyric links are
                    // recorded. megalyricsUrl stays empty on this path, so the fetch below is
                    // skipped and null is returned.
                    LyricsCandidate lyricsCandidate=new LyricsCandidate();
                    for (int ii = 0; ii < megalyricsResultElements.size(); ii++) {
                        Element row = megalyricsResultElements.get(ii);
                        Element titleLink = row.getElementsByClass("st-title").first().getElementsByTag("a").first();
                        if ((ii < 5) && (titleLink.attr("href").contains("/lyric/"))) {
                            lyricsCandidate.add(mMusicInfo.getContext().getString(R.string.russian_1_val), "http://megalyrics.ru" + titleLink.attr("href"), row.text());
                        }
                    }
                } else {
                    // After a match, the first five rows that have lyric links and a matching
                    // artist are recorded.
                    LyricsCandidate lyricsCandidate=new LyricsCandidate();
                    for (int ii = 0; ii < megalyricsResultElements.size(); ii++) {
                        Element row = megalyricsResultElements.get(ii);
                        Element titleLink = row.getElementsByClass("st-title").first().getElementsByTag("a").first();
                        Element artistCell = row.getElementsByClass("st-artist").first();
                        if ((ii < 5) && (titleLink.attr("href").contains("/lyric/"))
                                && ((artistCell.text().toLowerCase().contains(mArtist.toLowerCase())) || (mArtist.toLowerCase().contains(artistCell.text().toLowerCase())))) {
                            lyricsCandidate.add(mMusicInfo.getContext().getString(R.string.russian_1_val), "http://megalyrics.ru" + titleLink.attr("href"), row.text());
                        }
                    }
                }
            } catch (UnknownHostException uhe) {
                return null;
            } catch (Exception e) {
                // Other failures continue with an empty URL so the check below never meets null; a
                // URL chosen before the failure is still fetched.
                if (megalyricsUrl == null) {
                    megalyricsUrl = "";
                }
                Utils.logException(e);
            }
        }
        if (mMusicInfo.getLyricsText() == null) return null;
        try {
            // Also rejects a given URL that is not a lyric page.
            if (megalyricsUrl.contains("/lyric/")) {
                Utils.logDebug("megalyricsUrl" + megalyricsUrl);
                // One-second pause between the search request and the page request.
                Thread.sleep(1000);

                // Matches the whole class attribute value, so an element with extra classes is not
                // found; if none is found, the null throws and null is returned.
                Element lyricsElement = Jsoup.connect(megalyricsUrl).userAgent("Mozilla").get().getElementsByAttributeValue("class", "text_inner").first();
                if (lyricsElement.hasText()) {
                    // text() collapses whitespace, so literal backslash-n markers are added after
                    // each br and before each p and then turned into real newlines. " \n \n "
                    // becomes a blank line, " \n " becomes one break, and bracketed lines such as
                    // "[Chorus]" are removed.
                    lyricsElement.select("br").append("\\n");
                    lyricsElement.select("p").prepend("\\n\\n");
                    return lyricsElement.text().replaceAll("\\\\n", "\n").replaceAll(" \\n \\n ", "\n\n").replaceAll(" \\n ", "\n").replaceAll("\\[.*?\\]\n", "").trim();
                }
            }
        } catch (UnknownHostException uhe) {
            return null;
        } catch (Exception e) {
            Utils.logException(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String lyrics) {
        // Drops search results for a song that is no longer current.
        if ((mUrl == null) && !TextUtils.isEmpty(finalTitle) && !finalTitle.equals(mMusicInfo.getTitle())) {
            return;
        }
        // Lyrics need at least 20 characters and replace the view only if it holds fewer than 20
        // or the URL was given directly.
        if (lyrics != null && lyrics.length() >= 20 && (mMusicInfo.getLyricsText().getText().toString().length() < 20 || mUrl != null)) {
            mMusicInfo.getLyricsText().setText(lyrics);
            String info = mMusicInfo.getInfoString() + "\n[Русский]";
            mMusicInfo.getInfoText().setText(info);
            // Saving needs a title and either URL mode or the same song still current.
            if (!TextUtils.isEmpty(mMusicInfo.getTitle()) && (mUrl != null || mMusicInfo.getTitle().equals(finalTitle))) {
                if (mMusicInfo.isAutoSave()) {
                    Utils.saveLyricsTag(mMusicInfo, lyrics);
                }
            }
        }
    }
}
