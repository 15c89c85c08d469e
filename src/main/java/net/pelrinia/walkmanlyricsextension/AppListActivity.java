/*
 * Asks the package manager for every activity in the launcher category and sorts them by display
 * label. It shows the labels in a list while a second list keeps the package names at the same
 * positions. A tap records the package name and finishes the screen, and the choice reaches the
 * default preferences only in onDestroy.
 */
package net.pelrinia.walkmanlyricsextension;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the installed apps that have a launcher entry, by label, so that another music player can
 * be chosen. A tap closes the list and stores the app's package name as your_app_pref.
 */
public class AppListActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Package names in the same order as the shown labels, so one list position indexes both. An
     * app with several launcher activities appears once per activity, so a name can repeat.
     */
    private final List<String> mPackageNames = new ArrayList<>();
    /**
     * Stays null until an item is tapped. Leaving with Back keeps it null, so nothing is stored.
     */
    private String mChosenPackageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);
        if (getActionBar() != null) {
            setTitle(getString(R.string.title_app_list));
        }

        PackageManager pm = getPackageManager();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = pm.queryIntentActivities(launcherIntent, 0);
        // The sort happens before either list is filled, so the labels and mPackageNames share one
        // order.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));

        List<String> labels = new ArrayList<>();
        for (ResolveInfo app : apps) {
            labels.add(app.loadLabel(pm).toString());
            mPackageNames.add(app.activityInfo.packageName);
        }

        ListView listView = findViewById(R.id.app_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position indexes the names directly, because the adapter holds the labels in
        // the same order.
        mChosenPackageName = mPackageNames.get(position);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stored once the list has closed, when the settings screen below is in front again and
        // listening, so that it copies the choice to your_true_app_pref.
        if (mChosenPackageName != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putString(getString(R.string.your_app_pref), mChosenPackageName);
            editor.apply();
        }
    }
}
