/*
 * Search screen where the user enters an artist and title, starts a web lyrics lookup through
 * MusicInfo, and picks a result to open in MainActivity. Each search starts a Handler loop that
 * rebuilds the list from lyricsCandidate every two seconds, loads the banner ad on its second
 * pass, and stops after five passes; runningSearches counts overlapping loops so the "finished"
 * toast appears only once the last one ends. onCreate also applies the theme, runs first-start
 * setup for older stored version codes and starts the GDPR consent check. The back key, the
 * connect button and list taps all leave through openLyricsInMenu, which starts MainActivity and
 * finishes this screen.
 */
package net.pelrinia.walkmanlyricsextension;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.net.MalformedURLException;
import java.net.URL;

public class SearchActivity extends Activity implements AdapterView.OnItemClickListener
{
	/**
	 * Source of the result rows; replaced by a new instance in onCreate and in every setResultView
	 * call.
	 */
	LyricsCandidate lyricsCandidate;
	String mArtist;
	String mTitle;
	/**
	 * Number of search polling loops still running; increased on every press and decreased when a
	 * loop ends or when a press with an empty title starts no loop.
	 */
	int runningSearches;
	MusicInfo musicInfo;
	ListView mSearchResultView;
	private SharedPreferences sharedPreferences;
	TextView mArtistInput;
	TextView mTitleInput;

	/**
	 * Compared with MyLifecycleListener.getCurrentActivityName() so the end-of-search toast is
	 * shown only while this screen is in front.
	 */
	public static final String NAME = "net.pelrinia.walkmanlyricsextension.SearchActivity";
	private ConsentForm consentForm;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String mThemeValue = sharedPreferences.getString(getString(R.string.theme_pref), getString(R.string.theme_light_blue_val));
		lyricsCandidate = new LyricsCandidate();

		// Theme must be set before setContentView; exact matches for plain dark and light are
		// tested before the substring checks, and the first match wins.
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
		
		setContentView(R.layout.activity_search);

		int installedVersionCode = sharedPreferences.getInt(getString(R.string.version_code_pref), 0);

		// Stored version codes below 133 trigger Utils.startFirst; only an existing install (code
		// above 0) on Lollipop or later is also sent to ConnectActivity when the notification
		// listener is off, while a fresh install with code 0 is not.
		if(installedVersionCode < 133) {
			Utils.startFirst(getApplicationContext(), sharedPreferences);
			//update
			if (installedVersionCode > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (!NotificationListener.isEnabled(getApplicationContext())) {
					Intent intent = new Intent(getApplicationContext(), ConnectActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.in_right, R.anim.out_left);
				}
			}
		}

