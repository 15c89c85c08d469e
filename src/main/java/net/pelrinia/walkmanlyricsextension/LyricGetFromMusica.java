/*
 * Fetches Spanish lyrics from musica.com. In search mode, onPreExecute loads the search page in a
 * hidden WebView with JavaScript on. After each page load, an injected call passes the HTML of the
 * results container back through a bridge into mHtml. doInBackground polls mHtml once a second for
 * up to 20 seconds, takes the first result link as the lyrics URL and collects up to five lyrics
 * links as candidates. It then downloads the page and turns its lyrics element into text. When
 * built with a URL, it skips the WebView and the polling; onPostExecute destroys the WebView and
 * applies the stale-track and length rules before showing and saving.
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

public class LyricGetFromMusica extends AsyncTask<String, Void, String> {

    private MusicInfo mMusicInfo;
    private boolean mDebug;
    /**
     * Hidden WebView that loads the search page; it is created on the UI thread in onPreExecute,
     * destroyed in onPostExecute, and stays null in direct-URL mode.
     */
    private WebView mWebView;
    /**
     * Search page URL built by the search constructor; empty for the direct-URL constructor.
     */
    private String mSearchUrl;
    private String mUrl;
    /**
     * Inner HTML of the search results container, written by the JavaScript bridge and read by
     * doInBackground's polling loop; it is null until the page has reported.
     */
    private String mHtml;
    /**
     * Track title at construction, used by onPostExecute to drop results for a track that has
     * changed; empty in direct-URL mode.
     */
    private String finalTitle;

    public LyricGetFromMusica(MusicInfo musicInfo, String url) {
        this.mMusicInfo = musicInfo;
        this.mUrl = url;
        this.mHtml = null;
        mSearchUrl = "";finalTitle="";
        mDebug = false;
    }

    public LyricGetFromMusica(MusicInfo musicInfo, String artist, String title) {
        mMusicInfo = musicInfo;mUrl = null;mHtml = null;
        if (artist == null) artist = "";
        if (title == null) title = "";
        finalTitle = musicInfo.getTitle();
        // When both arguments are "DEBUG_MODE", a fixed sample artist and title are searched
        // instead.
        if ("DEBUG_MODE".equals(artist) && "DEBUG_MODE".equals(title)) {
            mDebug = true;
            artist = "Ozuna";
            title = "Tu Foto";
        } else {
            mDebug = false;
        }
        try {
            // With an artist, the query is the artist, an encoded space, then the title; with no
            // artist, it is the title alone. An encoding failure is only logged and leaves
            // mSearchUrl null.
            if(!TextUtils.isEmpty(artist)) {
                mSearchUrl = "http://www.musica.com/letras.asp?q="
                        + URLEncoder.encode(artist, "utf-8") + "%20"
                        + URLEncoder.encode(title, "utf-8") + "&ref=si";
            }else{
                mSearchUrl = "http://www.musica.com/letras.asp?q="
                        + URLEncoder.encode(title, "utf-8") + "&ref=si";
            }
        } catch (UnsupportedEncodingException e) {
            Utils.logException(e);
        }
    }

    @Override
    protected void onPreExecute() {
        // Direct-URL mode needs no search page.
        if (mUrl != null) return;
        try {
            // onPreExecute runs on the UI thread, so this Handler posts back to it and the WebView
            // is created there.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //通常画面とは別に新しいwbviewを準備
                    mWebView = new WebView(mMusicInfo.getContext());
                    // JavaScript must be on both for the page itself and for the injected call
                    // below; images are not loaded because only the result links are read.
                    mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                    mWebView.getSettings().setLoadsImagesAutomatically(false);
                    mWebView.getSettings().setJavaScriptEnabled(true);
                    mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    mWebView.setVisibility(View.INVISIBLE);
                    // The bridge is exposed to page script as window.showHtml, which the injected
                    // call below uses.
                    mWebView.addJavascriptInterface(new DemoJavaScriptInterface(),
                            "showHtml");
                    //UIスレッドのハンドラーを取得
                    final Handler checkCodeHandler = new Handler();
                    mWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            //取得処理は別Threadで行う
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(2000);
                                    } catch (Exception e) {
                                        Utils.logException(e);
                                    }
                                    //HTMLの取得処理ハンドラーに渡す
                                    checkCodeHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Sends the inner HTML of the first "gsc-results"
                                            // element to showHTML; if there is no such element,
                                            // the script throws and mHtml stays null.
                                            mWebView.loadUrl("javascript:window.showHtml" + ".showHTML("
                                                    + "document.getElementsByClassName('gsc-results')"
                                                    + "[0].innerHTML);");
                                        }
                                    });
                                }
                            }).start();
                        }
                    });

                    // Loading starts the chain: the page finishes, there is a two-second wait, the
                    // injected call runs, and mHtml is set.
                    mWebView.loadUrl(mSearchUrl);
                }
            });
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    //It performed in the background processing.
    @Override
    protected String doInBackground(String... params) {

        String musicaUrl = null;
        if (mUrl != null) {
            musicaUrl = mUrl;
        } else {
            try {
                // Polls once a second up to 20 times, so search mode waits about 20 seconds at
                // most for the bridge before it ends with musicaUrl null.
                int times = 20;
                while (times > 0) {
                    musicaUrl = null;
                    Thread.sleep(1000);
                    if (mHtml != null) {
                        Document doc = Jsoup.parse(mHtml);
                        Utils.logDebug(doc.html());
                        Elements directlink =
                                doc.getElementsByClass("gsc-thumbnail-inside");
                        // With no thumbnail elements, first() returns null, and the exception
                        // leaves the loop before musicaUrl is assigned.
                        musicaUrl = directlink.first().getElementsByTag("a").attr("href");
                        LyricsCandidate candidate = new LyricsCandidate();
                        // Candidates are the first five result entries whose link contains
                        // "letra="; their titles lose the " - MUSICA.COM" suffix.
                        for (int i = 0; i < directlink.size(); i++) {
                            String thisUrl = directlink.get(i).getElementsByTag("a").attr("href");
                            if (i<5 && thisUrl!= null && thisUrl.contains("letra=")) {
                                candidate.add(mMusicInfo.getContext().getString(R.string.spanish_1_val),
                                        thisUrl, directlink.get(i).text().replace(" - MUSICA.COM", ""));
                            }
                        }
                        // One parse is enough once the HTML has arrived.
                        break;
                    }
                    times--;
                }
            } catch (Exception e) {
                Utils.logException(e);
            }
        }

        if (mMusicInfo.getLyricsText()==null) {
            return null;
        }

        String lyrics = null;
        try {
            if (musicaUrl != null && musicaUrl.length() > 0) {
                Utils.logDebug("lyricsmusicaUrl" + musicaUrl);
                Document doc = Jsoup.connect(musicaUrl).userAgent("Mozilla").get();
                Element lyricsBody = doc.getElementById("letra");
                // A page without a "letra" element yields no lyrics.
                if(lyricsBody==null) return null;
                // A body of 200 characters or fewer is not taken as lyrics, so lyrics stays null
                // and null is returned.
                if(lyricsBody.text().length() > 200) {
                    lyricsBody.select("br").append("\\n");
                    lyricsBody.select("p").prepend("\\n\\n");
                    // Literal backslash-n markers become newlines, and the spaces text() leaves
                    // around them are removed: " \n \n " becomes a blank line and " \n " a single
                    // break. The source line, and the "Letra añadida por:" line up to its end,
                    // become newlines that trim removes when they are trailing.
                    lyrics = lyricsBody.text().replaceAll("\\\\n", "\n")
                            .replaceAll(" \\n \\n ", "\n\n")
                            .replaceAll(" \\n ", "\n")
                            .replace("fuente: musica.com", "\n")
                            .replaceAll("Letra añadida por:.*", "\n")
                            .trim();
                }
                return lyrics;
            }
        } catch (Exception e) {
            Utils.logException(e);
        }

        // Reached when no lyrics URL was found or the fetch failed: there are no lyrics.
        return null;
    }

    //Processing after the background processing is completed. The return value of doInBackground method is received as the return value.
    @Override
    protected void onPostExecute(String result) {
        // The search's WebView has done its work.
        if (mWebView != null) {
            // In direct-URL mode mWebView was never created and is still null.
            mWebView.destroy();
        }

        // A search task whose captured title differs from the current track is dropped.
        if(mUrl==null && !TextUtils.isEmpty(finalTitle) && !finalTitle.equals(mMusicInfo.getTitle())) return;
        // Results under 20 characters are ignored; search results only fill a near-empty view,
        // while direct-URL results overwrite it.
        if (result != null && result.length() >= 20
                && (mMusicInfo.getLyricsText().getText().toString().length() < 20 || mUrl != null)) {
            mMusicInfo.getLyricsText().setText(result);
            String info = mMusicInfo.getInfoString() + "\n[Español]";
            mMusicInfo.getInfoText().setText(info);
            // Auto-save needs a non-empty title and either a direct URL or an unchanged track.
            if (!TextUtils.isEmpty(mMusicInfo.getTitle()) && (mUrl != null || mMusicInfo.getTitle().equals(finalTitle))
                    && mMusicInfo.isAutoSave()) {
                Utils.saveLyricsTag(mMusicInfo, result);
            }
        }

    }

    /**
     * Bridge object given to the WebView; showHTML only stores the HTML for the polling loop in
     * doInBackground.
     */
    final class DemoJavaScriptInterface {
        @JavascriptInterface
        public void showHTML(String html) {
            mHtml = html;
        }
    }

}
