/*
 * Fetches lyrics from Musixmatch on Android 5.0 and later. In search mode, it queries the site
 * with the artist and title, or the title alone. It takes the link in the first result box as the
 * lyrics page when that box contains "Best", and collects up to ten result links as candidates. If
 * there is no such best match and an artist was given, it searches again by title only to collect
 * candidates, and fetches no lyrics. The lyrics link is split into its artist and title segments
 * and re-encoded into a lyrics URL, and the text of the lyrics blocks is joined with their inline
 * span tags removed.
 */
package net.pelrinia.walkmanlyricsextension;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LyricGetFromMusixmatch extends AsyncTask<String,Void,String> {

    private MusicInfo mMusicInfo;
    private String mArtist;
    private String mTitle;
    private boolean mDebug;
    private String mUrl;
    /**
     * Track title at construction; onPostExecute uses it to drop results for a track that has
     * changed. It is empty in direct-URL mode.
     */
    private String finalTitle;

    public LyricGetFromMusixmatch(MusicInfo musicInfo, String url) {
        this.mMusicInfo = musicInfo;
        this.mUrl = url;
        mArtist = "";mTitle="";
        finalTitle = "";
        mDebug = false;
    }

    /**
     * Leaves mUrl null, which selects search mode.
     */
    public LyricGetFromMusixmatch(MusicInfo musicInfo, String artist, String title) {
        mMusicInfo = musicInfo;
        if (artist == null) {
            mArtist = "";
        } else{
            mArtist = artist;
        }
        if (title == null) {
            mTitle = "";
        } else {
            mTitle = title;
        }
        finalTitle = musicInfo.getTitle();
        if ("DEBUG_MODE".equals(artist) && "DEBUG_MODE".equals(title)) {
            mArtist = "The Beatles";
            mTitle = "Hey Jude";
            mDebug = true;
        } else {
            mDebug = false;
        }
    }

    //It performed in the background processing.
    @Override
    protected String doInBackground(String... params) {
        // Below API 21, nothing is fetched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null;

        String musixmatchUrl = mUrl;
        if (musixmatchUrl == null) {

            // An empty string, not null, marks "no page found"; the fetch below checks isEmpty.
            musixmatchUrl = "";

            try {
                String musixmatchSearchUrl = "https://www.musixmatch.com/search/";
                // Example: artist "A" and title "B" give the query "A B", encoded as "A+B"; with
                // no artist, the title is used alone.
                String musixmatchArg = TextUtils.isEmpty(mArtist) ? mTitle : mArtist + " " + mTitle;
                Document doc = Jsoup.connect(musixmatchSearchUrl + URLEncoder.encode(musixmatchArg, "utf-8")).get();
                // A best match exists only when the first such box's text contains "Best" and the
                // box has a "title" element.
                Element directlink = doc.getElementsByClass("box box-style-plain").first();
                if(directlink!=null && directlink.text().contains("Best") && directlink.getElementsByClass("title").first()!=null) {
                    musixmatchUrl = directlink.getElementsByClass("title").first().attr("href");
                } else{
                    musixmatchUrl = "";
                }
                if(!TextUtils.isEmpty(musixmatchUrl)) {
                    // If "search-all-results" is missing, the exception is logged, but
                    // musixmatchUrl is already set, so the lyrics fetch still runs.
                    Element searchLinksPage = doc.getElementById("search-all-results");
                    Elements searchLinksList = searchLinksPage.getElementsByClass("media-card-text");

                    LyricsCandidate candidate = new LyricsCandidate();
                    // Only the first ten entries become candidates, each with its "title" link and
                    // its full text.
                    for (int i = 0; i < searchLinksList.size(); i++) {
                        if (i < 10) {
                            candidate.add(mMusicInfo.getContext().getString(R.string.comprehensive_1_val),
                                    searchLinksList.get(i).getElementsByClass("title").first().attr("href"),
                                    searchLinksList.get(i).text());
                        }
                    }
                }else {
                    // With no artist, the title-only search has already been made, so there is
                    // nothing more to try.
                    if (TextUtils.isEmpty(mArtist)) return null;
                    // The second search, by title alone, only fills candidates; musixmatchUrl
                    // stays empty, so no lyrics are fetched.
                    Thread.sleep(2000);
                    doc = Jsoup.connect(musixmatchSearchUrl + URLEncoder.encode(mTitle, "utf-8")).get();
                    Element searchLinksPage = doc.getElementById("search-all-results");
                    Elements searchLinksList = searchLinksPage.getElementsByClass("media-card-text");

                    LyricsCandidate candidate = new LyricsCandidate();
                    for (int i = 0; i < searchLinksList.size(); i++) {
                        if (i < 10) {
                            candidate.add(mMusicInfo.getContext().getString(R.string.comprehensive_1_val),
                                    searchLinksList.get(i).getElementsByClass("title").first().attr("href"),
                                    searchLinksList.get(i).text());
                        }
                    }
                }

            } catch (UnknownHostException e) {
                // An unresolved host ends the task at once, with no logging.
                return null;
            } catch (Exception e) {
                Utils.logException(e);
            }
        }

        if (mMusicInfo.getLyricsText()==null) {
            return null;
        }

        try {
            if (!TextUtils.isEmpty(musixmatchUrl)) {
                // The first eight characters of the link are dropped and the rest is split at the
                // first slash: for the href "/lyrics/X/Y", artist is "X" and title is "Y", each
                // encoded again into the lyrics URL. A remainder without a slash makes indexOf
                // return -1, and the substring exception is logged by the catch.
                String artist = musixmatchUrl.substring(8);
                artist = artist.substring(0, artist.indexOf("/"));
                String title = musixmatchUrl.substring(8);
                title = title.substring(title.indexOf("/") + 1);
                musixmatchUrl = "https://www.musixmatch.com/lyrics/" +
                        URLEncoder.encode(artist, "utf-8") + "/" +
                        URLEncoder.encode(title, "utf-8");
                Utils.logDebug("musixmatchUrl" + musixmatchUrl);
                Thread.sleep(2000);
                Document doc = Jsoup.connect(musixmatchUrl).get();
                // Turning off pretty printing keeps html() close to the source, so the line breaks
                // inside the lyrics survive.
                doc.outputSettings(new Document.OutputSettings().prettyPrint(false));
                StringBuilder text = new StringBuilder();
                // Each non-empty lyrics block keeps its HTML minus the "lyrics__content__" span
                // tags, and blocks are separated by the platform line separator.
                for (Element elem : doc.getElementsByClass("mxm-lyrics__content")) {
                    if (elem.hasText()) {
                        text.append(
                                elem.html()
                                        .replace("</span>","")
                                        .replaceAll("<span class=\"lyrics__content__[^>]*\">",""));
                        text.append(System.getProperty("line.separator"));
                    }
                }
                return text.toString().trim();
            }
        } catch (UnknownHostException e) {
        } catch (Exception e) {
            Utils.logException(e);
        }

        return null;
    }

    //Processing after the background processing is completed. The return value of doInBackground method is received as the return value.
    @Override
    protected void onPostExecute(String result) {

        // A search task whose captured title differs from the current track is dropped.
        if(mUrl==null && !TextUtils.isEmpty(finalTitle) && !finalTitle.equals(mMusicInfo.getTitle())) return;
        // Results under 20 characters are ignored; search results only fill a view holding fewer
        // than 20 characters, while direct-URL results overwrite it.
        if (result != null && result.length() >= 20
                && (mMusicInfo.getLyricsText().getText().toString().length() < 20 || mUrl != null)) {
            mMusicInfo.getLyricsText().setText(result);
            String info = mMusicInfo.getInfoString() + "\n[Comprehensive]";
            mMusicInfo.getInfoText().setText(info);
            // Auto-save needs a non-empty title and either a direct URL or an unchanged track.
            if (!TextUtils.isEmpty(mMusicInfo.getTitle()) && (mUrl != null || mMusicInfo.getTitle().equals(finalTitle))
                    && mMusicInfo.isAutoSave()) {
                Utils.saveLyricsTag(mMusicInfo, result);
            }
        }

    }

}
