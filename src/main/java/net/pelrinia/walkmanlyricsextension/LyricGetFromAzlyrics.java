/*
 * Background task that finds lyrics on azlyrics.com and puts them into the lyrics view held by a
 * MusicInfo. Built from artist and title, it searches the site, picks a result row that mentions
 * the artist, and can retry with the title alone. Built from a URL, it skips the search and
 * fetches that page directly. doInBackground scrapes the chosen page into text with line breaks;
 * onPostExecute shows it on the UI thread and may save it as a tag. The title captured at
 * construction lets the result be dropped if the MusicInfo title changed in the meantime.
 */
package net.pelrinia.walkmanlyricsextension;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.net.URLEncoder;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * LyricGetFromAzlyrics.
 */
public class LyricGetFromAzlyrics extends AsyncTask<String, Void, String> {

    private MusicInfo mMusicInfo;
    private String mArtist;
    private String mTitle;
    private String mUrl;
    /**
     * MusicInfo title at construction, compared in onPostExecute to detect a track change. It is
     * empty in URL mode, so that check is skipped.
     */
    private String finalTitle;
    private boolean mDebug;

    public LyricGetFromAzlyrics(MusicInfo musicInfo, String artist, String title) {
        mMusicInfo = musicInfo;
        mUrl = null;
        mArtist = (artist != null ? artist : "");
        mTitle = (title != null ? title : "");
        finalTitle = musicInfo.getTitle();

        // Both arguments equal to DEBUG_MODE swap in a fixed artist and title.
        if ("DEBUG_MODE".equals(artist) && "DEBUG_MODE".equals(title)) {
            // Artist, title.
            mArtist = "The Beatles";
            mTitle = "Let It Be";
            mDebug = true;
        } else {
            mDebug = false;
        }
    }

    /**
     * URL mode: the search is skipped, the given page is fetched as is, and in onPostExecute its
     * result may overwrite existing lyrics.
     */
    public LyricGetFromAzlyrics(MusicInfo musicInfo, String url) {
        mMusicInfo = musicInfo;
        mUrl = url;
        mArtist = "";
        mTitle = "";
        finalTitle = "";
        mDebug = false;
    }

