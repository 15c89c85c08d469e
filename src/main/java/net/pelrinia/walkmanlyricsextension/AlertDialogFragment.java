/*
 * Builds an OK/Cancel alert from arguments that newInstance stores in a Bundle, so the title,
 * message and id survive the fragment being recreated. The host activity is picked up as the
 * listener when the fragment attaches and is dropped on detach. OK forwards the id to that
 * listener, and Cancel only closes the dialog. A host that is not a listener just sees the dialog
 * close.
 */
package net.pelrinia.walkmanlyricsextension;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

/**
 * Dialog with a title, a message, OK and Cancel. OK hands the id to the host when the host
 * implements OnAlertClickedListener; other hosts still get the dialog.
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * Bundle keys shared by newInstance, which writes the arguments, and onCreateDialog, which
     * reads them back.
     */
    private static final String DIALOG_ID = "id";
    private static final String DIALOG_TITLE = "title";
    private static final String DIALOG_MESSAGE = "message";

    /**
     * The host as listener. It is set in onAttach and set back to null in onDetach, so a click
     * after detachment reaches no activity.
     */
    private OnAlertClickedListener mAlertListener;

    /**
     * Factory method.
     * @param id Dialog ID, handed back by onPositiveClicked.
     * @param title Dialog title.
     * @param message Dialog message.
     * @return Instance.
     */
    public static AlertDialogFragment newInstance(int id, String title, String message) {
        AlertDialogFragment instance = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_ID, id);
        args.putString(DIALOG_TITLE, title);
        args.putString(DIALOG_MESSAGE, message);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 is used only if the arguments lack an id, and newInstance always stores one.
        final int id = getArguments().getInt(DIALOG_ID, -1);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString(DIALOG_TITLE))
                .setMessage(getArguments().getString(DIALOG_MESSAGE))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This stays null when the host does not implement OnAlertClickedListener,
                        // so OK then only closes the dialog.
                        if (mAlertListener != null) {
                            mAlertListener.onPositiveClicked(id);
                        }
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
            // Below API 23 the framework calls only this overload. From 23 it calls
            // onAttach(Context), whose super call also reaches this method, so returning here
            // leaves the work to the Context overload instead of doing it twice.
            return;
        }

        if (activity instanceof OnAlertClickedListener) {
            mAlertListener = (OnAlertClickedListener) activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnAlertClickedListener) {
            mAlertListener = (OnAlertClickedListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, a late OK click finds null and calls nothing.
        mAlertListener = null;
    }

    /**
     * Interface with an Activity.
     */
    public interface OnAlertClickedListener {
        void onPositiveClicked(int id);
    }
}
