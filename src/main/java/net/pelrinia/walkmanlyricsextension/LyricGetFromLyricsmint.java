/*
 * Fetches lyrics from a third site for the lyrics view in MusicInfo, using the same two modes as
 * the other source tasks. Search mode queries artist plus title, or title alone when no artist is
 * known. It picks a result link by matching the title and artist against the link text, and offers
 * the first three results as candidates. If the query returns no links and an artist is known, it
 * retries with the title only and picks the entry that names the artist. The chosen path is then
 * loaded, stripped of headings and spans, and converted to text that onPostExecute displays and
 * may save.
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

public class LyricGetFromLyricsmint extends AsyncTask<String, Void, String> {
    private MusicInfo mMusicInfo;
    private String mArtist;
    private String mTitle;
    private String mUrl;
    private String finalTitle;
    private boolean mDebug;

    public LyricGetFromLyricsmint(MusicInfo musicinfo, String url) {
        mMusicInfo = musicinfo;
        mUrl = url;
        mArtist = "";
        mTitle = "";
        finalTitle = "";
        mDebug = false;
    }

    public LyricGetFromLyricsmint(MusicInfo musicinfo, String artist, String title) {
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
            mArtist = "Darshan Raval";
            mTitle = "SHAB TUM HO";
            mDebug = true;
        }
        else
            mDebug = false;
    }

    @Override
    protected String doInBackground(String... params) {
        // Starting from mUrl lets URL mode skip the search block and go straight to the final
        // step.
        String url = mUrl;
        String lyric = null;
        if (mUrl == null) {
            try {
                Document doc;
                // Both terms go into one query joined by a plus sign, and each is URL-encoded
                // separately.
                if (!TextUtils.isEmpty(mArtist)) {
                    doc = Jsoup.connect("https://www.lyricsmint.com/search?query=" + URLEncoder.encode(mArtist, "utf-8") + "+" + URLEncoder.encode(mTitle, "utf-8"))
                        .userAgent("Mozilla")
                        .get();
                } else {
                    doc = Jsoup.connect("https://www.lyricsmint.com/search?query=" + URLEncoder.encode(mTitle, "utf-8"))
                        .userAgent("Mozilla")
                        .get();
                }
                // If no element matches this class string, first() is null; the exception is
                // logged, url stays null and the task ends with null.
                Elements resultLinks = doc.getElementsByClass("container mx-auto my-2").first().getElementsByTag("a");
                if (resultLinks.first() != null) {
                    // The default pick is the first result's href, kept when neither pass below
                    // matches.
                    url = resultLinks.first().getElementsByTag("a").attr("href");

                    int step = 0;

                    // The passes run in order, and the second can override the first. A link
                    // containing the title gives step 1, and one containing both title and artist
                    // gives step 2. With an empty title every link contains it, so the first pass
                    // takes the first link.
                    for (Element a : resultLinks) {
                        if (a.text().toLowerCase().contains(mTitle.toLowerCase())) {
                            url = a.attr("href");
                            step = 1;
                            break;
                        }
                    }

                    for (Element a : resultLinks) {
                        if (a.text().toLowerCase().contains(mTitle.toLowerCase()) && a.text().toLowerCase().contains(mArtist.toLowerCase())) {
                            url = a.attr("href");
                            step = 2;
                            break;
                        }
                    }

                    LyricsCandidate lc = new LyricsCandidate();
                    // Only the first three results become candidates; the check inside the loop
                    // skips the rest.
                    for (int i=0;i<resultLinks.size();i++){
                        if (i<3) {
                            String language = mMusicInfo.getContext().getString(R.string.indian_1_val);
                            String option = resultLinks.get(i).attr("href");
                            String optionTitle = resultLinks.get(i).text();
                            lc.add(language, option, optionTitle);
                        }
                    }

                    // The pause depends on match quality: 1000 ms with no match, 500 ms for a
                    // title match, and none when title and artist both matched.
                    if (step == 0) {//no match
                        Thread.sleep(1000L);
                    } else if (step == 1) {//title
                        Thread.sleep(500L);
                    } else {//title+artist
                        //Nothing to do
                    }
                } else {
                    // no hit for the combined query: search by title only and pick the artist's entry
                    if (TextUtils.isEmpty(mArtist)) return null;
                    Thread.sleep(2000L);

                    doc = Jsoup.connect("https://www.lyricsmint.com/search?query=" + URLEncoder.encode(mTitle, "utf-8"))
                            .userAgent("Mozilla")
                            .get();
                    Elements titleResults = doc.getElementsByClass("container mx-auto my-2").first().getElementsByTag("a");
                    // Picks the first title-only result whose text names the artist. Otherwise url
                    // stays null and the check below ends the task with null.
                    for (Element a : titleResults) {
                        if (a.text().toLowerCase().contains(mArtist.toLowerCase())) {
                            url = a.attr("href");
                            break;
                        }
                    }

                    LyricsCandidate lc = new LyricsCandidate();
                    // As in the first branch, the first three title-only results are offered as
                    // candidates.
                    for (int i=0;i<titleResults.size();i++){
                        if (i<3) {
                            String language = mMusicInfo.getContext().getString(R.string.indian_1_val);
                            String option = titleResults.get(i).attr("href");
                            String optionTitle = titleResults.get(i).text();
                            lc.add(language, option, optionTitle);
                        }
                    }

                    if (TextUtils.isEmpty(url)) return null;
                    Thread.sleep(500L);
                }
            } catch (UnknownHostException e) {
                return null;
            } catch (Exception e) {
                Utils.logException(e);
            }
        }
        //final step
        if (mMusicInfo.getLyricsText() == null) return null;
        try {
            if (TextUtils.isEmpty(url)) return null;

            // The path, taken from a search result or from mUrl, is joined to the site root.
            String lyricsUrl = "https://www.lyricsmint.com" + url;
            Utils.logDebug("lyricsmintUrl"+lyricsUrl);
            Document doc = Jsoup.connect(lyricsUrl)
                    .userAgent("Mozilla")
                    .get();

            Element lyrics = doc.getElementById("lyrics");

            // Line-break and paragraph markers are added first, then headings and spans are
            // removed so that their text does not appear in the extracted lyric.
            lyrics.select("br").append("\\n");
            lyrics.select("p").prepend("\\n\\n");
            lyrics.select("h2").remove();
            lyrics.select("h3").remove();
            lyrics.select("span").remove();
            lyric = lyrics.text();
            // The markers become real newlines and the spaces that text() placed around them are
            // dropped; for example, a \n b becomes a and b on separate lines.
            lyric = lyric.replaceAll("\\\\n", "\n").replaceAll(" \\n \\n ", "\n\n").replaceAll(" \\n ", "\n").trim();

        } catch (Exception e) {
            Utils.logException(e);
        }
        return lyric;
    }

    @Override
    protected void onPostExecute(String lyric) {
        // The display and save rules match the other sources. A stale search result is dropped and
        // text under 20 characters is ignored. A URL task replaces the shown lyric, while a search
        // result only fills a view holding under 20 characters, and auto-save needs the title
        // unchanged since launch.
        if (mUrl == null) {
            if (!TextUtils.isEmpty(finalTitle) && !finalTitle.equals(mMusicInfo.getTitle())) return;
        }
        if (lyric != null && lyric.length() >= 20) {
            if (mMusicInfo.getLyricsText().getText().toString().length() < 20 || mUrl != null) {
                mMusicInfo.getLyricsText().setText(lyric);
                String info = mMusicInfo.getInfoString();
                info += "\n[Indian 1]";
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