    @Override
    protected String doInBackground(String... params) {
        // The field keeps the URL given by the caller; the search result stays local.
        String lyricsUrl = mUrl;
        if (lyricsUrl == null) {
            try {
                String azlyricsSearchUrl;
                // URLEncoder turns spaces into +, so artist The Beatles and title Let It Be give
                // q=The+Beatles+Let+It+Be.
                if (TextUtils.isEmpty(mArtist)) {
                    // Title only.
                    azlyricsSearchUrl = "http://search.azlyrics.com/search.php?q="
                            + URLEncoder.encode(mTitle, "utf-8");
                } else {
                    // Artist and title.
                    azlyricsSearchUrl = "http://search.azlyrics.com/search.php?q="
                            + URLEncoder.encode(mArtist, "utf-8") + "+"
                            + URLEncoder.encode(mTitle, "utf-8");
                }
                Utils.logDebug("azlyricsSearchUrl:" + azlyricsSearchUrl);

                // Get results.
                Document doc1 = Jsoup.connect(azlyricsSearchUrl).userAgent("Mozilla").get();
                // Only the first panel whose text mentions Song results is used. Its td rows are
                // scanned, case-insensitively, for the first one containing the artist. With an
                // empty artist every row contains the empty string, so the first row wins.
                for (Element e : doc1.getElementsByClass("panel")) {
                    String text = e.text();
                    if (text.contains("Song results:")) {
                        Elements elements = e.getElementsByTag("td");
                        for (Element element : elements) {
                            String rowText = element.text().toLowerCase();
                            if (rowText.contains(mArtist.toLowerCase())) {
                                // Get link.
                                lyricsUrl = element.getElementsByTag("a").attr("href");
                                break;
                            }
                        }

                        // No row named the artist, so the panel's first link is used instead.
                        if (TextUtils.isEmpty(lyricsUrl)) {
                            lyricsUrl = e.getElementsByTag("a").attr("href");
                            Thread.sleep(1000);
                        }

                        LyricsCandidate lyricsCandidate = new LyricsCandidate();
                        for (int i = 0; i < elements.size(); i++) {
                            Element element = elements.get(i);
                            String url = element.getElementsByTag("a").attr("href");
                            if (i < 4 && url != null && url.indexOf("lyrics") > 0) {
                                lyricsCandidate.add(mMusicInfo.getContext().getString(R.string.english_1_val), url, element.text());
                            } else {
                                break;
                            }
                        }

                        break;
                    }
                }

                // When nothing was found, a title-only search follows, but only if an artist was
                // given, because a title-only search already ran otherwise. Unlike the first pass,
                // this one takes no first-link fallback, so a miss leaves the URL empty.
                if (TextUtils.isEmpty(lyricsUrl)) {
                    // Second try.
                    if (TextUtils.isEmpty(mArtist)) {
                        return null;
                    }
                    lyricsUrl = "";
                    Thread.sleep(2000);
                    azlyricsSearchUrl = "http://search.azlyrics.com/search.php?q="
                            + URLEncoder.encode(mTitle, "utf-8");

                    Utils.logDebug("azlyricsSearchUrl2:" + azlyricsSearchUrl);

                    // Get results.
                    doc1 = Jsoup.connect(azlyricsSearchUrl).userAgent("Mozilla").get();
                    for (Element e : doc1.getElementsByClass("panel")) {
                        String text = e.text();
                        if (text.contains("Song results:")) {
                            Elements elements = e.getElementsByTag("td");
                            for (Element element : elements) {
                                String rowText = element.text().toLowerCase();
                                if (rowText.contains(mArtist.toLowerCase())) {
                                    // Get link.
                                    lyricsUrl = element.getElementsByTag("a").attr("href");
                                    break;
                                }
                            }

                            LyricsCandidate lyricsCandidate = new LyricsCandidate();
                            for (int i = 0; i < elements.size(); i++) {
                                Element element = elements.get(i);
                                String url = element.getElementsByTag("a").attr("href");
                                if (i < 4 && url != null && url.indexOf("lyrics") > 0) {
                                    lyricsCandidate.add(mMusicInfo.getContext().getString(R.string.english_1_val), url, element.text());

                                } else {
                                    break;
                                }
                            }

                            break;
                        }
                    }
                }
            } catch (java.net.UnknownHostException e) {
                return null;
            } catch (Exception e) {
                Utils.logException(e);
            }
        }

        // If lyricsText is not set, do not set lyrics.
        if (mMusicInfo.getLyricsText() == null) {
            return null;
        }

        // Result.
        try {
            if (!TextUtils.isEmpty(lyricsUrl)) {
                Utils.logDebug("azlyricsUrl:" + lyricsUrl);
                // Pauses one second before the page request, spacing requests to the site like the
                // other sleeps.
                Thread.sleep(1000);

                Document doc2 = Jsoup.connect(lyricsUrl).userAgent("Mozilla").get();
                for (Element e : doc2.getElementsByTag("div")) {
                    // Takes the first div that has text while no element inside it, itself
                    // included, that carries a class attribute has any text.
                    if (!e.getElementsByAttribute("class").hasText() && e.hasText()) {
                        // Reform lyrics text.
                        e.select("br").append("\\n");
                        e.select("p").prepend("\\n\\n");
                        String lyricsText = e.text();
                        lyricsText = lyricsText.replaceAll("\\\\n", "\n");
                        lyricsText = lyricsText.replaceAll(" \\n \\n ", "\n\n");
                        lyricsText = lyricsText.replaceAll(" \\n ", "\n");
                        // Drops a bracketed note together with the line end after it, so
                        // [Chorus]\nLa la becomes La la.
                        lyricsText = lyricsText.replaceAll("\\[.*?\\]\n", "");
                        return lyricsText.trim();
                    }
                }
            }
        } catch (java.net.UnknownHostException e) {
            return null;
        } catch (Exception e) {
            Utils.logException(e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(String lyricsText) {
        // If tag changed while searching, not update lyrics.
        if (mUrl == null && !TextUtils.isEmpty(finalTitle) && !finalTitle.equals(mMusicInfo.getTitle())) {
            return;
        }

        // Results under 20 characters are ignored. In search mode a result fills the view only if
        // it holds under 20 characters, so existing lyrics stay. In URL mode the result replaces
        // the view's text.
        if (lyricsText != null && lyricsText.length() >= 20
                && (mMusicInfo.getLyricsText().getText().toString().length() < 20 || mUrl != null)) {
            mMusicInfo.getLyricsText().setText(lyricsText);
            String infoStr = mMusicInfo.getInfoString() + "\n[English 1]";
            mMusicInfo.getInfoText().setText(infoStr);

            // Automatically save lyrics
            if (!TextUtils.isEmpty(mMusicInfo.getTitle()) && (mUrl != null || mMusicInfo.getTitle().equals(finalTitle)) && mMusicInfo.isAutoSave()) {
                Utils.saveLyricsTag(mMusicInfo, lyricsText);
            }
        }
    }
}
