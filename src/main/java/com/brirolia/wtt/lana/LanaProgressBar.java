/*
 * Keeps at most one ProgressDialog and replaces it on each show. A force call closes the dialog
 * that was current when the call was made, after a delay.
 */
package com.brirolia.wtt.lana;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A progress dialog that a force call closes after a delay, in case no reply comes.
 */
public class LanaProgressBar {
    private ProgressDialog mProgressDialog;

    public void showProgessDialog(Context context, String message) {
        // Any earlier dialog is closed first, so a new message never stacks over the old one.
        dimissProgessDialog();
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    public void dimissProgessDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    public void forceDimissProgessDialog() {
        // Uses a default delay of 10000 ms.
        forceDimissProgessDialog(10000);
    }

    public void forceDimissProgessDialog(int ms) {
        // Captured now so the delayed run closes only this dialog. A dialog shown later by
        // showProgessDialog stays open.
        final ProgressDialog progressDialog = mProgressDialog;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog == mProgressDialog) {
                    dimissProgessDialog();
                }
            }
        }, ms);
    }
}
