/*
 * A list dialog that tells its host which item was tapped, tagged with the integer id given at
 * creation, so one host can tell several dialogs apart. The id and items live in the fragment
 * arguments. The host must implement OnListClickedListener: it is bound as the listener on attach
 * and released on detach, and a tap forwards (id, position) to it.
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
 * Dialog with List.
 */
public class ListDialogFragment extends DialogFragment {

    private static final String DIALOG_ID = "id";
    private static final String DIALOG_ITEMS = "item";

    private CharSequence[] mItems;
    private OnListClickedListener mItemListener;

    /**
     * Returns -1 if the arguments carry no id.
     */
    public int getDataId() {
        return getArguments().getInt(DIALOG_ID, -1);
    }

    /**
     * Factory method.
     * @param id Dialog ID.
     * @param items Dialog items.
     * @return Instance.
     */
    public static ListDialogFragment newInstance(int id, CharSequence[] items) {
        // Keeping id and items in the arguments rather than in fields lets them survive the
        // fragment being recreated.
        ListDialogFragment instance = new ListDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_ID, id);
        args.putCharSequenceArray(DIALOG_ITEMS, items);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mItems = getArguments().getCharSequenceArray(DIALOG_ITEMS);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(mItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the zero-based index into the items array passed to newInstance.
                mItemListener.onListClicked(getDataId(), which);
            }
        });
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // For MarshMallow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return;
        }

        if (activity instanceof OnListClickedListener) {
            mItemListener = (OnListClickedListener) activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement OnListClickedListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListClickedListener) {
            mItemListener = (OnListClickedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnListClickedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the detached fragment no longer holds the activity.
        mItemListener = null;
    }

    /**
     * Interface with an Activity.
     */
    public interface OnListClickedListener {
        void onListClicked(int id, int position);
    }
}
