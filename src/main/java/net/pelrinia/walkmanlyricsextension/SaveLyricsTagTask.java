/*
 * Saves or removes a track's lyrics off the UI thread while a progress dialog the user cannot
 * dismiss is shown. The audio file is copied into the app cache, and its lyrics tag is edited
 * there with jaudiotagger. The edited copy is then written back over the track through the
 * document tree that holds it. If any step throws and lyrics were given, they go to a text file
 * under external storage instead, unless the save-location preference is tag-only. The result
 * string is shown as a toast, and a successful removal can trigger a refresh broadcast.
 */
package net.pelrinia.walkmanlyricsextension;

import android.app.ActivityManager;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;

/**
 * Params are artist, track and lyrics in that order, and an empty lyrics string means remove. The
 * fields are set once by the constructor and then read on both the UI thread and the background
 * thread.
 */
public class SaveLyricsTagTask extends AsyncTask<String, Void, String> {
	private Context mContext;
	private File mOrgFile;
	/**
	 * Directory document that must hold a file with the original's exact name, since the edited
	 * copy is written back through it.
	 */
	private DocumentFile mTrackDirectory;
	private FragmentManager mFragmentManager;
	private AlertDialogFragment mAlertDialog;

	SaveLyricsTagTask(Context context, File file, DocumentFile trackDirectory, FragmentManager fm) {
		mContext = context;
		mOrgFile = file;
		mTrackDirectory = trackDirectory;
		mFragmentManager = fm;
	}

	@Override
	protected void onPreExecute() {

		mAlertDialog = AlertDialogFragment.newInstance(-1, "", mContext.getString(R.string.saving_lyrics));
		mAlertDialog.setCancelable(false);
		// show can throw, for example once the fragment manager's state is saved; cancelling then
		// makes onCancelled run instead of onPostExecute, so no result toast appears.
		try {
			mAlertDialog.show(mFragmentManager, "lyrics_saving");
		} catch (Exception e) {
			Utils.logException(e);
			cancel(true);
		}

	}

