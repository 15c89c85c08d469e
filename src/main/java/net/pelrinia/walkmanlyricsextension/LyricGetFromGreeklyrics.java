/*
 * Background task that looks up lyrics on greeklyrics.gr, taking artist and title as params 0 and
 * 1, and shows the result in the MusicInfo lyrics view. doInBackground searches by title only and
 * prefers a result row that mentions the artist. It then fetches that song page and turns its
 * lyrics block into text with line breaks. onPostExecute fills the view only when it is nearly
 * empty.
 */
package net.pelrinia.walkmanlyricsextension;

import android.os.AsyncTask;
import android.util.Log;

import java.net.URLEncoder;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * LyricGetFromGreeklyrics.
 */
public class LyricGetFromGreeklyrics extends AsyncTask<String, Void, String> {

    private MusicInfo mMusicInfo;

    public LyricGetFromGreeklyrics(MusicInfo musicInfo) {
        super();
        mMusicInfo = musicInfo;
    }

    @Override
    protected String doInBackground(String... params) {
        // Params: 0:artist, 1:title
        try {
            // Make search url.
            String greeklyricsSearchUrl = "http://www.greeklyrics.gr/lyrics/title_results?title=" + URLEncoder.encode(params[1], "utf-8");
            Utils.logDebug("greeklyricsSearchUrl" + greeklyricsSearchUrl);

            // Get results.
            Document document = Jsoup.connect(greeklyricsSearchUrl).userAgent("Mozilla").get();
            Elements elements = document.getElementsByTag("tbody").first().getElementsByTag("tr");
            String url = "";
            for (Element element : elements) {
                String text = element.text().toLowerCase();
                // An empty artist matches every row, so the first row is taken.
                if (text.contains(params[0].toLowerCase())) {
                    // Get link.
                    url = element.getElementsByTag("a").attr("href");
                    break;
                }
            }
            // attr returns an empty string, not null, when there is no link. Empty here means no
            // row named the artist, so the first row's link is used.
            if (url == null || url.length() <= 0) {
                // Get the first link.
                url = elements.first().getElementsByTag("a").attr("href");
                Thread.sleep(2000);
            }

            // Result.
            if ((url != null) && (url.length() > 0)) {
                url = "http://www.greeklyrics.gr" + url;

                Utils.logDebug("greeklyricsUrl" + url);
                Thread.sleep(1000);

                // The lyrics block is found by its exact inline style value.
                Element element = Jsoup.connect(url).userAgent("Mozilla").get().getElementsByAttributeValue("style", "font-size:1.4em").first();
                // Reform lyrics text.
                element.select("br").append("\\n");
                element.select("p").prepend("\\n\\n");
                String lyricsText = element.text().replaceAll("\\\\n", "\n")
                        .replaceAll(" \\n \\n ", "\n\n")
                        .replaceAll(" \\n ", "\n")
                        .trim();
                return lyricsText;
            }
        } catch (Exception e) {
            // Any failure in fetching or parsing, an empty result table included, ends here and
            // yields null.
            Log.e("Exception", "LyricGetFromGreeklyrics.doInBackground:" + e.toString());
        }
        return null;
    }

    @Override
    protected void onPostExecute(String lyricsText) {
        // If lyricsText is already filled, do not set lyrics.
        if (lyricsText != null && lyricsText.length() >= 20 && mMusicInfo.getLyricsText().getText().toString().length() < 20) {
            mMusicInfo.getLyricsText().setText(lyricsText);
            String infoStr = mMusicInfo.getInfoString() + "\n[Ελληνικά]";
            mMusicInfo.getInfoText().setText(infoStr);
        }
    }
}
