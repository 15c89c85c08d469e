/*
 * Fetches Indonesian lyrics from liriklaguindonesia.net in the background and shows them in the
 * MusicInfo lyrics view. A given page URL skips the search. Otherwise the site search is queried
 * with artist and title, a result link is picked by its title text, and that page's first
 * blockquote is flattened into text. The text is then trimmed between markers placed after the
 * heading and before the first div. onPostExecute applies and may save the result under the same
 * title-snapshot and 20-character rules as the other fetchers.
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

public class LyricGetFromLiriklaguindonesia extends AsyncTask<String, Void, String> {

	private String mUrl;
	private String mArtist;
	private String mTitle;
	private MusicInfo mMusicInfo;
	private boolean mDebug;
	private String finalTitle;

	/**
	 * URL mode. finalTitle stays empty, so onPostExecute never drops the result for a track
	 * change.
	 */
	public LyricGetFromLiriklaguindonesia(MusicInfo musicInfo, String url)	{	
		mMusicInfo = musicInfo;
		mUrl = url;
		mArtist = "";
		mTitle = "";
		finalTitle = "";
		mDebug = false;
	}

	public LyricGetFromLiriklaguindonesia(MusicInfo musicInfo, String artist, String title){

		mMusicInfo = musicInfo;
		mUrl = null;
		mArtist = (artist == null) ? "" : artist;
		mTitle = (title == null) ? "" : title;
		// The title at construction, which onPostExecute compares to drop stale results.
		finalTitle = musicInfo.getTitle();

		if ("DEBUG_MODE".equals(artist) && "DEBUG_MODE".equals(title)){
			mArtist = "Sayang";
			mTitle = "Andromeda";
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
				if (!TextUtils.isEmpty(mArtist)){
					// Artist and title are encoded separately and joined by "+", which the query
					// string reads as a space.
					document = Jsoup.connect("https://liriklaguindonesia.net/?s="+ URLEncoder.encode(mArtist,"utf-8") +"+"+ URLEncoder.encode(mTitle,"utf-8"))
							.userAgent("Mozilla").get();
				} else {	
					document = Jsoup.connect("https://liriklaguindonesia.net/?s="+ URLEncoder.encode(mTitle,"utf-8"))
							.userAgent("Mozilla").get();
				}
				// A missing "site-content" throws here. The throw is logged, and lyricsUrl stays
				// null.
				Element resultEle = document.getElementById("site-content");

				Elements songElements = resultEle.getElementsByTag("a");
				
				// Takes the first result whose title text holds the artist. An empty artist
				// matches the first result with any title text.
				for (Element ele:songElements){
					String text = ele.getElementsByClass("title").text();
					if (text != null && text.length()>0 && text.toLowerCase().contains(mArtist.toLowerCase())){
						lyricsUrl = ele.attr("href");
						break;
					}					
				}
				// A later title match overrides the artist pick, so a title hit wins whenever both
				// exist.
				for (Element ele:songElements){
					String text = ele.getElementsByClass("title").text();
					if (text != null && text.length()>0 && text.toLowerCase().contains(mTitle.toLowerCase())){
						lyricsUrl = ele.attr("href");
						break;
					}					
				}
					
				// Registers up to four results that have non-empty title text as candidates. Links
				// without a title element are skipped and do not count.
				if (!TextUtils.isEmpty(lyricsUrl)){
					LyricsCandidate candidate = new LyricsCandidate();
					int counter = 0;
					for (Element ele:songElements){
						if (counter < 4){
							String text = ele.getElementsByClass("title").text();
							if (text != null && text.length()>0){
								candidate.add(mMusicInfo.getContext().getString(R.string.indonesian_1_val), ele.attr("href"), text);
								counter++;
							}
						} else { break; }
					}
				} else {

					if (TextUtils.isEmpty(mArtist)){
						return null;
					}

					// Retries with the title alone and keeps the first result whose title holds
					// the artist. If none does, lyricsUrl stays null and no lyric page is fetched.
					Thread.sleep(2000);
					document = Jsoup.connect("https://liriklaguindonesia.net/?s="+ URLEncoder.encode(mTitle,"utf-8"))
							.userAgent("Mozilla").get();
					resultEle = document.getElementById("site-content");

					songElements = resultEle.getElementsByTag("a");
										
					for (Element ele:songElements){
						String text = ele.getElementsByClass("title").text();
						if (text != null && text.length()>0 && text.toLowerCase().contains(mArtist.toLowerCase())){
							lyricsUrl = ele.attr("href");
							break;
						}					
					}
					
					LyricsCandidate candidate = new LyricsCandidate();
					int counter = 0;
					for (Element ele:songElements){
						if (counter < 4){
							String text = ele.getElementsByClass("title").text();
							if (text != null && text.length()>0){
								candidate.add(mMusicInfo.getContext().getString(R.string.indonesian_1_val), ele.attr("href"), text);
								counter++;
							}
						} else { break; }
					}
				}

			} catch (UnknownHostException e){ // no connection
				// With no network, return at once. Other failures are logged and leave lyricsUrl
				// as set so far.
				return null;
			} catch (Exception e ){
				Utils.logException(e);
			}
		}
		// Without a lyrics view the page fetch is skipped.
		if (mMusicInfo.getLyricsText() == null){
			return null;
		}
		try {		
			if (!TextUtils.isEmpty(lyricsUrl)){
				Utils.logDebug("liriklaguindonesiaUrl"+ lyricsUrl);
				Thread.sleep(1000);
				document = Jsoup.connect(lyricsUrl).userAgent("Mozilla").get();

				// Only the first blockquote inside site-content is read. If there is none, the
				// next line throws, the error is logged and null is returned.
				Element lryEle = document.getElementById("site-content").getElementsByTag("blockquote").first();	

				lryEle.select("br").append("\\n");
				lryEle.select("p").prepend("\\n\\n");
				// The markers let the text be cut after plain flattening. The 11 skipped at the
				// start is the length of "start_point", and indexOf cuts at the first occurrence
				// of each marker.
				lryEle.select("h2").append("start_point");
				lryEle.select("div").prepend("end_point");

				// The literal backslash-n markers become real newlines, and the spaces jsoup adds
				// around them are removed.
				String lryStr = lryEle.text().replaceAll("\\\\n", "\n").replaceAll(" \\n \\n ", "\n\n").replaceAll(" \\n ", "\n").trim();
				// The lyrics run from the end of the heading to the first div.
				if (lryStr.contains("start_point")) lryStr = lryStr.substring(lryStr.indexOf("start_point") + 11).trim();
				if (lryStr.contains("end_point")) lryStr = lryStr.substring(0, lryStr.indexOf("end_point")).trim();

				return lryStr;
			}
		} catch (Exception e ){
			Utils.logException(e);
		}

		return null;

	}

	@Override 
	protected void onPostExecute(String result) {

		// Search results are dropped if the playing title changed since construction.
		if (mUrl == null && !TextUtils.isEmpty(finalTitle) && !finalTitle.equals(mMusicInfo.getTitle())){
			return;
		}
		
		// Needs at least 20 characters. Longer existing text is only replaced in URL mode.
		if (result != null && result.length() >= 20 &&
				(mMusicInfo.getLyricsText().getText().toString().length() < 20 || mUrl != null)){

			mMusicInfo.getLyricsText().setText(result);
			String infoStr = mMusicInfo.getInfoString() + "\n[Bahasa Indonesia]";
			mMusicInfo.getInfoText().setText(infoStr);
			
			// Auto-save also needs a non-empty title and, in search mode, an unchanged one.
			if (!TextUtils.isEmpty(mMusicInfo.getTitle()) && (mUrl!= null || mMusicInfo.getTitle().equals(finalTitle)) && mMusicInfo.isAutoSave()){
				Utils.saveLyricsTag(mMusicInfo, result);
			}
		}

	}
}
