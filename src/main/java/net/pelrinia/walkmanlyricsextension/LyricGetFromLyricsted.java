/*
 * Fetches song lyrics for MusicInfo, either from a page URL it is given or by searching a lyrics
 * site for artist and title. To search, onPreExecute builds a hidden WebView on the UI thread and
 * loads the search page. Two seconds after the page finishes, it runs script that hands the
 * results block's HTML to the showHtml bridge, which stores it in mHtml. Meanwhile doInBackground
 * polls mHtml, takes the first result's link, downloads that page with Jsoup and strips its markup
 * to text. onPostExecute destroys the WebView and shows, and may save, the lyrics unless the song
 * changed in the meantime.
 */
package net.pelrinia.walkmanlyricsextension;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The result is the lyrics text, or null when nothing usable was found.
 */
public class LyricGetFromLyricsted extends AsyncTask<String, Void, String> {
    private MusicInfo mMusicInfo;
    private String mUrl;
    /**
     * Title current when a search task is made; onPostExecute compares it to drop results for a
     * song that is no longer playing. It is empty in URL mode.
     */
    private String finalTitle;
    private boolean mDebug;
    private WebView mWebView;
    /**
     * The script bridge writes this on the WebView's thread and the polling loop in doInBackground
     * reads it; it stays null until the script has reported.
     */
    private String mHtml;
    private String mSearchUrl;

    /**
     * URL mode: the lyrics page is already known, so onPreExecute builds no WebView and no search
     * runs.
     */
    public LyricGetFromLyricsted(MusicInfo musicInfo, String url) {
        super();
        mMusicInfo = musicInfo;
        mUrl = url;
        mHtml = null;
        mSearchUrl = "";
        finalTitle = "";
        mDebug = false;
    }

    /**
     * Search mode: a null artist or title is treated as empty text.
     */
    public LyricGetFromLyricsted(MusicInfo musicInfo, String artist, String title) {
        super();
        mMusicInfo = musicInfo;
        mUrl = null;
        mHtml = null;
        if (artist == null) {
            artist = "";
        }
        if (title == null) {
            title = "";
        }
        finalTitle = musicInfo.getTitle();
        // When both arguments equal DEBUG_MODE, a fixed sample artist and title are used instead.
        if ("DEBUG_MODE".equals(artist) && "DEBUG_MODE".equals(title)) {
            mDebug = true;
            artist = "Darshan Raval";
            title = "SHAB TUM HO";
        } else {
            mDebug = false;
        }
        try {
            // With an artist, the query joins artist and title with '+'; URLEncoder also turns
            // spaces into '+', so artist "A B" and title "C" give "s=A+B+C". If encoding fails,
            // mSearchUrl is left unset.
            if (!TextUtils.isEmpty(artist)) {
                mSearchUrl = "http://www.lyricsted.com/search/?s="
                        + URLEncoder.encode(artist, "utf-8")
                        + "+"
                        + URLEncoder.encode(title, "utf-8");
            } else {
                mSearchUrl = "http://www.lyricsted.com/search/?s="
                        + URLEncoder.encode(title, "utf-8");
            }
        } catch (UnsupportedEncodingException uee) {
            Utils.logException(uee);
        }
    }

