/*
 * Lists the saved lyrics titles of one artist, taken from the names of the .txt files in that
 * artist's folder under the lyrics directory. A tap opens SavedLyricsActivity for the chosen
 * title; a long press records the title in mDeleteTitle and shows a confirmation dialog. Its
 * positive button, handled in onPositiveClicked, stores empty text for that entry and rebuilds the
 * list with updateAdapter. The pending title is kept across recreation through the instance state.
 */
package net.pelrinia.walkmanlyricsextension;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SavedLyricsListActivity extends Activity implements AlertDialogFragment.OnAlertClickedListener
{
	/**
	 * Titles shown in the list, rebuilt from the folder on each updateAdapter call.
	 */
	private List<String> mliSaved;
	private String mDeleteTitle;
	private String mSavedArtist;
	private ArrayAdapter<String> mAdaSaved;
	private ListView mLvSaved;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String mThemeValue = sharedPreferences.getString(getString(R.string.theme_pref), getString(R.string.theme_light_blue_val));
		// Same theme selection as the other screens: exact matches for plain dark and light first,
		// then substring tests in order, and no setTheme call if nothing matches.
		if (mThemeValue.equals(getString(R.string.theme_dark_val)))
		{
			setTheme(R.style.DarkSearch);
		}
		else if (mThemeValue.equals(getString(R.string.theme_light_val)))
		{
			setTheme(R.style.LightSearch);
		}
		else if (mThemeValue.contains(getString(R.string.theme_dark_blue_val)))
		{
			setTheme(R.style.DarkBlueSearch);
		}
		else if (mThemeValue.contains(getString(R.string.theme_light_blue_val)))
		{
			setTheme(R.style.LightBlueSearch);
		}
		else if (mThemeValue.contains(getString(R.string.theme_dark_green_val)))
		{
			setTheme(R.style.DarkGreenSearch);
		}
		else if (mThemeValue.contains(getString(R.string.theme_light_green_val)))
		{
			setTheme(R.style.LightGreenSearch);
		}
		else if (mThemeValue.contains(getString(R.string.theme_dark_red_val)))
		{
			setTheme(R.style.DarkRedSearch);
		}
		else if (mThemeValue.contains(getString(R.string.theme_light_red_val)))
		{
			setTheme(R.style.LightRedSearch);
		}
		else if (mThemeValue.contains(getString(R.string.theme_dark_val)))
		{
			setTheme(R.style.DarkSearch);
		}
		else if (mThemeValue.contains(getString(R.string.theme_light_val)))
		{
			setTheme(R.style.LightSearch);
		}
		setContentView(R.layout.activity_saved_lyrics_list);

		mLvSaved = findViewById(R.id.lyricslist);

		mSavedArtist = getIntent().getStringExtra("ARTIST_DIR");
		// Stays empty until a long press picks an entry to delete; a recreated screen keeps the pick.
		mDeleteTitle = savedInstanceState != null ? savedInstanceState.getString("delete_title", "") : "";
		if(getActionBar() != null)
		{
			this.setTitle(getString(R.string.title_saved_lyrics_list) + " - " + mSavedArtist);
		}
		updateAdapter();

		mLvSaved.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position, long id)
			{
				// The item text is the file name without its .txt suffix and is passed on
				// unchanged as TITLE_DIR.
				String mSavedTitle = (String) listView.getItemAtPosition(position);
				Intent i = new Intent(SavedLyricsListActivity.this
						.getApplicationContext(), SavedLyricsActivity.class);
				i.putExtra("ARTIST_DIR", mSavedArtist);
				i.putExtra("TITLE_DIR", mSavedTitle);
				startActivity(i);
			}
		});

		mLvSaved.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> listView, View view, int position, long id)
			{
				mDeleteTitle = (String) listView.getItemAtPosition(position);
				// Dialog id 0 is the value onPositiveClicked checks for.
				AlertDialogFragment newFragment = AlertDialogFragment
						.newInstance(0, mDeleteTitle, getString(R.string.delete_saved_lyrics));
				newFragment.show(getFragmentManager(), "delete_saved_lyrics");
				// Returning true consumes the long press, so onItemClick does not also fire.
				return true;
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Keeps the pending title so a confirmation dialog restored after recreation still removes
		// the right entry.
		outState.putString("delete_title", mDeleteTitle);
	}

	/**
	 * Rebuilds the list from the artist's folder and attaches a new adapter; if the folder cannot
	 * be found, the list view keeps whatever adapter it already had.
	 */
	public void updateAdapter()
	{
		mliSaved = new ArrayList<>();

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		DocumentFile directory = null;
		try
		{
			// A null lyrics directory surfaces here as a NullPointerException and ends the refresh
			// early.
			directory = Utils.lyricsDirectory(this, sharedPreferences).findFile(mSavedArtist);
		}
		catch (NullPointerException e)
		{
			return;
		}
		if (directory == null)
		{
			return;
		}
		DocumentFile[] files = directory.listFiles();
		if (files != null)
		{
			for (DocumentFile f : files)
			{
				// Subfolders and files without the .txt ending are skipped.
				if (f.isFile() && f.getName().endsWith(".txt"))
				{
					// Drops the four-character suffix, so "Song.txt" becomes "Song".
					mliSaved.add(f.getName().substring(0, f.getName().length() - 4));
				}
			}
		}
		// Natural String order compares character codes, so uppercase titles sort before lowercase
		// ones ("Zed" before "abc").
		Collections.sort(mliSaved);

		mAdaSaved = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mliSaved);
		mLvSaved.setAdapter(mAdaSaved);
	}

	@Override
	public void onPositiveClicked(int id)
	{
		// Only the delete dialog, created with id 0, is handled.
		if (id == 0)
		{
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			// Saving empty text is how this screen removes an entry; the return value picks the
			// success or error toast.
			if (Utils.saveInDatabase(this, sharedPreferences, mSavedArtist, mDeleteTitle, ""))
			{
				Toast.makeText(this, getString(R.string.success_removed), Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
			}
			// Refreshes in both cases so the list matches the folder.
			updateAdapter();
		}
	}
}
