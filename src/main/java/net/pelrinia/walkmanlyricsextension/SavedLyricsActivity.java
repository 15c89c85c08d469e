/*
 * Shows one saved lyrics entry, named by the artist and title extras of the launching intent, and
 * lets the user edit and store it again. The theme and text color are read from the default shared
 * preferences before and after the layout is inflated, the text is loaded with
 * Utils.readInDatabase, and the menu's save action writes it back with Utils.saveInDatabase under
 * the same artist and title.
 */
package net.pelrinia.walkmanlyricsextension;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

public class SavedLyricsActivity extends Activity {
	/**
	 * Disabled except between the edit and save menu actions, so the text is read-only by default.
	 */
	EditText editMain;
	/**
	 * Artist and title taken from the intent extras; they name the entry both when it is read in
	 * onCreate and when it is saved.
	 */
	String savedArtist;
	String savedTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String mThemeValue = sharedPreferences.getString(getString(R.string.theme_pref), getString(R.string.theme_light_blue_val));

		// The plain dark and light values are tested for exact equality first, then the rest by
		// substring in a fixed order, so a stored value containing several of these strings takes
		// the first matching branch; if none matches, setTheme is not called and the manifest
		// theme stays.
		if (mThemeValue.equals(getString(R.string.theme_dark_val))) {
			setTheme(R.style.DarkSearch);
		} else if (mThemeValue.equals(getString(R.string.theme_light_val))) {
			setTheme(R.style.LightSearch);
		} else if (mThemeValue.contains(getString(R.string.theme_dark_blue_val))) {
			setTheme(R.style.DarkBlueSearch);
		} else if (mThemeValue.contains(getString(R.string.theme_light_blue_val))) {
			setTheme(R.style.LightBlueSearch);
		} else if (mThemeValue.contains(getString(R.string.theme_dark_green_val))) {
			setTheme(R.style.DarkGreenSearch);
		} else if (mThemeValue.contains(getString(R.string.theme_light_green_val))) {
			setTheme(R.style.LightGreenSearch);
		} else if (mThemeValue.contains(getString(R.string.theme_dark_red_val))) {
			setTheme(R.style.DarkRedSearch);
		} else if (mThemeValue.contains(getString(R.string.theme_light_red_val))) {
			setTheme(R.style.LightRedSearch);
		} else if (mThemeValue.contains(getString(R.string.theme_dark_val))) {
			setTheme(R.style.DarkSearch);
		} else if (mThemeValue.contains(getString(R.string.theme_light_val))) {
			setTheme(R.style.LightSearch);
		}

		// Comes after setTheme so the inflated views pick up the chosen style.
		setContentView(R.layout.activity_saved_lyrics);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		savedArtist = getIntent().getStringExtra("ARTIST_DIR");
		savedTitle = getIntent().getStringExtra("TITLE_DIR");

		if(getActionBar() != null) {
			setTitle(getString(R.string.title_saved_lyrics));
		}

		TextView lyricsTextInfo = findViewById(R.id.lyrics_info);
		editMain = findViewById(R.id.lyrics_main_edit);

		editMain.setEnabled(false);

		// A text color preference other than the default value means a custom color stored as an
		// int, with gray 127,127,127 as fallback; otherwise light themes get dark gray 90,90,90
		// and all others light gray 200,200,200.
		if (!sharedPreferences.getString(getString(R.string.text_color_pref),
				getString(R.string.default_val)).equals(getString(R.string.default_val))) {
			int defaultTextColor = Color.rgb(127, 127, 127);
			int mTextColor = sharedPreferences.getInt(
					getString(R.string.text_color_int_pref), defaultTextColor);
			lyricsTextInfo.setTextColor(mTextColor);
			editMain.setTextColor(mTextColor);
		} else {
			if (mThemeValue.contains(getString(R.string.theme_light_val))) {
				lyricsTextInfo.setTextColor(Color.rgb(90, 90, 90));
				editMain.setTextColor(Color.rgb(90, 90, 90));
			} else {
				lyricsTextInfo.setTextColor(Color.rgb(200, 200, 200));
				editMain.setTextColor(Color.rgb(200, 200, 200));
			}
		}

		// Header holds artist and title on two lines.
		lyricsTextInfo.setText(savedArtist + "\n" + savedTitle);
		editMain.setText(Utils.readInDatabase(this, sharedPreferences,
				savedArtist, savedTitle));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_saved_lyrics, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Two separate ifs, not else-if, and every item still reaches super.
		if (itemId == R.id.menu_edit) {
			editMain.setEnabled(true);
		}
		if (itemId == R.id.menu_save_lyrics) {
			// Saves the current field text under the artist and title read in onCreate, then locks
			// the field again.
			Utils.saveInDatabase(this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), savedArtist, savedTitle, editMain.getText().toString());
			editMain.setEnabled(false);
		}
		return super.onOptionsItemSelected(item);
	}
}
