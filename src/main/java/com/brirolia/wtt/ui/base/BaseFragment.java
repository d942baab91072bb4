/*
 * Base fragment that listens for the same service result broadcasts as the activities and hands
 * each one to onMessageFromTransporter, which does nothing here and is for subclasses to override.
 * The receiver lives from onCreateView to onDestroyView, so results arrive while the fragment's
 * view exists, even when the fragment is paused. A subclass that overrides onCreateView must call
 * super for the registration to happen.
 */
package com.brirolia.wtt.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brirolia.wtt.utils.Assets;

/**
 * @desc Base fragment that forwards service results to onMessageFromTransporter.
 */
public class BaseFragment extends Fragment {

    /**
     * Service respond handel.
     */
    private BroadcastReceiver mResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Missing extras arrive as -1 for the numbers and null for the strings.
            if (action != null && action.equals(Assets.SEND_MSG_FROM_SERVICE_TO_ACTIVITY)) {
                int commandType = intent.getIntExtra(Assets.RESULT_CMD_TYPE, -1);
                long commandIndex = intent.getLongExtra(Assets.RESULT_CMD_INDEX, -1);
                int status = intent.getIntExtra(Assets.RESULT_STATUS, -1);
                String message = intent.getStringExtra(Assets.RESULT_MESSAGE);
                String result = intent.getStringExtra(Assets.RESULT_RESULT);
                onMessageFromTransporter(commandType, commandIndex, status, message, result);
            }
        }
    };

    /**
     * Call back for receive message from service
     *
     * @param commandType
     * @param commandIndex
     * @param status
     * @param message
     * @param result
     */
    protected void onMessageFromTransporter(int commandType, long commandIndex, int status, String message, String result) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getActivity() supplies the context, so registration needs the fragment to be attached.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mResultReceiver, new IntentFilter(Assets.SEND_MSG_FROM_SERVICE_TO_ACTIVITY));

        // Fragment's default onCreateView returns null, so subclasses that call super still
        // inflate and return their own view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mResultReceiver);
    }
}
