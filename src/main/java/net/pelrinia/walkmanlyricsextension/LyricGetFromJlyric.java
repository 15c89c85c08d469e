/*
 * Fetches song lyrics from j-lyric.net on a background thread and shows them in the MusicInfo
 * lyrics view. When a page URL is passed in, the search is skipped. Otherwise the site is searched
 * by title and artist, a result link is picked, and that page's "Lyric" element is flattened into
 * text with line breaks. onPostExecute applies the text only if the track title is unchanged and
 * the current lyrics are short, and may save it as a tag.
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

public class LyricGetFromJlyric extends AsyncTask<String, Void, String> {

	private String mUrl;
	private String mArtist;
	private String mTitle;
	private MusicInfo mMusicInfo;
	private boolean mDebug;
	private String finalTitle;

	/**
	 * URL mode. Artist, title and finalTitle stay empty, so the track-change check in
	 * onPostExecute never rejects the result.
	 */
	public LyricGetFromJlyric(MusicInfo musicInfo, String url){
		mMusicInfo = musicInfo;
		mUrl = url;
		mArtist = "";
		mTitle = "";
		finalTitle = "";
		mDebug = false;
	}

	public LyricGetFromJlyric(MusicInfo musicInfo, String artist, String title){

		mMusicInfo = musicInfo;
		mUrl = null;
		mArtist = (artist == null) ? "" : artist;
		mTitle = (title == null) ? "" : title;
		// A snapshot of the playing title, which onPostExecute compares to drop results that
		// arrive after the track has changed.
		finalTitle = musicInfo.getTitle();

		// The test uses the raw arguments, so only two literal "DEBUG_MODE" values swap in the
		// fixed search terms; nulls never do.
		if ("DEBUG_MODE".equals(artist) && "DEBUG_MODE".equals(title)){
			mArtist = "米津玄師";
			mTitle = "アイネクライネ";
			mDebug = true;
		} else {
			mDebug = false;
		}

	}

	@Override
	protected String doInBackground(String... params) {
		Document document = null;
		// the search result is kept locally; the field stays null in search mode
		String lyricsUrl = mUrl;

		if (lyricsUrl == null){
			try {
				// The title goes in kt and the artist in ka, each URL-encoded as UTF-8 so spaces
				// and non-Japanese characters survive the query string.
				document = Jsoup.connect("http://search2.j-lyric.net/index.php?kt="+ URLEncoder.encode(mTitle,"utf-8") +"&ct=2&ka="+ URLEncoder.encode(mArtist,"utf-8") +"&ca=2&kl=&cl=2")
						.userAgent("Mozilla").get();
				// If "mnb" is absent, the next line throws. The generic catch logs it and
				// lyricsUrl keeps whatever it held, null at this point, so nothing is fetched.
				Element resultEle = document.getElementById("mnb");

				Elements songElements = resultEle.getElementsByClass("mid");	
				if (songElements.first() != null){
					// This default is the first result's link, which is kept when neither loop
					// below finds a match.
					lyricsUrl = songElements.first().getElementsByTag("a").attr("href");
					// 0: no match, 1: title match, 2: title and artist match
					int match = 0;

					// first, search the title
					for (Element ele:songElements){
						// A case-insensitive substring test on the link text, so the title "Lemon"
						// also matches "Lemonade".
						if (ele.getElementsByTag("a").text().toLowerCase().contains(mTitle.toLowerCase())){
							match = 1;
							lyricsUrl = ele.getElementsByTag("a").attr("href");
							break;
						}
					}
					// second, search the exact match
					for (Element ele:songElements){
						// This overrides the title-only pick with the first element whose whole
						// text holds both strings. An empty artist is contained in every text, so
						// then any title hit counts as a full match.
						if (ele.text().toLowerCase().contains(mTitle.toLowerCase()) && ele.text().toLowerCase().contains(mArtist.toLowerCase())){
							match = 2;
							lyricsUrl = ele.getElementsByTag("a").attr("href");
							break;
						}						
					}

					LyricsCandidate candidate = new LyricsCandidate();
					for (int i=0; i< songElements.size(); i++){
						// Only the first three results are registered as candidates.
						if (i<3){
							candidate.add(mMusicInfo.getContext().getString(R.string.japanese_1_val), songElements.get(i).getElementsByTag("a").attr("href"), songElements.get(i).getElementsByTag("a").attr("title"));
						}
					}

					// Weaker matches wait longer: 1000 ms for none and 500 ms for title only. This
					// is on top of the 1000 ms before the lyric page is fetched.
					if (match == 0){
						Thread.sleep(1000);
					} else if (match == 1){
						Thread.sleep(500);
					}

				} else {

					// The fallback filters by artist, so without an artist there is nothing to
					// filter on.
					if (TextUtils.isEmpty(mArtist)){
						return null;
					}

					Thread.sleep(2000);
					// Retries after 2 s with the artist field (ka) left empty.
					document = Jsoup.connect("http://search2.j-lyric.net/index.php?kt="+ URLEncoder.encode(mTitle,"utf-8") +"&ct=2&ka=&ca=2&kl=&cl=2")
							.userAgent("Mozilla").get();
					resultEle = document.getElementById("mnb");

					songElements = resultEle.getElementsByClass("mid");	
					if (songElements.first() == null){
						return null;
					}
					
					LyricsCandidate candidate = new LyricsCandidate();
					for (int i=0; i< songElements.size(); i++){
						if (i<3){
							candidate.add(mMusicInfo.getContext().getString(R.string.japanese_1_val), songElements.get(i).getElementsByTag("a").attr("href"), songElements.get(i).getElementsByTag("a").attr("title"));
						}
					}

					// Reset to "" so that a miss in the loop below is caught by the length check
					// and returns null.
					lyricsUrl = "";
					
					for (Element ele:songElements){
						if (ele.getElementsByTag("a").text().toLowerCase().contains(mArtist.toLowerCase())){
							lyricsUrl = ele.getElementsByTag("a").attr("href");
							break;
						}
					}
					if (lyricsUrl == null || lyricsUrl.length() <= 0){
						return null;
					}
					Thread.sleep(500);
				}

			} catch (UnknownHostException e){ // no connection
				// With no network, the task gives up at once. Other exceptions are only logged,
				// and the code goes on to the lyric fetch with the current lyricsUrl.
				return null;
			} catch (Exception e ){
				Utils.logException(e);
			}
		}
		// Without a lyrics view there is nowhere to show the result, so the page fetch is skipped.
		if (mMusicInfo.getLyricsText() == null){
			return null;
		}
		try {		
			if (!TextUtils.isEmpty(lyricsUrl)){
				Utils.logDebug("jlyricUrl"+ lyricsUrl);
				Thread.sleep(1000);
				document = Jsoup.connect(lyricsUrl).userAgent("Mozilla").get();
				Element lryEle = document.getElementById("Lyric");	

				// Element.text() collapses whitespace, so br and p get literal backslash-n
				// markers, which the replaceAll chain turns back into real newlines.
				lryEle.select("br").append("\\n");
				lryEle.select("p").prepend("\\n\\n");

				// The first replaceAll turns each literal marker into a newline. The next two drop
				// the spaces jsoup puts around them, so a paragraph break becomes a blank line and
				// a br becomes a single newline.
				String lryStr = lryEle.text().replaceAll("\\\\n", "\n").replaceAll(" \\n \\n ", "\n\n").replaceAll(" \\n ", "\n").trim();

				return lryStr;
			}
		} catch (UnknownHostException e){ // no connection
			return null;
		} catch (Exception e ){
			Utils.logException(e);
		}

		return null;

	}

	@Override 
	protected void onPostExecute(String result) {

		// A search result is dropped if the title changed since construction. URL mode bypasses
		// this check.
		if (mUrl == null && !TextUtils.isEmpty(finalTitle) && !finalTitle.equals(mMusicInfo.getTitle())){
			return;
		}
		
		// Results under 20 characters are ignored. Existing text of 20 or more characters is only
		// replaced in URL mode.
		if (result != null && result.length() >= 20 &&
				(mMusicInfo.getLyricsText().getText().toString().length() < 20 || mUrl != null)){

			mMusicInfo.getLyricsText().setText(result);
			String infoStr = mMusicInfo.getInfoString() + "\n[日本語1]";
			mMusicInfo.getInfoText().setText(infoStr);
			
			// Saves only with a non-empty title, with auto-save on, and either in URL mode or when
			// the title still matches the snapshot.
			if (!TextUtils.isEmpty(mMusicInfo.getTitle()) && (mUrl!= null || mMusicInfo.getTitle().equals(finalTitle)) && mMusicInfo.isAutoSave()){
				Utils.saveLyricsTag(mMusicInfo, result);
			}
		}

	}
}
