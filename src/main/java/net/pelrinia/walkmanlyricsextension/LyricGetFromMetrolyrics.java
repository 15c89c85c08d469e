/*
 * Fetches lyrics for MusicInfo from a lyrics site, either from a given page URL or by searching
 * for artist and title. In search mode, onPreExecute loads the search page in a hidden WebView on
 * the UI thread. Two seconds after the page finishes, it runs script that passes one results
 * section's HTML to the showHtml bridge, which stores it in mHtml. doInBackground polls mHtml
 * until it holds a lyrics link, records the first three links through LyricsCandidate, then
 * fetches the first link's page with Jsoup and turns its paragraphs into text with line breaks.
 * onPostExecute destroys the WebView and shows, and may save, the result.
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
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LyricGetFromMetrolyrics extends AsyncTask<String, Void, String> {
    private MusicInfo mMusicInfo;
    private String mUrl;
    /**
     * Title current when a search task is made; onPostExecute drops results once the playing title
     * differs. It is empty in URL mode.
     */
    private String finalTitle;
    private boolean mDebug;
    private WebView mWebView;
    /**
     * The script bridge writes this on the WebView's thread and the polling loop reads it; it
     * stays null until the script reports.
     */
    private String mHtml;

    private String mSearchUrl;

    /**
     * URL mode: the page is known, so no WebView is built and no search runs.
     */
    public LyricGetFromMetrolyrics(MusicInfo musicInfo, String url) {
        super();
        mMusicInfo = musicInfo;
        mUrl = url;
        mHtml = null;
        mSearchUrl = "";
        finalTitle = "";
        mDebug = false;
    }

    /**
     * Search mode: a null artist or title is treated as empty text; when both equal DEBUG_MODE, a
     * fixed sample pair is used instead.
     */
    public LyricGetFromMetrolyrics(MusicInfo musicInfo, String artist, String title) {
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
        if ("DEBUG_MODE".equals(artist) && "DEBUG_MODE".equals(title)) {
            mDebug = true;
            artist = "The Beatles";
            title = "Let It Be";
        } else {
            mDebug = false;
        }
        try {
            // With an artist, artist and title are joined by '+'; URLEncoder also encodes spaces
            // as '+'.
            if (!TextUtils.isEmpty(artist)) {
                mSearchUrl = "http://www.metrolyrics.com/search.html?search="
                        + URLEncoder.encode(artist, "utf-8")
                        + "+"
                        + URLEncoder.encode(title, "utf-8");
            } else {
                mSearchUrl = "http://www.metrolyrics.com/search.html?search="
                        + URLEncoder.encode(title, "utf-8");
            }
        } catch (UnsupportedEncodingException uee) {
            // If encoding fails, the field is set to an empty URL rather than left unset.
            mSearchUrl = "";
            Utils.logException(uee);
        }
    }

    @Override
    protected void onPreExecute() {
        if (mUrl != null) return;
        try {
            // Binds to the UI thread running onPreExecute, where the WebView must be created and
            // used.
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // WebViewを生成
                    mWebView = new WebView(mMusicInfo.getContext());
                    mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    mWebView.getSettings().setLoadsImagesAutomatically(false);
                    // Script is needed for the page to render its results and for the injected
                    // call below.
                    mWebView.getSettings().setJavaScriptEnabled(true);
                    mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    mWebView.setVisibility(View.INVISIBLE);
                    mWebView.addJavascriptInterface(new DemoJavaScriptInterface(), "showHtml");
                    final Handler handler = new Handler();
                    mWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            // onPageFinished runs on the UI thread, so the two-second wait runs on
                            // a separate thread, which posts the extraction back.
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
                                            // Reports the inner HTML of the second element
                                            // carrying both the result-category and ng-hide
                                            // classes; with fewer than two, the script fails and
                                            // mHtml stays null.
                                            mWebView.loadUrl("javascript:window.showHtml.showHTML(document.getElementsByClassName('result-category ng-hide')[1].innerHTML);");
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
        String metrolyricsUrl = mUrl;
        if(mUrl==null) {
            // Polls once a second up to 20 times, and accepts mHtml only once "-lyrics-" appears
            // past its first character; otherwise it times out with metrolyricsUrl null.
            for (int i = 0; i < 20; i++) {
                try {
                    Thread.sleep(1000);
                    if (mHtml != null&&mHtml.indexOf("-lyrics-")>0) {
                        Elements lyricsResultElements = Jsoup.parse(mHtml).getElementsByTag("a");
                        // The first anchor's link is the page to fetch.
                        metrolyricsUrl = lyricsResultElements.first().attr("href");
                        LyricsCandidate lyricsCandidate=new LyricsCandidate();
                        // The first three anchors go to LyricsCandidate.add with a source label,
                        // their link and their trimmed text.
                        for (int ii=0;ii<lyricsResultElements.size();ii++) {
                            if(ii<3) {
                                String lyricsTitle = lyricsResultElements.get(ii).text();
                                // Drops the last 6 characters of the link text; shorter text
                                // leaves nothing.
                                lyricsTitle = lyricsTitle.substring(0, Math.max(0, lyricsTitle.length() - 6));
                                lyricsCandidate.add(mMusicInfo.getContext().getString(R.string.english_2_val), lyricsResultElements.get(ii).attr("href"), lyricsTitle);
                            }
                        }
                        break;
                    }
                } catch (Exception e) {
                    Utils.logException(e);
                    // Clears a URL taken before the failure, so a partly parsed result is not
                    // fetched.
                    metrolyricsUrl=null;
                    break;
                }
            }
        }
        // Without the lyrics view there is nowhere to show a result.
        if (mMusicInfo.getLyricsText() == null) return null;
        try {
            // Only links with "-lyrics-" past the first character are fetched, and this also
            // screens a given URL.
            if (metrolyricsUrl != null&&metrolyricsUrl.indexOf("-lyrics-")>0) {
                Utils.logDebug("metrolyricsUrl:" + metrolyricsUrl);
                // If the page has no lyrics-body-text element, the null throws and null is
                // returned.
                Element metrolyricsElement = Jsoup.connect(metrolyricsUrl).userAgent("Mozilla").get().getElementById("lyrics-body-text");
                Elements metrolyricsElements = metrolyricsElement.getElementsByTag("p");
                // text() collapses whitespace, so literal backslash-n markers after each br and
                // before each p are later turned into real newlines, with " \n \n " becoming a
                // blank line.
                metrolyricsElements.select("br").append("\\n");
                metrolyricsElements.select("p").prepend("\\n\\n");
                return metrolyricsElements.text().replaceAll("\\\\n", "\n").replaceAll(" \\n \\n ", "\n\n").replaceAll(" \\n ", "\n").trim();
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
        // or the URL was given directly.
        if (lyrics != null && lyrics.length() >= 20 && (mMusicInfo.getLyricsText().getText().toString().length() < 20 || mUrl != null)) {
            mMusicInfo.getLyricsText().setText(lyrics);
            String info = mMusicInfo.getInfoString() + "\n[English 2]";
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
     * Page script calls this bridge on the WebView's thread; it only records the HTML for
     * doInBackground.
     */
    final class DemoJavaScriptInterface {
        @JavascriptInterface
        public void showHTML(String html) {
            mHtml = html;
        }
    }
}
