/*
 * Shows a save confirmation dialog in one of two modes, chosen by whether a file path was passed
 * to newInstance. With a path, only an editable path field is shown, and OK returns the stored
 * artist and title plus a File built from the edited path. Without one, editable artist and title
 * fields are shown, and OK returns the edited values with a null file. In both modes the lyrics
 * pass through unchanged. The host must implement OnSaveClickedListener; onAttach checks this and
 * stores the host, and onDetach clears it.
 */
package net.pelrinia.walkmanlyricsextension;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;

public class SaveDialogFragment extends DialogFragment {

    /**
     * Argument keys written by newInstance and read back in onCreateDialog.
     */
    private static final String SAVE_ARTIST = "save_artist";
    private static final String SAVE_TITLE = "save_title";
    private static final String SAVE_FILE = "save_file";
    private static final String SAVE_LYRICS = "save_lyrics";

    public interface OnSaveClickedListener {

        /**
         * file is null when the dialog was opened without a path; artist and title are then
         * whatever the user typed.
         */
        void onSaveClicked(String artist, String title, File file, String lyrics);
    }

    /**
     * Set in onAttach and cleared in onDetach; the OK handler calls it directly.
     */
    private OnSaveClickedListener mSaveDialogListener;


    /**
     * Use this factory method to create an alert dialog.
     *
     * @return A new instance of fragment SaveDialogFragment.
     */
    public static SaveDialogFragment newInstance(String artist,
                                                 String title,
                                                 File file,
                                                 String lyrics) {

        // Both branches store the same artist, title and lyrics; only SAVE_FILE differs, holding
        // the absolute path or an empty string that onCreateDialog treats as the no-path mode.
        SaveDialogFragment fragment = new SaveDialogFragment();
        Bundle args = new Bundle();
        if (file != null) {
            // Show file path on search activity's save
            args.putString(SAVE_ARTIST, artist);
            args.putString(SAVE_TITLE, title);
            args.putString(SAVE_FILE, file.getAbsolutePath());
            args.putString(SAVE_LYRICS, lyrics);
        } else {
            // Show artist and title on saving manually
            args.putString(SAVE_ARTIST, artist);
            args.putString(SAVE_TITLE, title);
            args.putString(SAVE_FILE, "");
            args.putString(SAVE_LYRICS, lyrics);
        }
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Builds the save confirmation dialog.
     *
     * @param savedInstanceState A bundle.
     * @return A new instance of alert dialog.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String savedArtist = null;
        String savedTitle = null;
        String savedPath = null;
        String savedLyrics = null;

        // Without arguments all four values stay null, so the path counts as empty and the dialog
        // opens in manual mode with blank fields.
        if (getArguments() != null) {
            savedArtist = getArguments().getString(SAVE_ARTIST);
            savedTitle = getArguments().getString(SAVE_TITLE);
            savedPath = getArguments().getString(SAVE_FILE);
            savedLyrics = getArguments().getString(SAVE_LYRICS);
        }
        LayoutInflater factory = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View entryView = factory.inflate(R.layout.save_dialog, null, false);

        // Initialize EditText
        final EditText editArtist = entryView.findViewById(R.id.edit_save_artist);
        final EditText editTitle = entryView.findViewById(R.id.edit_save_title);
        final EditText editFile = entryView.findViewById(R.id.edit_save_file);

        editArtist.setText(savedArtist);
        editTitle.setText(savedTitle);
        editFile.setText(savedPath);

        // Show only non-null views
        LinearLayout layoutArtist = entryView.findViewById(R.id.layout_save_artist);
        LinearLayout layoutTitle = entryView.findViewById(R.id.layout_save_title);
        LinearLayout layoutFile = entryView.findViewById(R.id.layout_save_file);

        // Example: newInstance("A", "T", new File("/x/y.txt"), lyrics) stores "/x/y.txt", so the
        // artist and title rows are hidden; passing a null file stores "", so the file row is
        // hidden instead.
        if (! TextUtils.isEmpty(savedPath)) {

            layoutArtist.setVisibility(View.GONE);
            layoutTitle.setVisibility(View.GONE);
        } else {

            layoutFile.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Final copies let the click listener capture the argument values.
        final String finalSavedPath = savedPath;
        final String finalSavedArtist = savedArtist;
        final String finalSavedTitle = savedTitle;
        final String finalSavedLyrics = savedLyrics;
        builder.setTitle(getString(R.string.confirm_save))
                .setView(entryView)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        File file;
                        // In path mode the artist and title fields are hidden, so the stored
                        // values are passed on and only the edited path text is read.
                        if (! TextUtils.isEmpty(finalSavedPath)) {

                            file = new File(editFile.getText().toString());
                            mSaveDialogListener.onSaveClicked(
                                    finalSavedArtist,
                                    finalSavedTitle,
                                    file,
                                    finalSavedLyrics);
                        } else {

                            // In manual mode the typed artist and title are passed on as entered,
                            // possibly as empty strings.
                            mSaveDialogListener.onSaveClicked(
                                    editArtist.getText().toString(),
                                    editTitle.getText().toString(),
                                    null,
                                    finalSavedLyrics);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    // Cancel does nothing beyond the dialog's own dismissal.
                    public void onClick(
                            @SuppressWarnings("unused") DialogInterface dialog,
                            @SuppressWarnings("unused") int id) {}
                });
        return builder.create();
    }


    // onAttach(Context) not called pre Android 6.0
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // From API 23 on, the Context overload does the check and stores the host, so this one
        // returns early; below that, this is the only place the listener is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return;
        if (! (activity instanceof OnSaveClickedListener)) {
            throw new RuntimeException(activity.toString()
                    + " must implement OnSaveClickedListener");
        }
        mSaveDialogListener = (OnSaveClickedListener) activity;
    }


    // onAttach(Activity) deprecated in Android 6.0
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // Throws at attach time if the host lacks the interface, rather than failing later when OK
        // is clicked.
        if (! (context instanceof OnSaveClickedListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnSaveClickedListener");
        }
        mSaveDialogListener = (OnSaveClickedListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment no longer refers to the host activity.
        mSaveDialogListener = null;
    }
}
