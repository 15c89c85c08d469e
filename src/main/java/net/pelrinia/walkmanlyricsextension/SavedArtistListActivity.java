/*
 * Lists the artist folders in the saved-lyrics directory and lets the user open or delete them. In
 * storage-permission-unnecessary mode the screen closes at once. Otherwise it asks for write
 * permission on Android 6 and later and rebuilds the list after a grant. A tap opens
 * SavedLyricsListActivity for that folder, a long press asks to delete that artist, and the menu
 * asks to delete everything. Confirmations come back through onPositiveClicked with the dialog id,
 * which deletes through DocumentFile and then rebuilds the list.
 */
package net.pelrinia.walkmanlyricsextension;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements the dialog listener so AlertDialogFragment can hand positive clicks back with the id
 * it was created with.
 */
public class SavedArtistListActivity extends Activity implements AlertDialogFragment.OnAlertClickedListener{
	private List<String> artistList;
	private ArrayAdapter<String> adapter;
	private ListView lv;
	/**
	 * Artist picked by the last long press. It is read when the id-2 dialog is confirmed, so it
	 * must be set before that dialog is shown.
	 */
	private String mDeleteArtist;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is set before setContentView so the inflated views use it; the stored default
		// is the light-blue value.
		SharedPreferences themePref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String mThemeValue = themePref.getString(getString(R.string.theme_pref), getString(R.string.theme_light_blue_val));
		// Exact matches for the plain dark and light values are tried before any contains test.
		// The contains tests then pick the first colour whose value occurs in the stored string,
		// and the last two catch plain dark or light inside a longer value. With no match, the
		// activity's declared theme stays.
		if (mThemeValue.equals(getString(R.string.theme_dark_val))){
			this.setTheme(R.style.DarkSearch);
		} else if (mThemeValue.equals(getString(R.string.theme_light_val))){
			this.setTheme(R.style.LightSearch);
		} else if (mThemeValue.contains(getString(R.string.theme_dark_blue_val))){
			this.setTheme(R.style.DarkBlueSearch);
		} else if (mThemeValue.contains(getString(R.string.theme_light_blue_val))){
			this.setTheme(R.style.LightBlueSearch);
		} else if (mThemeValue.contains(getString(R.string.theme_dark_green_val))){
			this.setTheme(R.style.DarkGreenSearch);
		} else if (mThemeValue.contains(getString(R.string.theme_light_green_val))){
			this.setTheme(R.style.LightGreenSearch);
		} else if (mThemeValue.contains(getString(R.string.theme_dark_red_val))){
			this.setTheme(R.style.DarkRedSearch);
		} else if (mThemeValue.contains(getString(R.string.theme_light_red_val))){
			this.setTheme(R.style.LightRedSearch);
		} else if (mThemeValue.contains(getString(R.string.theme_dark_val))){
			this.setTheme(R.style.DarkSearch);
		} else if (mThemeValue.contains(getString(R.string.theme_light_val))){
			this.setTheme(R.style.LightSearch);
		}
		
		setContentView(R.layout.activity_saved_artist_list);

		this.lv = findViewById(R.id.artistlist);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (pref.getBoolean(getString(R.string.storage_permission_unnecessary_mode_pref), false)) {
			Toast.makeText(this, getString(R.string.storage_permission_unnecessary_mode), Toast.LENGTH_LONG).show();
			// finish() does not end onCreate, so the setup is left here.
			finish();
			return;
		}
		
        if (getActionBar() != null){
        	setTitle(getString(R.string.title_saved_artist_list));
        }
		
