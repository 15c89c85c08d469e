/*
 * Resolves the current track into metadata, artwork and locally stored lyrics, shows them in the
 * views it was given, and can start background web lookups. setLyrics, refreshLyricsService and
 * searchLyricsService each begin with setMusicInfo. That method turns a URI, or plain
 * artist/title/album, into a track URI and a local file. It fills empty fields from MediaStore,
 * then MediaMetadataRetriever, then the jaudiotagger tag, and picks lyrics from an .lrc file, the
 * tag or the app database. The results live in the m-prefixed fields, which are reset on every
 * setMusicInfo call and exposed through getters; the source tasks receive this instance.
 * getLyricsFromWeb normalizes the query, may show an interstitial ad and starts up to three source
 * tasks on the AsyncTask thread pool, while Handler checks replace the loading text after 10
 * seconds when nothing usable has arrived.
 */
package net.pelrinia.walkmanlyricsextension;

import android.app.FragmentManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.codec.binary.Hex;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;
import org.mozilla.universalchardet.UniversalDetector;

class MusicInfo {

	private Context mContext;
	private SharedPreferences mSharedPreferences;
	private FragmentManager mFragmentManager;
	private ImageView mInfoArtwork;
	private TextView mInfoText;
	private TextView mLyricsText;
	/**
	 * URI used for metadata queries: a MediaStore content URI, a content URI passed by the caller,
	 * or a file URI from the metadata lookup. It is null when none was found, and then
	 * getLyricsFromWeb replaces the displayed metadata with the search query.
	 */
	private Uri mTrackUri;
	/**
	 * Local audio file next to which the .lrc file is looked for and whose tag is read; null when
	 * no path was found.
	 */
	private File mTrackFile;
	/**
	 * The track's own artist as resolved; used for the database read and stored as
	 * now_playing_artist.
	 */
	private String mTrackArtist;
	/**
	 * Album artist when one was found, otherwise the same value as mTrackArtist.
	 */
	private String mArtist;
	private String mTitle;
	private String mAlbum;
	/**
	 * The artist/title text from makeSongInfo without the source label. It is null after
	 * setMusicInfo when there is no info view.
	 */
	private String mInfoString;
	/**
	 * Milliseconds. It is -1 before the first track, then at least the 300000 default after
	 * setMusicInfo.
	 */
	private long mDuration;
	/**
	 * Local lyrics with lone carriage returns turned into newlines; null when no local source had
	 * any.
	 */
	private String mLyrics;
	private InterstitialAd mInterstitial;
	/**
	 * Time of the last accepted web search in milliseconds; starting at 0 lets the first search
	 * through.
	 */
	private long mLastSearchTime;

	/**
	 * infoText and infoArtwork may be null, which skips those view updates, and interstitialAd may
	 * be null, which skips ads. lyricsText and sharedPreferences are used without null checks.
	 */
	MusicInfo(Context context, SharedPreferences sharedPreferences,
			  FragmentManager fragmentManager, ImageView infoArtwork, TextView infoText, TextView lyricsText,
			  InterstitialAd interstitialAd) {
		mContext = context;
		mSharedPreferences = sharedPreferences;
		mFragmentManager = fragmentManager;
		mInfoArtwork = infoArtwork;
		mInfoText = infoText;
		mLyricsText = lyricsText;
		mTrackUri = null;
		mTrackFile = null;
		mTrackArtist = null;
		mArtist = null;
		mTitle = null;
		mAlbum = null;
		mInfoString = "";
		mDuration = -1;
		mLyrics = null;
		mInterstitial = interstitialAd;
		mLastSearchTime = 0;
	}

	Context getContext() {
		return mContext;
	}

	FragmentManager getFragmentManager() {
		return mFragmentManager;
	}

	ImageView getInfoArtwork() {
		return mInfoArtwork;
	}

	TextView getInfoText() {
		return mInfoText;
	}

	TextView getLyricsText() {
		return mLyricsText;
	}

	Uri getTrackUri() {
		return mTrackUri;
	}

	File getTrackFile() {
		return mTrackFile;
	}

	String getTrackArtist() {
		return mTrackArtist;
	}

	/**
	 * Returns the album-artist form (mArtist) unless the use_albumartist preference is switched
	 * off; an unset preference counts as on.
	 */
	String getArtistNew() {
		if (mSharedPreferences.getBoolean(mContext.getString(R.string.use_albumartist_pref), true)) {
			return mArtist;
		} else {
			return mTrackArtist;
		}
	}

	String getTitle() {
		return mTitle;
	}

	String getAlbum() {
		return mAlbum;
	}

	String getInfoString() {
		return mInfoString;
	}

	long getDuration() {
		return mDuration;
	}

	String getLyrics() {
		return mLyrics;
	}

	/**
	 * Text of 20 characters or fewer yields an empty string, so only longer view text is returned
	 * as lyrics; the result is never null.
	 */
	String getDisplayedLyrics() {
		String displayedLyrics = mLyricsText.getText().toString();
		if (displayedLyrics.length() > 20) {
			return displayedLyrics;
		}
		return "";
	}

	boolean isAutoSave() {
		return mSharedPreferences.getBoolean(mContext.getString(R.string.auto_save_pref), true);
	}

