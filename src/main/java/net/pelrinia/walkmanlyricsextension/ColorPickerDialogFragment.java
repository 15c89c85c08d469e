/*
 * Builds a dialog around an inflated layout with three seek bars and a preview, all set from the
 * colour given to newInstance. Any bar change repaints the preview from all three bars. OK sends
 * the id and the bars' colour to the host, the neutral button sends DEFAULT_COLOR, and Cancel
 * sends nothing. The host must implement OnPickerClickedListener: this is checked when the
 * fragment attaches, and the listener is cleared on detach.
 */
package net.pelrinia.walkmanlyricsextension;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

/**
 * Lets the user pick an opaque colour with red, green and blue bars, starting from the given
 * colour, or choose the default. A picked colour comes back as an opaque ARGB int, which is
 * negative; the default comes back as DEFAULT_COLOR, a positive number.
 */
public class ColorPickerDialogFragment extends DialogFragment {

    private static final String DIALOG_ID = "id";
    private static final String DIALOG_COLOR = "color";
    /**
     * Even black comes back as Color.rgb(0, 0, 0) = 0xFF000000 = -16777216, so no picked colour
     * can equal 1.
     */
    static final int DEFAULT_COLOR = 1;

    private OnPickerClickedListener mPickerListener;

    /**
     * The id comes back unchanged in onPickerClicked, so one host can tell several pickers apart.
     * Only the red, green and blue parts of color are read, so any alpha it carries is dropped.
     */
    public static ColorPickerDialogFragment newInstance(int id, int color) {
        ColorPickerDialogFragment instance = new ColorPickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_ID, id);
        args.putInt(DIALOG_COLOR, color);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int id = getArguments().getInt(DIALOG_ID, -1);
        // White is used only when the arguments carry no colour.
        int color = getArguments().getInt(DIALOG_COLOR, Color.WHITE);

        LayoutInflater factory = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View pickerView = factory.inflate(R.layout.color_picker_dialog, null, false);
        final View preview = pickerView.findViewById(R.id.picker_preview);
        final SeekBar red = pickerView.findViewById(R.id.picker_red);
        final SeekBar green = pickerView.findViewById(R.id.picker_green);
        final SeekBar blue = pickerView.findViewById(R.id.picker_blue);
        // Color.red, green and blue each give 0 to 255. For example, 0xFF3366CC sets the bars to
        // 51, 102 and 204.
        red.setProgress(Color.red(color));
        green.setProgress(Color.green(color));
        blue.setProgress(Color.blue(color));
        // The change listener is attached only below, so the preview is painted here by hand for
        // the starting values.
        preview.setBackgroundColor(Color.rgb(red.getProgress(), green.getProgress(), blue.getProgress()));

        SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // All three bars are read, not just the one that moved, so one listener serves
                // every bar.
                preview.setBackgroundColor(Color.rgb(red.getProgress(), green.getProgress(), blue.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        red.setOnSeekBarChangeListener(changeListener);
        green.setOnSeekBarChangeListener(changeListener);
        blue.setOnSeekBarChangeListener(changeListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(pickerView)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Color.rgb fixes alpha at 0xFF. For example, bars at 255, 0 and 0 give
                        // 0xFFFF0000.
                        mPickerListener.onPickerClicked(id, Color.rgb(red.getProgress(), green.getProgress(), blue.getProgress()));
                    }
                })
                .setNeutralButton(getString(R.string.default_name), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPickerListener.onPickerClicked(id, DEFAULT_COLOR);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null);
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // For MarshMallow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below API 23 only this overload runs. From 23 onAttach(Context) reaches it through
            // its super call, so returning leaves the check and the assignment to that overload
            // alone.
            return;
        }

        if (activity instanceof OnPickerClickedListener) {
            mPickerListener = (OnPickerClickedListener) activity;
        } else {
            // Failing at attach reveals a host without the listener before any button can be
            // pressed.
            throw new RuntimeException(activity.toString() + " must implement OnPickerClickedListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnPickerClickedListener) {
            mPickerListener = (OnPickerClickedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnPickerClickedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mPickerListener = null;
    }

    /**
     * Interface with an Activity.
     */
    public interface OnPickerClickedListener {
        void onPickerClicked(int id, int color);
    }
}
