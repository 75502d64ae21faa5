/*
 * Builds a spinning progress dialog for the hosting activity that the user cannot dismiss.
 */
package com.renratia.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Indeterminate progress dialog shown while the licence check runs.
 */
public class ProgressDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        // DialogFragment applies its own flag to the dialog, so this must be false too, or Back
        // could close it.
        setCancelable(false);
        return dialog;
    }
}