	@Override
	protected String doInBackground(String... params) {

		String result = null;
		InputStream fis = null;
		OutputStream fos = null;
		String orgFileName = null;
		String uniqueFileName = null;
		InputStream is = null;
		OutputStream os = null;
		DocumentFile df = null;

		try {
			orgFileName = mOrgFile.getName();
			String ext = "";
			// lastIndexOf keeps only the final extension: "a.b.flac" gives ".flac", and a name
			// without a dot gives "". The cache name keeps this extension so the tag library can
			// pick the format from it.
			int dot = orgFileName.lastIndexOf(".");
			if (dot != -1) {
				ext = orgFileName.substring(dot);
			}

			// Hashing the canonical path gives each track its own cache name, so two tracks with
			// the same file name in different folders never share a copy.
			uniqueFileName = Utils.toMd5(mOrgFile.getCanonicalPath()) + ext;
			File cacheCopy = new File(mContext.getCacheDir(), uniqueFileName);
			// Set first, so finally deletes the cache copy also when the tag cannot be read.
			df = DocumentFile.fromFile(cacheCopy);

			fis = new FileInputStream(mOrgFile);
			fos = new FileOutputStream(cacheCopy);

			byte[] buf = new byte[4096];
			int bytesRead;
			while ((bytesRead = fis.read(buf, 0, 4096)) >= 0) {
				fos.write(buf, 0, bytesRead);
			}

			// Both streams are closed before the tag is read so the copy is fully flushed. Nulling
			// them stops finally from closing them a second time.
			fis.close();
			fis = null;
			fos.close();
			fos = null;

			// Android mode is set on the shared tag options before AudioFileIO reads the copy.
			TagOptionSingleton.getInstance().setAndroid(true);
			AudioFile audioFile = AudioFileIO.read(cacheCopy);
			// A file with no tag gets a default one, so setField below has a tag to write into.
			Tag fileTag = audioFile.getTagOrCreateAndSetDefault();

			if (params[2].length() == 0) {
				fileTag.deleteField(FieldKey.LYRICS);
			} else {
				fileTag.setField(FieldKey.LYRICS, params[2]);
			}
			// commit writes the changed tag into the cache copy only; the original is untouched
			// until the copy-back below.
			audioFile.commit();

			// Lookup is by exact name; a missing entry returns code 5212, and finally still
			// removes the cache copy.
			DocumentFile trackDocument = mTrackDirectory.findFile(orgFileName);
			if (trackDocument == null) {
				return mContext.getString(R.string.message_number) + "5212";
			}

			is = mContext.getContentResolver().openInputStream(df.getUri());
			// "wt" truncates, so a copy smaller than the original leaves none of its old bytes.
			os = mContext.getContentResolver().openOutputStream(trackDocument.getUri(), "wt");

			// Either resolver call can return null; that case returns code 5213 without throwing,
			// so it skips the text-file fallback.
			if (is == null || os == null) {
				return mContext.getString(R.string.message_number) + "5213";
			}

			while ((bytesRead = is.read(buf, 0, 4096)) >= 0) {
				os.write(buf, 0, bytesRead);
			}

			is.close();
			is = null;
			os.close();
			os = null;

			// Deleted here on success; finally deletes it on the paths that return early or throw.
			df.delete();

			if (params[2].length() == 0) {
				result = mContext.getString(R.string.success_removed);
			} else {
				result = mContext.getString(R.string.success_saved);
			}
		} catch (Exception e) {
			Utils.logException(e);
		} finally {

			// Removes any file in the track directory that has the cache copy's name.
			if (uniqueFileName != null && mTrackDirectory != null) {
				DocumentFile tempCopy = mTrackDirectory.findFile(uniqueFileName);
				if (tempCopy != null && tempCopy.exists()) {
					tempCopy.delete();
				}
			}

			if (df != null && df.exists()) {
				df.delete();
			}

			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					Utils.logException(e);
				}
			}

			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Utils.logException(e);
				}
			}

			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Utils.logException(e);
				}
			}

			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					Utils.logException(e);
				}
			}

		}

		// result is non-null only after a full write. The 5212 and 5213 returns leave the method
		// directly, so only an exception reaches the fallback below.
		if (result != null) {
			return result;
		}

		// Reached only after an exception. The default is the priority-tag value, so with no
		// stored preference the text file is written.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		String saveDestination = sharedPref.getString(
				mContext.getString(R.string.save_location_pref),
				mContext.getString(R.string.save_location_priority_tag_val));

		// With tag-only storage, a failed tag write is reported as code 5211, and no text file is
		// written.
		if (mContext.getString(R.string.save_location_only_tag_val).equals(saveDestination)) {
			return mContext.getString(R.string.message_number) + "5211";
		}

		// A removal that failed on the tag is not retried as a text-file delete; it also reports
		// 5211.
		if (params[2].length() > 0) {
			return saveDatabase(mContext, params[0], params[1], params[2]);
		} else {
			return mContext.getString(R.string.message_number) + "5211";
		}
	}

	@Override
	protected void onPostExecute(String result) {

		try {
			// dismiss can throw if the activity state was saved in the meantime; the dialog
			// reference is then just dropped.
			mAlertDialog.dismiss();
		} catch (Exception e) {
			mAlertDialog = null;
		}
		Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();

		// The refresh broadcast is sent only for a success_removed result, and only while
		// MainActivity is in front or the FloatingWindow service runs. setPackage limits delivery
		// to this app.
		if (mContext.getString(R.string.success_removed).equals(result)
				&& (MyLifecycleListener.getCurrentActivityName().equals(MainActivity.NAME) ||
				isServiceWorking())) {
			Intent intent = new Intent("net.pelrinia.walkmanlyricsextension.refresh");
			intent.setPackage(mContext.getPackageName());
			mContext.sendBroadcast(intent);
		}
	}

	@Override
	protected void onCancelled() {
		try {
			mAlertDialog.dismiss();
		} catch (Exception e) {
			mAlertDialog = null;
		}
	}

	/**
	 * Scans every running service for the FloatingWindow class name and returns true on the first
	 * match.
	 */
	private boolean isServiceWorking() {
		ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (FloatingWindow.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Works on <external storage>/<lyrics_directory>/<artist>/<track>.txt, with both names passed
	 * through Utils.toFileName. An empty track returns the cancel message before any file work.
	 */
	private String saveDatabase(Context context, String artist, String track, final String lyrics) {
		if (TextUtils.isEmpty(track)) {
			return context.getString(R.string.cancel_manual_search);
		}

		try {
			File sdlyricsDir = new File(Environment.getExternalStorageDirectory(),
					context.getString(R.string.lyrics_directory));
			File artistDir = new File(sdlyricsDir, Utils.toFileName(artist));
			if (!artistDir.exists()) {
				artistDir.mkdirs();
			}
			File file = new File(artistDir, Utils.toFileName(track) + ".txt");

			// An empty lyrics string deletes the file. If no file exists, control falls through to
			// the 5312 return at the end.
			if (lyrics.length() == 0) { // Delete the saved lyrics file
				if (file.exists()) {
					if (file.delete()) {
						return context.getString(R.string.success_removed);

					} else {
						return mContext.getString(R.string.error_number) + "5311";
					}
				}

			} else {
				// FileWriter truncates, so a shorter text fully replaces the old one. An exception
				// here also ends at code 5312.
				BufferedWriter bW = new BufferedWriter(new FileWriter(file));
				bW.write(lyrics);
				bW.close();

				// Writing the no-lyrics mark reports marked_nolyrics instead of success_saved.
				if (context.getString(R.string.no_lyrics_mark).equals(lyrics)) {
					return context.getString(R.string.marked_nolyrics);
				} else {
					return context.getString(R.string.success_saved);
				}
			}
		} catch (Exception e) {
			Utils.logException(e);
		}

		return mContext.getString(R.string.error_number) + "5312";
	}
}
