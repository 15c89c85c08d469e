/*
 * Fetches Korean lyrics from lyrics.co.kr through a Google search rendered in a hidden WebView.
 * The constructor builds the search URL. onPreExecute posts creation of the WebView, which loads
 * that URL and, 2 s after each page finish, injects script passing the innerHTML of element "main"
 * to showHTML, which stores it in mHtml. doInBackground polls mHtml once a second for up to 20 s,
 * parses it with jsoup to pick a result link, then fetches and flattens that page's "blog-content"
 * element. onPostExecute destroys the WebView and applies the text like the other fetchers.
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

public class LyricGetFromLyricscokr extends AsyncTask<String, Void, String> {

	private String mUrl;
	private String mSearchUrl;
	private MusicInfo mMusicInfo;
	private boolean mDebug;
	private String finalTitle;
	private String mHtml = null;
	private WebView mWebView;

	/**
	 * URL mode. onPreExecute returns early, so no WebView is created and mHtml is never needed.
	 */
	public LyricGetFromLyricscokr(MusicInfo musicInfo, String url){	
		mMusicInfo = musicInfo;
		mUrl = url;
		mSearchUrl = "";
		mHtml = null;
		finalTitle = "";
		mDebug = false;
	}

	public LyricGetFromLyricscokr(MusicInfo musicInfo, String artist, String title){

		mMusicInfo = musicInfo;
		mUrl = null;
		mHtml = null;
		String searchArtist = (artist == null) ? "" : artist;
		String searchTitle = (title == null) ? "" : title;
		finalTitle = musicInfo.getTitle();

		if ("DEBUG_MODE".equals(artist) && "DEBUG_MODE".equals(title)){
			mDebug = true;
			searchArtist = "The Quiett";
			searchTitle = "Lifetime";
		} else {
			mDebug = false;
		}

		try {
			if (!TextUtils.isEmpty(searchArtist)){
				mSearchUrl = "https://www.google.com/search?q="+ URLEncoder.encode(searchArtist,"utf-8") +"+"+ URLEncoder.encode(searchTitle,"utf-8") +"+site%3Awww.lyrics.co.kr";
			} else {	
				mSearchUrl = "https://www.google.com/search?q="+ URLEncoder.encode(searchTitle,"utf-8") +"+site%3Awww.lyrics.co.kr";
			}
		} catch (UnsupportedEncodingException e) {
			// On failure mSearchUrl is left empty.
			Utils.logException(e);
			mSearchUrl = "";
		}

	}

	@Override
	protected void onPreExecute(){

		if (mUrl != null){
			return;
		}

		try {
			// The Handler is bound to the looper of the calling UI thread, so the WebView is
			// created on that thread after onPreExecute returns.
			new Handler().post(
					new Runnable() {
						public void run() {

							mWebView = new WebView(mMusicInfo.getContext());
							mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
							mWebView.getSettings().setLoadsImagesAutomatically(false);
							mWebView.getSettings().setJavaScriptEnabled(true);
							mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
							mWebView.setVisibility(View.INVISIBLE);		

							// Exposes the bridge to page scripts as window.showHtml.
							mWebView.addJavascriptInterface(new DemoJavaScriptInterface(), "showHtml");

							// The Handler is created on the UI thread so the delayed loadUrl below
							// runs on the thread that owns the WebView.
							final Handler handler = new Handler();

							mWebView.setWebViewClient(new WebViewClient(){

								// Each page finish spawns its own delayed read, so redirects can
								// deliver the HTML more than once. Each later delivery overwrites
								// mHtml.
								public void onPageFinished(final WebView view, String url){

									new Thread(new Runnable() {

										@Override
										public void run() {

											try {
												// The wait gives the results page 2 s to render
												// before its HTML is read.
												Thread.sleep(2000);
											} catch (Exception e){
												Utils.logException(e);
											}

											handler.post(new Runnable() {
												public void run() {
													// If the page has no "main" element, the script
													// fails, showHTML is never called, and the
													// background poll times out.
													mWebView.loadUrl("javascript:window.showHtml.showHTML(document.getElementById('main').innerHTML);");
												}
											});

										}
									}).start();	

								}

							});

							mWebView.loadUrl(mSearchUrl);

						}
					});
		} catch (Exception e ){
			Utils.logException(e);
		}

	}

	@Override
	protected String doInBackground(String... params) {
		Document document = null;
		// the search result is kept locally; the field stays null in search mode
		String lyricsUrl = mUrl;

		if (lyricsUrl == null){
			try {
				// wait up to 20 seconds for the WebView to deliver the search page
				for (int i=0;i<20;i++){
					Thread.sleep(1000);
					// mHtml is set by the JavaScript bridge. If it never arrives, document stays
					// null, lyricsUrl stays null and nothing is fetched.
					if (mHtml != null){
						// Parse the HTML using Jsoup
						document = Jsoup.parse(mHtml);
						break;
					}
				}

				if (document != null){
					Elements songElements = document.getElementsByTag("a");	
					// Elements.attr returns the href of the first link that has one. It is the
					// fallback when no "(+)" link is found.
					lyricsUrl = songElements.attr("href");

					try {
						// The last link is not examined.
						for (int i=0; i<songElements.size()-1; i++){
							if (songElements.get(i).text().contains("(+)")){
								lyricsUrl = songElements.get(i).attr("href");
								break;
							}
						}

						LyricsCandidate candidate = new LyricsCandidate();
						for (int i=0; i<songElements.size()-1; i++){
							if (songElements.get(i).text().contains("(+)")){
								// The candidate label is the text after the marker. In "Song (+)
								// Artist" the marker is at 5, so the label starts at 9, giving
								// "Artist". Text ending at the marker throws, which the inner
								// catch logs, and the chosen lyricsUrl is kept.
								candidate.add(mMusicInfo.getContext().getString(R.string.korean_1_val), songElements.get(i).attr("href"), songElements.get(i).text().substring(songElements.get(i).text().indexOf("(+)") + 4));
								// Skips the link right after each match.
								i++;
							}
						}
					} catch (Exception e){
						Utils.logException(e);
					}
				}

			} catch (Exception e ){
				Utils.logException(e);
				// Any outer failure, such as an interrupted sleep, clears the choice so no page is
				// fetched.
				lyricsUrl = null;
			}
		}

		if (mMusicInfo.getLyricsText() == null){
			return null;
		}

		if (lyricsUrl != null){
			try {
				Utils.logDebug("html:"+mHtml);
				
				Utils.logDebug("koreanUrl:"+ lyricsUrl);
				document = Jsoup.connect(lyricsUrl).userAgent("Mozilla").get();

				// Only the first "blog-content" element is used. If it is missing, an exception is
				// thrown, logged, and null is returned.
				Element lryEle = document.getElementsByClass("blog-content").first();	
				// Links are removed first so their text does not end up in the lyrics.
				lryEle.select("a").remove();
				lryEle.select("br").append("\\n");
				lryEle.select("p").prepend("\\n\\n");

				String lryStr = lryEle.text().replaceAll("\\\\n", "\n").replaceAll(" \\n \\n ", "\n\n").replaceAll(" \\n ", "\n").trim();
				
				return lryStr;

			} catch (Exception e){
				Utils.logException(e);
			}
		}

		return null;

	}

	@Override 
	protected void onPostExecute(String result) {
		// The search's WebView has done its work.
		if (mWebView != null) {
			// onPostExecute runs on the UI thread that created the view. In URL mode mWebView
			// stays null.
			mWebView.destroy();
		}

		// Search results are dropped if the playing title changed since construction.
		if (mUrl == null && !TextUtils.isEmpty(finalTitle) && !finalTitle.equals(mMusicInfo.getTitle())){
			return;
		}

		// Needs at least 20 characters, and only replaces longer existing text in URL mode.
		if (result != null && result.length() >= 20 &&
				(mMusicInfo.getLyricsText().getText().toString().length() < 20 || mUrl != null)){

			mMusicInfo.getLyricsText().setText(result);
			String infoStr = mMusicInfo.getInfoString() + "\n[한국]";
			mMusicInfo.getInfoText().setText(infoStr);

			// Auto-save needs a non-empty title, auto-save enabled, and an unchanged title in
			// search mode.
			if (!TextUtils.isEmpty(mMusicInfo.getTitle()) && (mUrl!= null || mMusicInfo.getTitle().equals(finalTitle)) && mMusicInfo.isAutoSave()){
				Utils.saveLyricsTag(mMusicInfo, result);
			}
		}

	}

	/**
	 * An inner class so the bridge can write the outer task's mHtml. The annotation is what
	 * exposes showHTML to page script.
	 */
	final class DemoJavaScriptInterface {

		@JavascriptInterface
		public void showHTML(String html) {
			// Called from the page script on a WebView thread. doInBackground sees the value
			// through its once-a-second poll.
			mHtml = html;
		}

	}

}