    @Override
    protected void onPreExecute() {
        if (mUrl != null) return;
        try {
            // The Handler binds to the thread running onPreExecute, which is the UI thread, where
            // the WebView must be created and used.
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // WebViewを生成
                    mWebView = new WebView(mMusicInfo.getContext());
                    mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    mWebView.getSettings().setLoadsImagesAutomatically(false);
                    // Script must run both for the page to build its results and for the injected
                    // call below to work.
                    mWebView.getSettings().setJavaScriptEnabled(true);
                    mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    mWebView.setVisibility(View.INVISIBLE);
                    // Page script reaches DemoJavaScriptInterface as window.showHtml.
                    mWebView.addJavascriptInterface(new DemoJavaScriptInterface(), "showHtml");
                    final Handler handler = new Handler();
                    mWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            // onPageFinished runs on the UI thread, so the two-second wait for the
                            // page's scripts happens on a separate thread, which then posts the
                            // extraction back to the UI thread.
                            final Thread lyricsThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(2000);
                                    } catch (Exception e) {
                                        Utils.logException(e);
                                    }
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Sends the inner HTML of the first gsc-results
                                            // element to showHTML; if no such element exists, the
                                            // script fails, mHtml stays null and the poll runs
                                            // out.
                                            mWebView.loadUrl("javascript:window.showHtml.showHTML(document.getElementsByClassName('gsc-results')[0].innerHTML);");
                                        }
                                    });
                                }
                            });
                            lyricsThread.start();
                        }
                    });
                    mWebView.loadUrl(mSearchUrl);
                }
            });
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        String lyricstedUrl = mUrl;
        if (mUrl == null) {
            // Polls once a second up to 20 times, so a search waits about 20 seconds at most; on
            // timeout lyricstedUrl stays null and null is returned.
            for (int i = 0; i < 20; i++) {
                try {
                    Thread.sleep(1000);
                    if (mHtml != null) {
                        Document document = Jsoup.parse(mHtml);
                        Elements lyricsResultElements = document.getElementsByClass("gsc-thumbnail-inside");
                        // With no result rows, first() yields null, this call throws, and the
                        // catch ends the loop with lyricstedUrl still null.
                        lyricstedUrl = lyricsResultElements.first().getElementsByTag("a").attr("href");
                        LyricsCandidate lyricsCandidate=new LyricsCandidate();
                        // The first five results whose link contains "-lyrics-" go to
                        // LyricsCandidate.add with a source label, the link and the row text.
                        for (int ii=0;ii<lyricsResultElements.size();ii++) {
                            String lyricsResultUrl = lyricsResultElements.get(ii).getElementsByTag("a").attr("href");
                            if((ii<5)&&(lyricsResultUrl!=null)&&(lyricsResultUrl.contains("-lyrics-"))) {
                                lyricsCandidate.add(mMusicInfo.getContext().getString(R.string.indian_2_val),lyricsResultUrl,lyricsResultElements.get(ii).text());
                            }
                        }
                        break;
                    }
                } catch (Exception e) {
                    Utils.logException(e);
                    break;
                }
            }
        }
        // Without the lyrics view there is nowhere to show a result, so the page is not fetched.
        if (mMusicInfo.getLyricsText() == null) return null;
        try {
            if (lyricstedUrl != null && lyricstedUrl.length() > 0) {
                Utils.logDebug("lyricstedUrl" + lyricstedUrl);
                // If the page has no entry-content element, the null throws and the method returns
                // null.
                Element lyricstedElement = Jsoup.connect(lyricstedUrl).userAgent("Mozilla").get().getElementsByClass("entry-content").first();
                String lyrics = lyricstedElement.html();
                // The lyrics start after the first </h2>; if there is none, indexOf gives -1 and
                // substring(4) only drops four characters.
                int start = lyrics.indexOf("</h2>");
                lyrics = lyrics.substring(start + 5);
                lyrics = lyrics.replace("</p>", "\n");
                lyrics = lyrics.replace("<br/>", "\n");
                lyrics = lyrics.replace("<br>", "\n");
                lyrics = lyrics.replace("<p>", "");
                lyrics = lyrics.replace("<strong>", "");
                lyrics = lyrics.replace("</strong>", "");
                lyrics = lyrics.replace("<em>", "");
                lyrics = lyrics.replace("</em>", "");
                lyrics = lyrics.replace("\n ", "\n");
                // Cuts at the first tag still left; if no '<' remains, substring(0, -1) throws and
                // the catch returns null.
                lyrics = lyrics.substring(0, lyrics.indexOf("<"));
                return lyrics.trim();
            }
        } catch (Exception e) {
            Utils.logException(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String lyrics) {
        // The search's WebView has done its work.
        if (mWebView != null) {
            mWebView.destroy();
        }
        // Drops search results for a song that is no longer current.
        if ((mUrl == null) && !TextUtils.isEmpty(finalTitle) && !finalTitle.equals(mMusicInfo.getTitle())) {
            return;
        }
        // Lyrics need at least 20 characters and replace the view only if it holds fewer than 20
        // or the URL was given. For example, 300 characters replace a 5-character placeholder, but
        // in search mode they do not replace 400 existing characters.
        if (lyrics != null && lyrics.length() >= 20 && (mMusicInfo.getLyricsText().getText().toString().length() < 20 || mUrl != null)) {
            mMusicInfo.getLyricsText().setText(lyrics);
            String info = mMusicInfo.getInfoString() + "\n[Indian 2]";
            mMusicInfo.getInfoText().setText(info);
            // Saving needs a title and either URL mode or the same song still current.
            if (!TextUtils.isEmpty(mMusicInfo.getTitle()) && (mUrl != null || mMusicInfo.getTitle().equals(finalTitle))) {
                if (mMusicInfo.isAutoSave()) {
                    Utils.saveLyricsTag(mMusicInfo, lyrics);
                }
            }
        }
    }

    /**
     * Page script calls this bridge on the WebView's own thread; it only records the HTML for
     * doInBackground.
     */
    final class DemoJavaScriptInterface {
        @JavascriptInterface
        public void showHTML(String html) {
            mHtml = html;
        }
    }
}
