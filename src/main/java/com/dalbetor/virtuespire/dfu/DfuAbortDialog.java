/*
 * Confirmation dialog shown while a firmware upload is paused. Its buttons broadcast an abort or
 * resume action to the DFU service through LocalBroadcastManager. On abort it also notifies
 * sibling fragments that implement DfuCancelListener.
 */
package com.dalbetor.virtuespire.dfu;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.dalbetor.virtuespire.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Shown over a paused upload: abort it, which also tells each DfuCancelListener fragment beside
 * this dialog, or let it go on.
 */
public class DfuAbortDialog extends DialogFragment {

    /**
     * Implemented by fragments in the same FragmentManager that must react once the upload is
     * aborted.
     */
    public interface DfuCancelListener {
        void onCancel();
    }

    public static DfuAbortDialog createDialog() {
        return new DfuAbortDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only the two buttons close it, so the upload never stays paused.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dfu_abort_title)
                .setMessage(R.string.dfu_abort_message)
                .setPositiveButton(R.string.dfu_abort, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The abort broadcast is sent before the listeners are told.
                        sendAction(DfuBaseService.ACTION_ABORT);
                        // Only fragments held by this dialog's own FragmentManager are checked;
                        // fragments in child managers are not reached.
                        for (Fragment fragment : getFragmentManager().getFragments()) {
                            if (fragment instanceof DfuCancelListener) {
                                ((DfuCancelListener) fragment).onCancel();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.dfu_resume, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendAction(DfuBaseService.ACTION_RESUME);
                    }
                })
                .create();
    }

    /**
     * Local broadcast, so only receivers registered in this app process get it; the host activity
     * serves as the context.
     */
    private void sendAction(int action) {
        Intent intent = new Intent(DfuBaseService.BROADCAST_ACTION);
        intent.putExtra(DfuBaseService.EXTRA_ACTION, action);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
}
