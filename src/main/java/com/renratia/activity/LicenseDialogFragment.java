/*
 * The Builder records the title, message and button text ids in one Bundle under fixed keys, and
 * hands that Bundle to the new fragment as its arguments. Each time the dialog is built,
 * onCreateDialog reads the Bundle back. It adds a title or button only when its key is present.
 * All buttons share one click listener, which picks the activity callback from the button that was
 * pressed.
 */
package com.renratia.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Licence dialog with only the buttons the builder set. Each button calls the matching method of
 * the activity that shows it, which must implement LicenseDialogListener. What the builder set is
 * kept in the arguments, so the dialog survives recreation.
 */
public class LicenseDialogFragment extends DialogFragment {

    /**
     * These keys tie the Builder's writes to the reads in onCreateDialog; renaming one on only one
     * side would quietly drop that part of the dialog.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";
    private static final String ARG_NEUTRAL = "neutral";

    public interface LicenseDialogListener {
        void onPositiveClick();

        void onNegativeClick();

        void onNeutralClick();
    }

    public static class Builder {
        private final Bundle args = new Bundle();

        public Builder setTitle(int titleId) {
            args.putInt(ARG_TITLE, titleId);
            return this;
        }

        public Builder setMessage(String message) {
            args.putString(ARG_MESSAGE, message);
            return this;
        }

        public Builder setPositiveButton(int textId) {
            args.putInt(ARG_POSITIVE, textId);
            return this;
        }

        public Builder setNegativeButton(int textId) {
            args.putInt(ARG_NEGATIVE, textId);
            return this;
        }

        public Builder setNeutralButton(int textId) {
            args.putInt(ARG_NEUTRAL, textId);
            return this;
        }

        public LicenseDialogFragment create() {
            LicenseDialogFragment fragment = new LicenseDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The cast runs each time the dialog is built, so an activity without
        // LicenseDialogListener fails here with ClassCastException; after recreation the listener
        // is the new activity.
        final LicenseDialogListener listener = (LicenseDialogListener) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(args.getString(ARG_MESSAGE));
        // Bundle.getInt gives 0 for a missing key, so the title is set only when one was given.
        if (args.containsKey(ARG_TITLE)) {
            builder.setTitle(args.getInt(ARG_TITLE));
        }
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    listener.onPositiveClick();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    listener.onNegativeClick();
                } else {
                    // Any button other than positive or negative reaches this branch, and among
                    // the three buttons that can be set, only the neutral one is left.
                    listener.onNeutralClick();
                }
            }
        };
        if (args.containsKey(ARG_POSITIVE)) {
            builder.setPositiveButton(args.getInt(ARG_POSITIVE), onClick);
        }
        if (args.containsKey(ARG_NEGATIVE)) {
            builder.setNegativeButton(args.getInt(ARG_NEGATIVE), onClick);
        }
        if (args.containsKey(ARG_NEUTRAL)) {
            builder.setNeutralButton(args.getInt(ARG_NEUTRAL), onClick);
        }
        return builder.create();
    }
}
