/*
 * Edits the lyrics of one track passed in through intent extras: path, track artist, artist, title
 * and lyrics. Delete and save each go through a confirm dialog whose id picks the action in
 * onPositiveClicked, which writes through Utils.saveLyricsTag. A search button forwards the same
 * extras to GoogleSearchActivity.
 */
package net.pelrinia.walkmanlyricsextension;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

public class EditLyricsActivity extends Activity implements AlertDialogFragment.OnAlertClickedListener {

    /**
     * Filled once from the intent in onCreate; mLyrics also changes when lyrics are cleared or
     * saved.
     */
    String mFile;
    String mTrackArtist;
    String mArtist;
    String mTitle;
    EditText mLyricsText;
    String mLyrics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_lyrics);
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        mFile = getIntent().getStringExtra("intent_path");
        mTrackArtist = getIntent().getStringExtra("intent_trackartist");
        mArtist = getIntent().getStringExtra("intent_artist");
        mTitle = getIntent().getStringExtra("intent_title");
        mLyrics = getIntent().getStringExtra("intent_lyrics");

        ((TextView) findViewById(R.id.file_in_edit)).setText(mFile != null ? getString(R.string.edit_path) + ": " + mFile : null);
        // A missing artist or title extra appears as the text null after the label, because string
        // concatenation turns null into that word.
        String artist = getString(R.string.edit_artist) + ": " + mArtist;
        ((TextView) findViewById(R.id.artist_in_edit)).setText(artist);
        String title = getString(R.string.edit_title) + ": " + mTitle;
        ((TextView) findViewById(R.id.title_in_edit)).setText(title);

        mLyricsText = findViewById(R.id.lyrics_in_edit);
        mLyricsText.setText(mLyrics);

        findViewById(R.id.edit_to_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.remove_lyrics).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Id 0 selects the delete branch of onPositiveClicked.
                AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(0, getString(R.string.confirm), getString(R.string.confirm_delete));
                dialogFragment.show(getFragmentManager(), "remove_lyrics");
            }
        });

        findViewById(R.id.save_lyrics).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Id 2 selects the save branch.
                AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(2, getString(R.string.confirm), getString(R.string.confirm_save));
                dialogFragment.show(getFragmentManager(), "save_lyrics");
            }
        });

        findViewById(R.id.edit_to_google).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), GoogleSearchActivity.class);
                // CLEAR_TOP reuses a GoogleSearchActivity already in the task and closes the
                // screens above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("intent_path", mFile);
                intent.putExtra("intent_trackartist", mTrackArtist);
                intent.putExtra("intent_artist", mArtist);
                intent.putExtra("intent_title", mTitle);
                // Sends mLyrics, which holds the lyrics as received or as last saved, not any
                // unsaved text in the editor.
                intent.putExtra("intent_lyrics", mLyrics);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onPositiveClicked(int dataId) {
        switch (dataId) {
            case 0:
                // Deleting is done by saving an empty string.
                mLyrics = "";
                // Without the path extra an empty path is used, as for a track without a file.
                File fileToClear = new File(mFile != null ? mFile : "");
                Utils.saveLyricsTag(getApplicationContext(),getFragmentManager(), fileToClear, mTrackArtist, mTitle, mLyrics);
                // Also clears the copy stored under the second artist name when it differs from
                // the track artist; a null artist skips this.
                if (mArtist != null && !mArtist.equals(mTrackArtist)) {
                    Utils.saveLyricsTag(getApplicationContext(), getFragmentManager(), fileToClear, mArtist, mTitle, mLyrics);
                }
                mLyricsText.setText("");
                break;
            case 2:
                File fileToSave = new File(mFile != null ? mFile : "");
                mLyrics = mLyricsText.getText().toString();
                // Save writes only under the track artist, unlike delete, which also covers the
                // other artist.
                Utils.saveLyricsTag(getApplicationContext(), getFragmentManager(), fileToSave, mTrackArtist, mTitle, mLyrics);
        }
    }
}
