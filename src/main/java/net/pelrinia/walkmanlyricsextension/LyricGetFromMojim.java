/*
 * Fetches Chinese lyrics for the current track from Mojim on a background thread and shows them in
 * the MusicInfo's lyrics view. When built with an artist and title, doInBackground searches by
 * title, takes the first result row whose text contains the artist, and collects up to three rows
 * as candidates. When built with a URL, it goes straight to that page. The page's lyrics block is
 * turned into text with its line breaks kept, and onPostExecute writes that text to the view and
 * may save it as a tag, unless the track has changed since construction.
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

public class LyricGetFromMojim extends AsyncTask<String,Void,String> {

    private MusicInfo mMusicInfo;
    private String mArtist;
    private String mTitle;
    private boolean mDebug;
    private String mUrl;
    /**
     * Track title captured at construction; onPostExecute compares it with the current title to
     * drop results for a track that is no longer playing. It stays empty for the URL constructor.
     */
    private String finalTitle;

    /**
     * Direct-page constructor: the search is skipped, and the result may replace lyrics already
     * shown.
     */
    public LyricGetFromMojim(MusicInfo musicInfo, String url) {
        this.mMusicInfo = musicInfo;
        this.mUrl = url;
        mArtist = "";mTitle="";finalTitle="";
        mDebug = false;
    }

    public LyricGetFromMojim(MusicInfo musicInfo, String artist, String title) {
        mMusicInfo = musicInfo;mUrl = null;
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
        // When both arguments are "DEBUG_MODE", a fixed sample artist and title replace them.
        if ("DEBUG_MODE".equals(artist) && "DEBUG_MODE".equals(title)) {
            mArtist = "于文文";
            mTitle = "體面";
            mDebug = true;
        } else {
            mDebug = false;
        }
    }

    //It performed in the background processing.
    @Override
    protected String doInBackground(String... params) {
        String mojimUrl = mUrl;
        if (mojimUrl == null) {
            try {
                // Only the title goes into the search query; the artist is matched against the
                // result text below.
                String mojimSearchUrl = "http://mojim.com/"
                        + URLEncoder.encode(mTitle, "utf-8") + ".html?t3";
                Utils.logDebug("mojimSearchUrl" + mojimSearchUrl);
                Elements links = Jsoup.connect(mojimSearchUrl)
                        .userAgent("Mozilla").get().getElementsByTag("dd");
                int cnt = 0;
                for (Element link : links) {
                    // Lower-casing both sides makes the match case-insensitive, so an empty artist
                    // matches the very first row.
                    if (link.text().toLowerCase().contains(
                            mArtist.toLowerCase())) {
                        mojimUrl = "http://mojim.com"
                                + link.getElementsByClass("mxsh_ss4").first()
                                .getElementsByTag("a")
                                .attr("href");
                        break;
                    }
                    // cnt counts rows that did not match, so with no match the loop gives up on
                    // the 22nd row, where cnt is already 21.
                    if (cnt > 20) {
                        mojimUrl = null;
                        break;
                    } else {
                        cnt++;
                    }
                }
                LyricsCandidate candidate = new LyricsCandidate();
                // Rows 1 to 3 become candidates and row 0 is skipped; a row without a "mxsh_ss4"
                // element makes first() return null, and the catch below logs the exception.
                for(int i=1;i<links.size();i++){
                    if(i<4) {
                        Element link = links.get(i);
                        Elements elms = link.getElementsByClass("mxsh_ss4").first()
                                .getElementsByTag("a");
                        candidate.add(mMusicInfo.getContext().getString(R.string.chinese_1_val),
                                "http://mojim.com" + elms.attr("href"), elms.attr("title"));
                    }
                }

            } catch (UnknownHostException e) {
                // An unresolved host ends the task at once, with no logging.
                return null;
            } catch (Exception e) {
                Utils.logException(e);
            }
        }

        // Without a lyrics view there is nowhere to show a result, so the page is not fetched.
        if (mMusicInfo.getLyricsText()==null) {
            return null;
        }

        try {
            if (mojimUrl != null && mojimUrl.length() > 0) {
                Utils.logDebug("mojimUrl:" + mojimUrl);
                // Waits one second between the search request and the page request.
                Thread.sleep(1000);
                Document doc = Jsoup.connect(mojimUrl).userAgent("Mozilla").get();
                Element lyricsBody = doc.getElementById("fsZx1");
                // text() collapses whitespace, so literal backslash-n markers are inserted after
                // each br and before each p, and the replaceAll below turns them into real
                // newlines. A page without "fsZx1" gives a null body and ends in the generic
                // catch.
                lyricsBody.select("br").append("\\n");
                lyricsBody.select("p").prepend("\\n\\n");
                // The replace removes the site's footer line, and the last replaceAll cuts from a
                // newline followed by that marker word to the end of that line.
                String s = lyricsBody.text().replaceAll("\\\\n", "\n")
                        .replace("更多更詳盡歌詞 在 ※ Mojim.com　魔鏡歌詞網 \n", "")
                        .replaceAll("\\n 感謝 .*", "").trim();
                return s;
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

        // A search task whose captured title no longer matches the current track is dropped.
        if(mUrl==null && !TextUtils.isEmpty(finalTitle) && !finalTitle.equals(mMusicInfo.getTitle())) return;
        // Results under 20 characters are ignored. A search result only fills a view holding fewer
        // than 20 characters, while a direct-URL result overwrites it.
        if (result != null && result.length() >= 20
                && (mMusicInfo.getLyricsText().getText().toString().length() < 20 || mUrl != null)) {
            mMusicInfo.getLyricsText().setText(result);
            String info = mMusicInfo.getInfoString() + "\n[中文1]";
            mMusicInfo.getInfoText().setText(info);
            // Saving as a tag needs auto-save on, a non-empty title, and either a direct URL or an
            // unchanged track.
            if (!TextUtils.isEmpty(mMusicInfo.getTitle()) && (mUrl != null || mMusicInfo.getTitle().equals(finalTitle))
                    && mMusicInfo.isAutoSave()) {
                Utils.saveLyricsTag(mMusicInfo, result);
            }
        }

    }

}