	/**
	 * Shows an interstitial on a schedule kept in the last_ad_pref timestamp. Nothing happens when
	 * the your_true_app preference equals app_walkman_val (also its default) or when the default
	 * locale's country is JP.
	 */
	private void showInterstitialAd() {
		if (mContext.getString(R.string.app_walkman_val).equals(mSharedPreferences
				.getString(mContext.getString(R.string.your_true_app_pref), mContext.getString(R.string.app_walkman_val)))
			|| "JP".equals(Locale.getDefault().getCountry())) {
			Utils.logDebug("InterstitialAd:Exclusion");
			return;
		}

		long time = new Date().getTime();
		long firstInstallTime = 0;
		// If the package lookup fails, firstInstallTime stays 0 and the comparison below does not
		// block the ad logic.
		try {
			firstInstallTime = mContext.getPackageManager()
					.getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			Utils.logException(e);
		}
		if (time != firstInstallTime) {
			long lastAdTime = mSharedPreferences.getLong(mContext.getString(R.string.last_ad_pref), 0);
			int value = 0;
			// The time since the last recorded ad sets the chance. Under 15000 ms gives -1 and no
			// ad. From 15000 up to 1000000 ms draws 0 to 9, so one call in ten proceeds. At
			// 1000000 ms or more value stays 0, so an ad is always attempted, and that includes
			// the first run, when the preference reads 0.
			if (time - lastAdTime < 15000) {
				value = -1;
			} else if (time - lastAdTime < 1000000) {
				value = new Random().nextInt(10);
				Utils.logDebug("Omikuji:" + value);
			}

			if (value == 0) {
				// loadAd starts an asynchronous load, so the isLoaded check below is true only for
				// an ad loaded by an earlier call.
				if (mInterstitial != null && !mInterstitial.isLoaded()) {
					mInterstitial.loadAd(new AdRequest.Builder().build());
				}
				if (mInterstitial != null && mInterstitial.isLoaded()) {
					mInterstitial.show();
				}
				// The timestamp is stored whenever value was 0, even if no ad was ready, so the
				// following 15 s are skipped either way.
				SharedPreferences.Editor editor = mSharedPreferences.edit();
				editor.putLong(mContext.getString(R.string.last_ad_pref), time);
				editor.apply();
			}
		}
	}

	/**
	 * Maps the metadata to a file through Utils.getFileFromMetadata and wraps it as a file URI;
	 * null when that lookup returns null.
	 */
	private Uri getUriFromMetadata(String artist, String title, String album) {
		File file = Utils.getFileFromMetadata(mContext, artist, title, album);
		if (file != null) {
			return Uri.fromFile(file);
		}
		return null;
	}

	/**
	 * Passes -1 as duration, which makes setMusicInfo take the duration from MediaStore or the
	 * media file.
	 */
	void setLyrics(Uri uri, String artist, String title, String album,
				   boolean hasInternet) throws OutOfMemoryError {
		setLyrics(uri, artist, title, album, -1, hasInternet);
	}

	/**
	 * Resolves the track, then fills the lyrics view in this order. Stored lyrics come first. The
	 * no_song text follows when no title was found. A web search runs when hasInternet is true and
	 * the auto_search preference is on (default on). Otherwise the view shows no_lyrics.
	 */
	void setLyrics(Uri uri, String artist, String title, String album,
				   long duration, boolean hasInternet) throws OutOfMemoryError {
		setMusicInfo(uri, artist, title, album, duration);

		if (mLyrics != null) {
			mLyricsText.setText(mLyrics);
		} else if (TextUtils.isEmpty(mTitle)) {
			mLyricsText.setText(mContext.getString(R.string.no_song));
		} else if (hasInternet && mSharedPreferences
				.getBoolean(mContext.getString(R.string.auto_search_pref), true)) {
			mLyricsText.setText(mContext.getString(R.string.loading_lyrics));
			// Same artist choice as getArtistNew: the album-artist form unless the preference is
			// off.
			if (mSharedPreferences.getBoolean(mContext.getString(R.string.use_albumartist_pref), true)) {
				getLyricsFromWeb(mArtist, mTitle);
			} else {
				getLyricsFromWeb(mTrackArtist, mTitle);
			}
			// The search may show its cleaned query as the title, so the check compares with that.
			final String searchedTitle = mTitle;
			// new Handler() binds to the calling thread's Looper, so this must be called on a
			// thread with a Looper, such as the main thread, and the check later runs there.
			Handler handler = new Handler();
			Runnable check = new Runnable() {
				@Override
				public void run() {
					// After 10 s, view text under 12 characters is treated as no result. A changed
					// mTitle means another track was set in the meantime, and then the check does
					// nothing.
					if (searchedTitle.equals(mTitle) && mLyricsText.getText().toString().length() < 12) {
						mLyricsText.setText(mContext.getString(R.string.no_lyrics));
						if (new LyricsCandidate().getListSize() > 0) {
							Toast.makeText(getContext(), getContext()
									.getString(R.string.exist_candidate), Toast.LENGTH_LONG).show();
						}
					}
				}
			};
			handler.postDelayed(check, 10000);
		} else {
			mLyricsText.setText(mContext.getText(R.string.no_lyrics));
		}
	}

	/**
	 * Overload passing -1 so the duration is looked up.
	 */
	private void setMusicInfo(Uri uri, String artist, String title,
							  String album) throws OutOfMemoryError {
		setMusicInfo(uri, artist, title, album, -1);
	}

