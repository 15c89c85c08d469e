/*
 * Stores a title, a message and a report as arguments. The dialog puts the message and the report
 * on two lines of one selectable, padded TextView under the title, with a single OK that only
 * closes it.
 */
package net.pelrinia.walkmanlyricsextension;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows an error number as the title, and the message with the encrypted report as text that can
 * be selected and copied.
 */
public class ErrorDialogFragment extends DialogFragment {

    private static final String ERROR_TITLE = "title";
    private static final String ERROR_MESSAGE = "message";
    private static final String ERROR_REPORT = "report";

    public static ErrorDialogFragment newInstance(String title, String message, String report) {
        ErrorDialogFragment instance = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString(ERROR_TITLE, title);
        args.putString(ERROR_MESSAGE, message);
        args.putString(ERROR_REPORT, report);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView reportText = new TextView(getActivity());
        // Padding takes pixels, so 16 dp is scaled by the screen density. For example, density 2.0
        // gives 32 px on each side.
        int padding = (int) (getResources().getDisplayMetrics().density * 16);
        reportText.setPadding(padding, padding, padding, padding);
        reportText.setText(getArguments().getString(ERROR_MESSAGE) + "\n" + getArguments().getString(ERROR_REPORT));
        reportText.setTextIsSelectable(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString(ERROR_TITLE))
                .setView(reportText)
                .setPositiveButton(getString(R.string.ok), null);
        return builder.create();
    }
}
