/*
 * Shows an OK-only dialog asking the user to enable the network. When it is dismissed, it notifies
 * its host activity.
 */
package com.prilarex.trains;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class EnableNetworkDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).
                setTitle(R.string.enable_network_dialog_title).
                setMessage(R.string.enable_network_dialog_message).
                setPositiveButton(android.R.string.ok, null).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ((MainActivity)getActivity()).onEnableNetworkDialogDismissed();
        super.onDismiss(dialog);
    }
}