		//This is for GDPR
		ConsentInformation consentInformation = ConsentInformation.getInstance(this);
		String[] publisherIds = {"pub-0000000000000000"};
		consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
			@Override
			public void onConsentInfoUpdated(ConsentStatus consentStatus) {
				ConsentInformation consentInformation = ConsentInformation.getInstance(getApplicationContext());
				// The form is loaded only for requests located in the EEA or of unknown location
				// and only when consent is not yet personalized or non-personalized.
				if (consentInformation.isRequestLocationInEeaOrUnknown()) {
					switch (consentStatus){
						case PERSONALIZED:
						case NON_PERSONALIZED:
							break;
						case UNKNOWN:
						default:
							// consentForm is assigned before load(), which matters because
							// onConsentFormLoaded shows it through this field.
							consentForm = makeConsentForm(SearchActivity.this);
							consentForm.load();
							break;
					}
				}
			}
			@Override
			public void onFailedToUpdateConsentInfo(String errorDescription) {}
		});

		musicInfo = new MusicInfo(getApplicationContext(), sharedPreferences,
				getFragmentManager(), null, null, null, null);
		mSearchResultView = findViewById(R.id.searchResultList);
		mSearchResultView.setOnItemClickListener(this);
		mArtistInput = findViewById(R.id.artistInputText);
		mTitleInput = findViewById(R.id.titleInputText);
		runningSearches = 0;
		Button searchButton = findViewById(R.id.searchButton);
		searchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pressSearchButton();
			}
		});
		Button connectButton = findViewById(R.id.connectButton);
		connectButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Below Lollipop the lyrics screen opens directly; from Lollipop on it opens only
				// when the notification listener is enabled, otherwise ConnectActivity is shown.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					openLyricsInMenu();
				}
				else if (NotificationListener.isEnabled(getApplicationContext()))
				{
					openLyricsInMenu();
				}
				else
				{
					Intent intent = new Intent(getApplicationContext(), ConnectActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.in_right, R.anim.out_left);
				}
			}
		});
		Intent intent = getIntent();
		if(intent != null && intent.hasExtra("intent_title"))
		{
			mArtistInput.setText(Utils.getAccurateQuery(this, sharedPreferences, intent.getStringExtra("intent_artist"),true));
			mTitleInput.setText(Utils.getAccurateQuery(this, sharedPreferences, intent.getStringExtra("intent_title"),false));
			// Auto search, on by default, runs only for an intent carrying a title and only when
			// there are no candidates yet or when the intent came from a notification.
			if(sharedPreferences.getBoolean(getString(R.string.auto_search_pref), true) && (lyricsCandidate.getListSize()<1 || "Notification".equals(intent.getStringExtra("intent_previous_activity"))))
			{
				pressSearchButton();
			}
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// The flag is cleared before restarting, so the new instance's onStart does not restart
		// again; NEW_TASK plus CLEAR_TASK drops the old task and the new onCreate reapplies theme
		// and preferences.
		if(sharedPreferences.getBoolean(getString(R.string.need_reboot_pref), false))
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean(getString(R.string.need_reboot_pref), false);
			editor.apply();
			finish();
			Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// getIntent returns the latest intent because onNewIntent stores it, so a reused screen
		// picks up the new artist and title here.
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("intent_title"))
		{
			mArtistInput.setText(Utils.getAccurateQuery(this, sharedPreferences, intent.getStringExtra("intent_artist"), true));
			mTitleInput.setText(Utils.getAccurateQuery(this, sharedPreferences, intent.getStringExtra("intent_title"), false));
		}

		// Starts every resume with a fresh, empty-looking candidate list.
		setResultView();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without this, getIntent would keep returning the intent the activity was first created
		// with.
		setIntent(intent);
	}

	@Override
	public void onBackPressed()
	{
		// The preference picks the back action; the depend-system value returns to lyrics only
		// when MainActivity opened this screen first, and any unknown value falls back to normal
		// back handling.
		String backKeyValue = sharedPreferences.getString(getString(R.string.backkey_insearch_pref), getString(R.string.depend_system_val));
		if(getString(R.string.open_lyrics_val).equals(backKeyValue))
		{
			openLyricsInMenu();
		}
		else if(getString(R.string.finish_app_val).equals(backKeyValue))
		{
			finishApp();
		}
		else if(getString(R.string.depend_system_val).equals(backKeyValue))
		{
			if("MainActivity".equals(getIntent().getStringExtra("intent_first_activity")))
			{
				openLyricsInMenu();
			}
			else
			{
				finishApp();
			}
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_search, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == R.id.menu_settings)
		{
			Intent settingsIntent = new Intent(getApplicationContext(),
					SettingsActivity.class);
			startActivity(settingsIntent);
		}
		if (itemId == R.id.menu_saved_lyrics_list)
		{
			Intent savedLyricsListIntent = new Intent(
					getApplicationContext(), SavedArtistListActivity.class);
			startActivity(savedLyricsListIntent);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		// List positions map one to one onto candidate indexes.
		openLyricsInMenu(position);
	}

	public void finishApp()
	{
		// finishAndRemoveTask, available from Lollipop, also removes the task from recents;
		// otherwise the activity finishes and the task moves to the background, with any failure
		// only logged.
		if (sharedPreferences.getBoolean(getString(R.string.finish_remove_task_pref), false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			finishAndRemoveTask();
		}
		else
		{
			finish();
			try {
				moveTaskToBack(true);
			}
			catch (Exception e){
				Utils.logException(e);
			}
		}
	}

	public void openLyricsInMenu()
	{
		// -1 means no candidate, so MainActivity opens without candidate extras.
		openLyricsInMenu(-1);
	}

	public void openLyricsInMenu(int position)
	{
		// A stale position beyond the current list is ignored rather than passed on.
		if (position >= lyricsCandidate.getListSize())
		{
			return;
		}
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		// The first-activity marker is added only when this screen's own intent has none.
		if (!getIntent().hasExtra("intent_first_activity")) {
			intent.putExtra("intent_first_activity", "SearchActivity");
			}
		intent.putExtra("intent_previous_activity", "SearchActivity");
		if(position >= 0) {
			// Database number and address identify the chosen candidate for MainActivity, sent
			// along with the artist and title of the last search.
			intent.putExtra("intent_candidate_database", lyricsCandidate.getDatabaseNumber(position));
			intent.putExtra("intent_candidate_address", lyricsCandidate.getAddress(position));
			intent.putExtra("intent_artist", mArtist);
			intent.putExtra("intent_title", mTitle);
			Utils.logDebug("position" + position);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.in_right, R.anim.out_left);
		// Finishing drops this screen from the back stack after the transition starts.
		finish();
	}

	public void hideKeyboard()
	{
		InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null)
		{
			// Uses the result list's window token, then moves focus to the list so neither input
			// field keeps it.
			inputMethodManager.hideSoftInputFromWindow(mSearchResultView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		mSearchResultView.requestFocus();
	}

	public void pressSearchButton()
	{
		// Counted before the title check; the empty-title branch undoes it.
		runningSearches++;
		mArtist = mArtistInput.getText().toString();
		mTitle = mTitleInput.getText().toString();
		if (mTitle.length() > 0)
		{
			// Starts the web lookup; results are not returned here but read from lyricsCandidate
			// by the loop below.
			musicInfo.getLyricsFromWeb(mArtist, mTitle);
			Toast.makeText(getApplicationContext(), getString(R.string.loading_lyrics), Toast.LENGTH_SHORT).show();

			final Handler mHandler = new Handler();
			mHandler.post(new Runnable()
			{
				int count = 0;

				@Override
				public void run()
				{
					// First pass runs at once, later ones every 2000 ms; passes 1 to 5 refresh the
					// list (at 0, 2, 4, 6 and 8 s) and pass 6 at about 10 s ends the loop. Two
					// presses 3 s apart end at 10 s and 13 s, so runningSearches reaches 0 and the
					// toast shows only at 13 s.
					if(++count > 5)
					{
						runningSearches--;
						if (runningSearches == 0 && MyLifecycleListener.getCurrentActivityName().equals(NAME))
						{
							Toast.makeText(getApplicationContext(),
									getString(R.string.finish_search),
									Toast.LENGTH_LONG).show();
						}
						return;
					}
					// On the second pass, about 2 s in, the keyboard is hidden and the banner ad
					// is loaded.
					if (count == 2)
					{
						hideKeyboard();

						if(sharedPreferences.getBoolean(getString(R.string.ads_personalized_pref), true)) {
							AdView adView = findViewById(R.id.adView);
							adView.setVisibility(View.VISIBLE);
							AdRequest adRequest = new AdRequest.Builder().build();
							adView.loadAd(adRequest);
						}
						else
						{
							AdView adView = findViewById(R.id.adView);
							adView.setVisibility(View.VISIBLE);
							Bundle extras = new Bundle();
							// The "npa" extra set to "1" asks AdMob for non-personalized ads,
							// matching a stored non-personalized consent.
							extras.putString("npa", "1");
							AdRequest adRequest = new AdRequest.Builder()
									.addNetworkExtrasBundle(AdMobAdapter.class, extras)
									.build();
							adView.loadAd(adRequest);
						}
					}
					// A new adapter on each pass shows candidates added since the previous pass.
					ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(SearchActivity.this, android.R.layout.simple_list_item_1, lyricsCandidate.getItems());
					mSearchResultView.setAdapter(adapter);
					mSearchResultView.invalidate();
					mHandler.postDelayed(this, 2000);
				}
			});
		}
		else
		{
			// No loop runs for this press, so it is not counted.
			runningSearches--;
			Toast.makeText(getApplicationContext(), getString(R.string.cancel_manual_search),
					Toast.LENGTH_LONG).show();
		}
	}

	public void setResultView() {
		// Discards earlier candidates and shows the new instance's items.
		lyricsCandidate = new LyricsCandidate();
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lyricsCandidate.getItems());
		mSearchResultView.setAdapter(adapter);
		mSearchResultView.invalidate();
	}

	private ConsentForm makeConsentForm(Context context)
	{
		// If the URL cannot be parsed, the error is logged and the builder receives null.
		URL privacyUrl = null;
		try
		{
			privacyUrl = new URL("https://policy.example/privacy-policy");
		}
		catch (MalformedURLException e)
		{
			Utils.logException(e);
		}
		ConsentForm form = new ConsentForm.Builder(context, privacyUrl)
				.withListener(new ConsentFormListener()
				{
					@Override
					public void onConsentFormLoaded()
					{
						// Skips showing the form once the activity is finishing.
						if (!isFinishing() && !isRestricted())
						{
							consentForm.show();
						}
					}

					@Override
					public void onConsentFormOpened()
					{
					}

					@Override
					public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree)
					{
						SharedPreferences.Editor editor = sharedPreferences.edit();
						// Personalized and non-personalized choices are stored for the ad request
						// in pressSearchButton; any other closing status closes the app, and apply
						// still runs afterwards.
						switch (consentStatus)
						{
							case PERSONALIZED:
								editor.putBoolean(getString(R.string.ads_personalized_pref), true);
								break;
							case NON_PERSONALIZED:
								editor.putBoolean(getString(R.string.ads_personalized_pref), false);
								break;
							default:
								finishApp();
								break;
						}
						editor.apply();
					}

					@Override
					public void onConsentFormError(String errorDescription)
					{
					}

				})
				.withPersonalizedAdsOption()
				.withNonPersonalizedAdsOption()
				.build();
		return form;
	}
}
