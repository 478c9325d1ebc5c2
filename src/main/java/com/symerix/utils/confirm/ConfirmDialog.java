/*
 * Shows a two-button AlertDialog built from the arguments bundle that newInstance fills, and
 * routes each button click to answer(), which picks the receiver at click time. Title, message,
 * button texts and request code live in the arguments, which the fragment framework keeps across
 * recreation, while the listener lives only in a field.
 */
package com.symerix.utils.confirm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.symerix.R;

/**
 * Yes/no question in a dialog. The answer goes to the listener given to newInstance or, when none
 * was given (or it was lost when the dialog was recreated), to the hosting activity if it is a
 * ConfirmListener. Dismissing the dialog without a button gives no answer.
 */
public class ConfirmDialog extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_REQUEST_CODE = "request_code";
    private static final String ARG_YES = "yes";
    private static final String ARG_NO = "no";

    /**
     * Set only by newInstance and not stored in the arguments, so a dialog rebuilt by the
     * framework starts with it null.
     */
    private ConfirmListener listener;

    /**
     * The buttons read the default yes/no texts.
     */
    public static ConfirmDialog newInstance(String title, String message, int requestCode) {
        // Passes a null listener and null button texts; onCreateDialog swaps the null texts for
        // R.string.confirm_yes and R.string.confirm_no.
        return newInstance(null, requestCode, title, message, null, null);
    }

    public static ConfirmDialog newInstance(ConfirmListener listener, int requestCode, String title,
                                            String message, String yes, String no) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putInt(ARG_REQUEST_CODE, requestCode);
        args.putString(ARG_YES, yes);
        args.putString(ARG_NO, no);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Final so both click handlers can capture it; the same code comes back whether the answer
        // is yes or no.
        final int requestCode = args.getInt(ARG_REQUEST_CODE);
        String yes = args.getString(ARG_YES) != null ? args.getString(ARG_YES) : getString(R.string.confirm_yes);
        String no = args.getString(ARG_NO) != null ? args.getString(ARG_NO) : getString(R.string.confirm_no);

        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(true, requestCode);
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(false, requestCode);
                    }
                })
                .create();
    }

    /**
     * Resolves the receiver on each click rather than at creation, so an activity that replaced
     * the original after a rotation still gets the answer.
     */
    private void answer(boolean answer, int requestCode) {
        ConfirmListener target = listener;
        Activity activity = getActivity();
        if (target == null && activity instanceof ConfirmListener) {
            target = (ConfirmListener) activity;
        }
        // With no listener and a host that is not a ConfirmListener, the click is dropped without
        // error.
        if (target != null) {
            target.onConfirmResult(answer, requestCode);
        }
    }
}