	/**
	 * Rebuilds all track fields from scratch. Artist, title and album each keep the first
	 * non-empty value from the caller, the MediaStore row, MediaMetadataRetriever and the
	 * jaudiotagger tag, in that order. Lyrics come from a sibling .lrc file, then the tag, and the
	 * database may override or mark them. Finally the now_playing_* preferences are written, the
	 * info view gets a source label and the artwork is shown or hidden.
	 */
	private void setMusicInfo(Uri uri, String artist, String title,
							  String album, long duration) throws OutOfMemoryError {
		// Reset first, so no value from the previous track survives a lookup that fails partway.
		mTrackUri = null;
		mTrackFile = null;
		mTrackArtist = null;
		mArtist = null;
		mTitle = null;
		mAlbum = null;
		mInfoString = null;
		// Five minutes in milliseconds; kept when neither the caller nor any lookup gives a
		// positive duration.
		mDuration = 300000;
		mLyrics = null;

		// Source of the lyrics: 10 tag, 20 database, 30/35 conflict, 40 lrc file, -20 marked as having none
		int status = 0;
		// With no URI the track is located by artist, title and album. If that also fails, only
		// the caller's strings and the database read below are used.
		if (uri == null) {
			uri = getUriFromMetadata(artist, title, album);
		}
		File localFile = null;
		if (uri != null) {
			String scheme = uri.getScheme();
			// For a file URI the path becomes the local file and is looked up in MediaStore by its
			// DATA column, to get a content URI for the metadata queries below.
			if ("file".equals(scheme)) {
				String audioPath = uri.getPath();
				localFile = new File(audioPath);
				try {
					Cursor cursor = mContext.getContentResolver()
							.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.MediaColumns.DATA + " = ?",
									new String[] {audioPath}, null);
					if (cursor != null && cursor.moveToFirst()) {
						int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
						// An _ID of 0 counts as not found, and the metadata lookup is tried
						// instead. With no matching row mTrackUri stays null, so only the .lrc
						// file and the tag of the local file are read.
						if (id != 0) {
							mTrackUri = ContentUris.withAppendedId(
									MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
						} else {
							mTrackUri = getUriFromMetadata(artist, title, album);
						}
					}
					if (cursor != null) {
						cursor.close();
					}
				} catch (SecurityException | IllegalArgumentException e) {
					Utils.logException(e);
				}
			} else if ("content".equals(scheme)) {
				// Content URIs are used as given; any other scheme leaves both mTrackUri and
				// localFile null.
				mTrackUri = uri;
			}
		}

		String albumArtist = null;
		byte[] albumArt = null;
		if (mTrackUri != null) {
			try {
				// Any RuntimeException from the query, such as a missing column from
				// getColumnIndexOrThrow, is logged and skipped, so the retriever below still runs.
				Cursor cursor = mContext.getContentResolver().query(mTrackUri, new String[] {
						MediaStore.MediaColumns.DATA,
						MediaStore.Audio.Media.ARTIST,
						MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.ALBUM,
						MediaStore.Audio.Media.DURATION
				}, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					// A local file is taken from the DATA path only when none was set from a file
					// URI earlier.
					if (localFile == null) {
						localFile = new File(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
						if (!localFile.exists()) {
							// If the raw path does not exist it is URL-decoded as UTF-8: a DATA
							// value of /music/My%20Song.mp3 becomes /music/My Song.mp3. The
							// decoded path is used whether or not that file exists.
							try {
								String filePath = URLDecoder.decode(cursor.getString(cursor
										.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)), "UTF-8");
								localFile = new File(filePath);
							} catch (UnsupportedEncodingException e) {
								Utils.logException(e);
							}
						}
					}
					// Caller values win; MediaStore only fills values that are null or empty.
					if (TextUtils.isEmpty(artist)) {
						artist = cursor.getString(cursor
								.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
					}
					if (TextUtils.isEmpty(title)) {
						title = cursor.getString(cursor
								.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
					}
					if (TextUtils.isEmpty(album)) {
						album = cursor.getString(cursor
								.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
					}
					// A negative duration means unknown. A 0 from the caller is kept here, and
					// later the 300000 default stands in for it.
					if (duration < 0) {
						duration = cursor.getLong(cursor
								.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
					}
				}
				if (cursor != null) {
					cursor.close();
				}
			} catch (RuntimeException e) {
				Utils.logException(e);
			}
			// The retriever reads the file's own metadata. It fills the remaining gaps and always
			// supplies the album artist and the embedded picture. It parses the duration only when
			// it is still unknown, and a missing value there makes Long.parseLong throw, which is
			// logged and ends this block.
			MediaMetadataRetriever retriever = null;
			try {
				retriever = new MediaMetadataRetriever();
				retriever.setDataSource(mContext, mTrackUri);
				if (TextUtils.isEmpty(artist)) {
					artist = retriever.extractMetadata(
							MediaMetadataRetriever.METADATA_KEY_ARTIST);
				}
				albumArtist = retriever.extractMetadata(
						MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
				if (TextUtils.isEmpty(title)) {
					title = retriever.extractMetadata(
							MediaMetadataRetriever.METADATA_KEY_TITLE);
				}
				if (TextUtils.isEmpty(album)) {
					album = retriever.extractMetadata(
							MediaMetadataRetriever.METADATA_KEY_ALBUM);
				}
				albumArt = retriever.getEmbeddedPicture();
				if (duration < 0) {
					duration = Long.parseLong(retriever.extractMetadata(
							MediaMetadataRetriever.METADATA_KEY_DURATION));
				}
				retriever.release();
			} catch (RuntimeException | IOException e) { // release() declares IOException from API 29
				Utils.logException(e);
			}
		}
		// Only a positive duration replaces the 300000 default.
		if (duration > 0) {
			mDuration = duration;
		}
		String lyrics = null;
		// A sibling .lrc file has top priority. Status 40 keeps the tag text out and stops the
		// database from overriding it, except for the no-lyrics mark.
		if (localFile != null) {
			mTrackFile = localFile;
			lyrics = readLrcFile(localFile);
			if (!TextUtils.isEmpty(lyrics)) {
				status = 40;
			}
		}
		try {
			TagOptionSingleton.getInstance().setAndroid(true);
			Tag tag = null;
			if (localFile != null) {
				// An exception while reading or parsing the tag ends this block and is logged.
				// Values gathered before it are kept.
				tag = AudioFileIO.read(localFile).getTag();
			}
			if (tag != null) {
				if (TextUtils.isEmpty(artist)) {
					artist = tag.getFirst(FieldKey.ARTIST);
				}
				if (TextUtils.isEmpty(albumArtist)) {
					albumArtist = tag.getFirst(FieldKey.ALBUM_ARTIST);
				}
				if (TextUtils.isEmpty(title)) {
					title = tag.getFirst(FieldKey.TITLE);
				}
				if (TextUtils.isEmpty(album)) {
					album = tag.getFirst(FieldKey.ALBUM);
				}
				// SYLT (synchronised lyrics) frames are parsed only when no .lrc text was found.
				if (TextUtils.isEmpty(lyrics)) {
					Iterator<TagField> it = tag.getFields();
					while (it.hasNext()) {
						TagField tf = it.next();
						if (tf.getId().contains("SYLT")) {
							// Hex-dump the SYLT frame with an 'X' before each byte, strip the timestamps and decode the text
							String hex = String.copyValueOf(Hex.encodeHex(tf.getRawContent()));
							StringBuilder sb = new StringBuilder(hex);
							// Walks from the last byte backwards, so each insert leaves the
							// earlier positions unchanged. "41000a" becomes "X41X00X0a": three
							// characters per byte, with byte k starting at 3k.
							for (int i = 0; i < hex.length() / 2; i++) {
								sb.insert(hex.length() - (i * 2) - 2, 'X');
							}
							hex = sb.toString();
							if (hex.length() > 20) {
								// Characters 30 to 32 hold the 11th byte. When it is 00 the text
								// is read as single-byte ISO-8859-1 after skipping the first 17
								// bytes (51 characters). Any other value is handled as UTF-16
								// after skipping 18 bytes (54 characters).
								if (hex.substring(30, 33).equals("X00")) {
									hex = hex.substring(51);
									// Each 00 byte plus the four bytes after it (12 characters)
									// becomes a newline. "X41X00X00X00X03Xe8X42" turns into
									// "X41X0aX42", then "410a42", which decodes as "A\nB".
									hex = hex.replaceAll("X00[0-9a-fX]{12}", "X0a").replace("X", "");
									String text = new String(Hex.decodeHex(hex.toCharArray()), "ISO-8859-1");
									// Text of 12 characters or fewer is ignored. A later SYLT
									// frame that passes the check replaces an earlier one.
									if (text.length() > 12) {
										lyrics = text.trim();
									}
								} else {
									hex = hex.substring(54);
									if (hex.contains("XffXfe")) {
										// With the FF FE byte-order mark the text is UTF-16LE.
										// Each 00 00 pair plus the four bytes after it becomes 0A
										// 00, a little-endian newline, and every mark is removed.
										hex = hex.replaceAll("X00X00[0-9a-fX]{12}", "X0aX00").replace("XffXfe", "").replace("X", "");
										String text = new String(Hex.decodeHex(hex.toCharArray()), "UTF-16LE");
										if (text.length() > 12) {
											lyrics = text.trim();
										}
									} else if (hex.contains("XfeXff")) {
										// FE FF marks big-endian, so the newline is written as 00
										// 0A instead.
										hex = hex.replaceAll("X00X00[0-9a-fX]{12}", "X00X0a").replace("XfeXff", "").replace("X", "");
										String text = new String(Hex.decodeHex(hex.toCharArray()), "UTF-16BE");
										if (text.length() > 12) {
											lyrics = text.trim();
										}
									} else {
										// Without a mark the bytes go to Java's UTF-16 decoder,
										// which reads big-endian when no byte-order mark is
										// present.
										hex = hex.replaceAll("X00X00[0-9a-fX]{12}", "X00X0a").replace("X", "");
										String text = new String(Hex.decodeHex(hex.toCharArray()), "UTF-16");
										if (text.length() > 12) {
											lyrics = text.trim();
										}
									}
								}
							}
						}
					}
					if (!TextUtils.isEmpty(lyrics)) {
						status = 10;
					}
				}
				// Falls back to the tag's LYRICS field when neither the .lrc file nor a SYLT frame
				// gave any text.
				if (TextUtils.isEmpty(lyrics)) {
					lyrics = tag.getFirst(FieldKey.LYRICS);
					if (!TextUtils.isEmpty(lyrics)) {
						status = 10;
					}
				}
				// Tag artwork is used only when the retriever found no embedded picture.
				Artwork artwork = tag.getFirstArtwork();
				if (albumArt == null && artwork != null) {
					albumArt = artwork.getBinaryData();
				}
			}
		} catch (Exception e) {
			Utils.logException(e);
		}
		// mArtist prefers the album artist. makeSongInfo below still gets both, so it can show the
		// pair.
		mTrackArtist = artist;
		if (!TextUtils.isEmpty(albumArtist)) {
			mArtist = albumArtist;
		} else {
			mArtist = artist;
		}
		mTitle = title;
		mAlbum = album;
		// Stores the resolved track under the now_playing_* keys; the URI key is set to null when
		// no track URI was found.
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		if (mTrackUri != null) {
			editor.putString("now_playing_uri", mTrackUri.toString());
		} else {
			editor.putString("now_playing_uri", null);
		}
		editor.putString("now_playing_artist", mTrackArtist);
		editor.putString("now_playing_title", mTitle);
		editor.putString("now_playing_album", mAlbum);
		editor.putLong("now_playing_duration", mDuration);
		editor.apply();
		new LyricsCandidate().refresh(mTitle);
		// The database is read with the track artist. A no_lyrics_mark value there overrides every
		// other source, and the mark text itself becomes the lyrics with status -20.
		String trackArtistDbLyrics = Utils.readInDatabase(mContext, mSharedPreferences, mTrackArtist, mTitle);
		String dblyrics = null;
		if (mContext.getString(R.string.no_lyrics_mark).equals(trackArtistDbLyrics)) {
			status = -20;
			dblyrics = trackArtistDbLyrics;
		} else if (status != 40) {
			// Otherwise an .lrc result (40) is left alone. When the save_location preference is
			// only-database (also its default), database text wins over tag text and is labelled
			// as a conflict (35), while database text alone gives 20.
			if (mContext.getString(R.string.save_location_only_database_val)
					.equals(mSharedPreferences
							.getString(mContext.getString(R.string.save_location_pref), mContext
									.getString(R.string.save_location_only_database_val)))) {
				if (!TextUtils.isEmpty(lyrics)) {
					if (!TextUtils.isEmpty(trackArtistDbLyrics)) {
						status = 35;
						dblyrics = trackArtistDbLyrics;
					}
				} else if (!TextUtils.isEmpty(trackArtistDbLyrics)) {
					status = 20;
					dblyrics = trackArtistDbLyrics;
				}
			} else {
				// For any other save location tag text wins. An entry stored under the
				// album-artist form only adds the conflict label (30). Without tag text, the
				// track-artist entry is used with status 20.
				if (!TextUtils.isEmpty(lyrics)) {
					String albumArtistDbLyrics = Utils.readInDatabase(mContext, mSharedPreferences, mArtist, mTitle);
					if (!TextUtils.isEmpty(albumArtistDbLyrics)) {
						status = 30;
					}
				} else if (!TextUtils.isEmpty(trackArtistDbLyrics)) {
					status = 20;
					dblyrics = trackArtistDbLyrics;
				}
			}
		}
		if (!TextUtils.isEmpty(dblyrics)) {
			lyrics = dblyrics;
		}
		if (!TextUtils.isEmpty(lyrics)) {
			// A lone carriage return becomes a newline while CRLF is kept: "a\rb\r\nc" becomes
			// "a\nb\r\nc".
			mLyrics = lyrics.replaceAll("\r(?!(\n))", "\n");
		}

		// mInfoString keeps the plain artist/title text, and only the view also gets the source
		// label. Status 0 (nothing found) and -20 add no label.
		if (mInfoText != null) {
			String info = makeSongInfo(artist, albumArtist, title);
			mInfoString = info;
			if (status == 10) {
				info += "\n[" + mContext.getString(R.string.save_location_only_tag) + "]";
			} else if (status == 20) {
				info += "\n[" + mContext.getString(R.string.save_location_only_database) + "]";
			} else if (status == 30) {
				info += "\n[" + mContext.getString(R.string.save_location_only_tag) + "(" + mContext.getString(R.string.lyrics_conflict) + ")]";
			} else if (status == 35) {
				info += "\n[" + mContext.getString(R.string.save_location_only_database) + "(" + mContext.getString(R.string.lyrics_conflict) + ")]";
			} else if (status == 40) {
				info += "\n[" + mContext.getString(R.string.location_lrc_file) + "]";
			}
			mInfoText.setText(info);
		}
		if (mInfoArtwork != null) {
			// With the show_small_artwork preference on (default) the picture is downsampled
			// towards 500 px, otherwise it is decoded at full size. No picture hides the view.
			if (albumArt != null) {
				if (mSharedPreferences.getBoolean(mContext.getString(R.string.show_small_artwork_pref), true)) {
					mInfoArtwork.setImageBitmap(loadSavedSizeBitmap(500, albumArt));
				} else {
					mInfoArtwork.setImageBitmap(BitmapFactory.decodeByteArray(albumArt, 0, albumArt.length));
				}
				mInfoArtwork.setVisibility(View.VISIBLE);
			} else {
				mInfoArtwork.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Decodes only the image bounds first, then decodes again with a sample size that brings the
	 * longer side down to about size pixels or somewhat more.
	 */
	private Bitmap loadSavedSizeBitmap(int size, byte[] artwork) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(artwork, 0, artwork.length, options);
		int imageWidth = options.outWidth;
		int imageHeight = options.outHeight;
		if (size < Math.max(imageWidth, imageHeight)) {
			// For a 1200x800 image with size 500 the factor is 1200/500+1 = 3, and a 500x500 image
			// is not sampled at all. The decoder may round the factor down to a power of two, so 3
			// acts as 2 and yields 600x400.
			options.inSampleSize = Math.max(imageWidth, imageHeight) / size + 1;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(artwork, 0, artwork.length, options);
	}

	/**
	 * Resolves the track like setLyrics but never searches the web. The view shows stored lyrics,
	 * else an intent_lyrics extra longer than 20 characters, else no_lyrics. A null mediaUri makes
	 * setMusicInfo locate the file from the metadata.
	 */
	void refreshLyricsService(String mediaUri, String artist, String title,
							  String album, Intent serviceReqIntent) {
		if (mediaUri != null) {
			setMusicInfo(Uri.parse(mediaUri), artist, title, album);
		} else {
			setMusicInfo(null, artist, title, album);
		}
		if (mLyrics != null) {
			mLyricsText.setText(mLyrics);
		} else if (serviceReqIntent != null) {
			String lyrics = serviceReqIntent.getStringExtra("intent_lyrics");
			if (lyrics != null && lyrics.length() > 20) {
				mLyricsText.setText(lyrics);
			} else {
				mLyricsText.setText(mContext.getText(R.string.no_lyrics));
			}
		} else {
			mLyricsText.setText(mContext.getText(R.string.no_lyrics));
		}
	}

	/**
	 * Same without an intent, so missing local lyrics show no_lyrics.
	 */
	void refreshLyricsService(String mediaUri, String artist, String title,
							  String album) {
		refreshLyricsService(mediaUri, artist, title, album, null);
	}

	/**
	 * Starts a web search regardless of the auto_search preference or connectivity, though the
	 * 2000 ms guard in getLyricsFromWeb can still skip it. The view shows the loading text in the
	 * meantime.
	 */
	void searchLyricsService(String mediaUri, String artist, String title,
							 String album) {
		if (mediaUri != null) {
			setMusicInfo(Uri.parse(mediaUri), artist, title, album);
		} else {
			setMusicInfo(null, artist, title, album);
		}
		mLyricsText.setText(mContext.getString(R.string.loading_lyrics));
		Handler handler = new Handler();
		Runnable check = new Runnable() {
			@Override
			public void run() {
				// Ten seconds later, text under 12 characters falls back to the local lyrics if
				// any, else to no_lyrics. This check does not compare titles.
				if (mLyricsText.getText().toString().length() < 12) {
					if (mLyrics != null) {
						mLyricsText.setText(mLyrics);
					} else {
						mLyricsText.setText(mContext.getString(R.string.no_lyrics));
					}
				}
			}
		};
		if (mSharedPreferences.getBoolean(mContext.getString(R.string.use_albumartist_pref), true)) {
			getLyricsFromWeb(mArtist, mTitle);
		} else {
			getLyricsFromWeb(mTrackArtist, mTitle);
		}
		handler.postDelayed(check, 10000);
	}

	/**
	 * Looks for a file next to the audio file with its last extension replaced by .lrc, decodes it
	 * with a guessed charset and strips time tags. Returns null when the file is absent or reading
	 * fails.
	 */
	private String readLrcFile(File audioFile) throws OutOfMemoryError {
		// "song.mp3" gives "song.lrc" and "a.b.flac" gives "a.b.lrc"; only the final extension is
		// replaced.
		File lrcFile = new File(audioFile.getParentFile(), audioFile.getName().replaceFirst("\\.[^.]+$", ".lrc"));
		if (lrcFile.exists()) {
			try {
				FileInputStream fis = new FileInputStream(lrcFile);
				InputStream is = new BufferedInputStream(fis);
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int bytesRead;
				while ((bytesRead = is.read(buf)) >= 0) {
					bao.write(buf, 0, bytesRead);
				}
				is.close();
				byte[] b = bao.toByteArray();
				String text;
				// A charset is accepted when decoding and re-encoding gives back the same bytes.
				// Shift_JIS is tried before UTF-8, so a file valid in both is read as Shift_JIS.
				byte[] rb = new String(b, "Shift_JIS").getBytes("Shift_JIS");
				byte[] ru = new String(b, "UTF8").getBytes("UTF8");
				if (Arrays.equals(rb, b)) {
					text = new String(b, "Shift_JIS");
				} else if (Arrays.equals(ru, b)) {
					text = new String(b, "UTF8");
				} else {
					// When neither round trip matches, UniversalDetector guesses the charset from
					// the whole byte array; with no guess the text is read as UTF-8.
					UniversalDetector detector = new UniversalDetector(null);
					detector.handleData(b, 0, b.length);
					detector.dataEnd();
					String detectedCharset = detector.getDetectedCharset();
					detector.reset();
					if (detectedCharset != null && detectedCharset.length() > 0) {
						text = new String(b, detectedCharset);
					} else {
						text = new String(b, "UTF8");
					}
				}
				// Removes bracketed tags that start and end with two digits: "[01:23.45]Hello"
				// becomes "Hello", while "[ar:Name]" stays. Because the dot does not match a
				// newline, a tag never spans lines.
				return text.replaceAll("\\[\\d{2}.*?\\d{2}\\]", "");
			} catch (Exception e) {
				Utils.logException(e);
			}
		}
		return null;
	}

	/**
	 * Builds "artist\ntitle", adding a differing album artist in parentheses: ("X", "Y", "T")
	 * gives "X (Y)\nT". An empty artist falls back to the album artist, then to the no_artist
	 * text, and an empty title falls back to no_title.
	 */
	private String makeSongInfo(String artist, String albumArtist,
								String title) {
		if (!TextUtils.isEmpty(artist)) {
			if (!TextUtils.isEmpty(albumArtist) && !albumArtist.equals(artist)) {
				artist += " (" + albumArtist + ")";
			}
		} else {
			if (!TextUtils.isEmpty(albumArtist)) {
				artist = albumArtist;
			} else {
				artist = mContext.getString(R.string.no_artist);
			}
		}
		String ret = artist + "\n";
		if (!TextUtils.isEmpty(title)) {
			ret += title;
		} else {
			ret += mContext.getString(R.string.no_title);
		}
		return ret;
	}

	/**
	 * Starts the background lookups for up to three configured sources. A call within 2000 ms of
	 * the last search that started is ignored, and mLastSearchTime is not updated then.
	 */
	void getLyricsFromWeb(String searchArtist, String searchTitle) {
		long time = System.currentTimeMillis();
		if (time - mLastSearchTime < 2000) {
			Utils.logDebug("Double Search");
			return;
		} else {
			mLastSearchTime = time;
		}
		// The ad check and the candidate reset happen only for searches that pass the 2000 ms
		// guard.
		showInterstitialAd();
		new LyricsCandidate().clearLyrics();
		// Both query parts go through Utils.getAccurateQuery; the boolean is true for the artist
		// and false for the title.
		searchArtist = Utils.getAccurateQuery(mContext, mSharedPreferences, searchArtist, true);
		searchTitle = Utils
				.getAccurateQuery(mContext, mSharedPreferences, searchTitle, false);
		// Defaults when the route preferences are unset: english_1_val, english_2_val and
		// comprehensive_1_val.
		String searchRoute1 = mSharedPreferences
				.getString(mContext.getString(R.string.lyrics_database_1_pref), mContext
						.getString(R.string.english_1_val));
		String searchRoute2 = mSharedPreferences
				.getString(mContext.getString(R.string.lyrics_database_2_pref), mContext
						.getString(R.string.english_2_val));
		String searchRoute3 = mSharedPreferences
				.getString(mContext.getString(R.string.lyrics_database_3_pref), mContext
						.getString(R.string.comprehensive_1_val));
		// With no track URI, the normalized query becomes the displayed metadata. Artist and album
		// artist are equal, so no parenthesised album artist is shown. This comes before the sources
		// start, since each drops a result whose title is no longer the shown one.
		if (mTrackUri == null) {
			mTrackArtist = searchArtist;
			mArtist = searchArtist;
			mTitle = searchTitle;
			mInfoString = makeSongInfo(searchArtist, searchArtist, searchTitle);
		}
		getLyricsFromDatabase(searchRoute1, searchArtist, searchTitle);
		// Equal routes start one task: routes (A, A, B) and (A, B, A) both run A and B once each.
		if (!searchRoute1.equals(searchRoute2)) {
			getLyricsFromDatabase(searchRoute2, searchArtist, searchTitle);
		}
		if (!searchRoute1.equals(searchRoute3) && !searchRoute2.equals(searchRoute3)) {
			getLyricsFromDatabase(searchRoute3, searchArtist, searchTitle);
		}
	}

	/**
	 * Clears the lyrics view and runs all 16 source tasks with DEBUG_MODE as both arguments.
	 * execute() uses AsyncTask's serial executor, so they run one after another, unlike the thread
	 * pool used by normal searches.
	 */
	void getLyricsFromWebDebug() {
		mLyricsText.setText("");
		new LyricGetFromMusixmatch(this, "DEBUG_MODE", "DEBUG_MODE").execute();
		new LyricGetFromAzlyrics(this, "DEBUG_MODE", "DEBUG_MODE").execute();
		new LyricGetFromLyricscom(this, "DEBUG_MODE", "DEBUG_MODE").execute();
		new LyricGetFromLyricsfreak(this, "DEBUG_MODE", "DEBUG_MODE").execute();
		new LyricGetFromJlyric(this, "DEBUG_MODE", "DEBUG_MODE").execute();
		new LyricGetFromPetitlyrics(this, "DEBUG_MODE", "DEBUG_MODE").execute();
		new LyricGetFromMojim(this, "DEBUG_MODE", "DEBUG_MODE").execute();
		new LyricGetFromLyricscokr(this, "DEBUG_MODE", "DEBUG_MODE").execute();
		new LyricGetFromLyricsmint(this, "DEBUG_MODE", "DEBUG_MODE").execute();
		new LyricGetFromLyricsted(this, "DEBUG_MODE", "DEBUG_MODE").execute();
		new LyricGetFromLiriklaguindonesia(this, "DEBUG_MODE", "DEBUG_MODE").execute();
		new LyricGetFromMusica(this, "DEBUG_MODE", "DEBUG_MODE").execute();
		new LyricGetFromVagalume(this, "DEBUG_MODE", "DEBUG_MODE").execute();
		new LyricGetFromSongteksten(this, "DEBUG_MODE", "DEBUG_MODE").execute();
		new LyricGetFromMegalyrics(this, "DEBUG_MODE", "DEBUG_MODE").execute();
		new LyricGetFromTestimania(this, "DEBUG_MODE", "DEBUG_MODE").execute();
	}

	/**
	 * Starts the one source task whose preference value equals database; a value that matches no
	 * branch starts nothing. Every branch uses AsyncTask.THREAD_POOL_EXECUTOR, so the chosen
	 * sources fetch in parallel.
	 */
	private void getLyricsFromDatabase(String database, String artist,
									   String title) {
		// A RejectedExecutionException, thrown when the pool cannot accept more work, leads to one
		// more attempt, and any exception from that attempt is only logged. The same pattern
		// repeats in every branch.
		if (mContext.getString(R.string.comprehensive_1_val).equals(database)) {
			LyricGetFromMusixmatch lyricGet = new LyricGetFromMusixmatch(this, artist, title);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		} else if (mContext.getString(R.string.english_1_val).equals(database)) {
			// english_1_val is the default first route in getLyricsFromWeb.
			LyricGetFromAzlyrics lyricGet = new LyricGetFromAzlyrics(this, artist, title);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		} else if (mContext.getString(R.string.english_2_val).equals(database)) {
			// english_2_val is the default second route.
			LyricGetFromLyricscom lyricGet = new LyricGetFromLyricscom(this, artist, title);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		} else if (mContext.getString(R.string.english_3_val).equals(database)) {
			// english_3_val is no route's default, so this task runs only when a route preference
			// selects it.
			LyricGetFromLyricsfreak lyricGet = new LyricGetFromLyricsfreak(this, artist, title);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		} else if (mContext.getString(R.string.japanese_1_val).equals(database)) {
			LyricGetFromJlyric lyricGet = new LyricGetFromJlyric(this, artist, title);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		} else if (mContext.getString(R.string.japanese_2_val).equals(database)) {
			LyricGetFromPetitlyrics lyricGet = new LyricGetFromPetitlyrics(this, artist, title);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		} else if (mContext.getString(R.string.chinese_1_val).equals(database)) {
			LyricGetFromMojim lyricGet = new LyricGetFromMojim(this, artist, title);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		} else if (mContext.getString(R.string.korean_1_val).equals(database)) {
			LyricGetFromLyricscokr lyricGet = new LyricGetFromLyricscokr(this, artist, title);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		} else if (mContext.getString(R.string.indian_1_val).equals(database)) {
			LyricGetFromLyricsmint lyricGet = new LyricGetFromLyricsmint(this, artist, title);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		} else if (mContext.getString(R.string.indian_2_val).equals(database)) {
			LyricGetFromLyricsted lyricGet = new LyricGetFromLyricsted(this, artist, title);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		} else if (mContext.getString(R.string.indonesian_1_val).equals(database)) {
			LyricGetFromLiriklaguindonesia lyricGet = new LyricGetFromLiriklaguindonesia(this, artist, title);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		} else if (mContext.getString(R.string.spanish_1_val).equals(database)) {
			LyricGetFromMusica lyricGet = new LyricGetFromMusica(this, artist, title);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		} else if (mContext.getString(R.string.portuguese_1_val).equals(database)) {
			LyricGetFromVagalume lyricGet = new LyricGetFromVagalume(this, artist, title);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		} else if (mContext.getString(R.string.dutch_1_val).equals(database)) {
			LyricGetFromSongteksten lyricGet = new LyricGetFromSongteksten(this, artist, title);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		} else if (mContext.getString(R.string.russian_1_val).equals(database)) {
			LyricGetFromMegalyrics lyricGet = new LyricGetFromMegalyrics(this, artist, title);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		} else if (mContext.getString(R.string.italian_1_val).equals(database)) {
			LyricGetFromTestimania lyricGet = new LyricGetFromTestimania(this, artist, title);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		}
	}

	/**
	 * Same value-to-task mapping and single retry as getLyricsFromDatabase, but each task is built
	 * from a URL instead of an artist and title.
	 */
	void getLyricsFromDatabaseUrl(String database, String url) {
		if (mContext.getString(R.string.comprehensive_1_val).equals(database)) {
			LyricGetFromMusixmatch lyricGet = new LyricGetFromMusixmatch(this, url);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		} else if (mContext.getString(R.string.english_1_val).equals(database)) {
			LyricGetFromAzlyrics lyricGet = new LyricGetFromAzlyrics(this, url);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		} else if (mContext.getString(R.string.english_2_val).equals(database)) {
			LyricGetFromLyricscom lyricGet = new LyricGetFromLyricscom(this, url);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		} else if (mContext.getString(R.string.english_3_val).equals(database)) {
			LyricGetFromLyricsfreak lyricGet = new LyricGetFromLyricsfreak(this, url);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		} else if (mContext.getString(R.string.japanese_1_val).equals(database)) {
			LyricGetFromJlyric lyricGet = new LyricGetFromJlyric(this, url);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		} else if (mContext.getString(R.string.japanese_2_val).equals(database)) {
			LyricGetFromPetitlyrics lyricGet = new LyricGetFromPetitlyrics(this, url);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		} else if (mContext.getString(R.string.chinese_1_val).equals(database)) {
			LyricGetFromMojim lyricGet = new LyricGetFromMojim(this, url);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		} else if (mContext.getString(R.string.korean_1_val).equals(database)) {
			LyricGetFromLyricscokr lyricGet = new LyricGetFromLyricscokr(this, url);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		} else if (mContext.getString(R.string.indian_1_val).equals(database)) {
			LyricGetFromLyricsmint lyricGet = new LyricGetFromLyricsmint(this, url);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		} else if (mContext.getString(R.string.indian_2_val).equals(database)) {
			LyricGetFromLyricsted lyricGet = new LyricGetFromLyricsted(this, url);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		} else if (mContext.getString(R.string.indonesian_1_val).equals(database)) {
			LyricGetFromLiriklaguindonesia lyricGet = new LyricGetFromLiriklaguindonesia(this, url);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		} else if (mContext.getString(R.string.spanish_1_val).equals(database)) {
			LyricGetFromMusica lyricGet = new LyricGetFromMusica(this, url);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		} else if (mContext.getString(R.string.portuguese_1_val).equals(database)) {
			LyricGetFromVagalume lyricGet = new LyricGetFromVagalume(this, url);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		} else if (mContext.getString(R.string.dutch_1_val).equals(database)) {
			LyricGetFromSongteksten lyricGet = new LyricGetFromSongteksten(this, url);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		} else if (mContext.getString(R.string.russian_1_val).equals(database)) {
			LyricGetFromMegalyrics lyricGet = new LyricGetFromMegalyrics(this, url);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		} else if (mContext.getString(R.string.italian_1_val).equals(database)) {
			LyricGetFromTestimania lyricGet = new LyricGetFromTestimania(this, url);
			try {
				lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {
				try {
					lyricGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (Exception ex) {
					Utils.logException(ex);
				}
			}
		}
	}
}