		// Runtime permission applies from API 23. Request code 0 is the one
		// onRequestPermissionsResult checks, and the list is still built below without waiting.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
			}
		}

		updateAdapter();
		this.lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is the folder name, passed on as the ARTIST_DIR extra.
				String artist = (String) parent.getItemAtPosition(position);
				Intent intent = new Intent(getApplicationContext(), SavedLyricsListActivity.class);
				intent.putExtra("ARTIST_DIR", artist);
				startActivity(intent);
			}
		});

		this.lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				// Kept in a field because the confirmation arrives later in onPositiveClicked
				// carrying only the id 2.
				mDeleteArtist = (String) parent.getItemAtPosition(position);
				AlertDialogFragment dialog = AlertDialogFragment.newInstance(2, mDeleteArtist, getString(R.string.delete_saved_artist));
				dialog.show(getFragmentManager(), "delete_saved_artist");
				// Returning true consumes the long press, so no click follows it.
				return true;
			}
		});

		// The default here is the database-only value; with tag-only storage the
		// description_lyrics_file_list message is shown.
		String saveLocation = pref.getString(getString(R.string.save_location_pref), getString(R.string.save_location_only_database_val));
		if (getString(R.string.save_location_only_tag_val).equals(saveLocation)) {
			Toast.makeText(this, getString(R.string.description_lyrics_file_list), Toast.LENGTH_LONG).show();
		}

	}

	

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 0) {
			// An empty result array, as when the request is interrupted, counts as a denial and
			// closes the screen.
			if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, getString(R.string.need_permission), Toast.LENGTH_LONG).show();
				finish();
			} else {
				updateAdapter();
				Utils.logDebug("permission granted");
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_saved_artist_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_delete_all_lyrics) {
	        // Dialog id 0 selects delete-all in onPositiveClicked.
	        AlertDialogFragment dialog = AlertDialogFragment.newInstance(0, getString(R.string.confirm), getString(R.string.confirm_delete_saved_artist));
			dialog.show(getFragmentManager(), "delete_all_saved_lyrics");
		}
		return super.onOptionsItemSelected(item);
	}

	public void updateAdapter() {
		// Builds a fresh list on each call. If no lyrics directory is available, the method
		// returns before setAdapter, so the list view keeps its previous adapter, or has none on
		// the first call.
		artistList = new ArrayList<String>();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		DocumentFile lyricsDir = Utils.lyricsDirectory(this, pref);
		if (lyricsDir == null)
			return;

		DocumentFile[] files = lyricsDir.listFiles();
		if (files != null) {
			for (DocumentFile file : files) {
				// Only directories count as artists; plain files at the top level are skipped.
				if (file.isDirectory()) {
					artistList.add(file.getName());
				}
			}
		}

		// Natural String order, so names are sorted case-sensitively, with upper case before lower
		// case.
		Collections.sort(artistList);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, artistList);
		lv.setAdapter(adapter);
	}
	

	
	/**
	 * Depth-first: children are deleted before their directory. Child results are ignored, so the
	 * return value reports only whether df itself was deleted; a df that no longer exists gives
	 * false.
	 */
	private boolean recursiveDeleteDocumentFile(DocumentFile df) {
		if (!df.exists()) {
			return false;
		}

		if (df.isDirectory()) {
			DocumentFile[] children = df.listFiles();
			for (DocumentFile child : children) {
				recursiveDeleteDocumentFile(child);
			}
		}

		return df.delete();
	}
	
	@Override
	public void onPositiveClicked(int dataId) {
		// The directory is looked up again instead of being cached, so a change to the preference
		// since the list was built is followed.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		DocumentFile lyricsDir = Utils.lyricsDirectory(this, pref);
		if (lyricsDir == null) {
			Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
			return;
		}
		
		switch (dataId) {
		case 0: // All
		    // Deletes the lyrics directory itself along with its contents; updateAdapter runs
		    // after either outcome.
		    if(recursiveDeleteDocumentFile(lyricsDir)) {
		    	Toast.makeText(this, getString(R.string.success_removed), Toast.LENGTH_LONG).show();
		    } else {
		    	Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
		    }
			updateAdapter();
		    break;
		case 2: // One artist
			// findFile matches by name and returns null when the folder is already gone; that case
			// shows an error without rebuilding the list.
			DocumentFile target = lyricsDir.findFile(mDeleteArtist);
			if (target == null) {
				Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
				return;
			}
			
			if(recursiveDeleteDocumentFile(target)) {
				Toast.makeText(this, getString(R.string.success_removed), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
			}
			updateAdapter();
			break;

		}
	}
}
