/*
 * Runs the help-file download for a caller that supplies a Context. It broadcasts a started action
 * before the NetworkUtilities.getHelpFiles call, then a success or failed action chosen by that
 * call's boolean result.
 */
package com.tordaro.blue.service;

import android.content.Context;
import android.content.Intent;

import com.tordaro.blue.util.NetworkUtilities;
import com.tordaro.blue.util.ZLog;

public class GetHelpFilesServiceImplementation  {
    private static final String TAG = "GetHelpFilesService";
    private Context mContext;

    /**
     * Leaves mContext null, so doService works only on an instance made with the Context
     * constructor.
     */
    public GetHelpFilesServiceImplementation() {
    }

    public GetHelpFilesServiceImplementation(Context context) {
        // Used by StartupService
        mContext = context;
    }

    public void doService() {
        ZLog.VERBOSE(TAG, "GetHelpFilesService started");
        mContext.sendBroadcast(new Intent("com.tordaro.blue.ACTION_NETWORK_GET_HELP_FILES_STARTED"));
        if (NetworkUtilities.getHelpFiles()) {
            mContext.sendBroadcast(new Intent("com.tordaro.blue.ACTION_NETWORK_GET_HELP_FILES_SUCCESS"));
        } else {
            mContext.sendBroadcast(new Intent("com.tordaro.blue.ACTION_NETWORK_GET_HELP_FILES_FAILED"));
        }
    }
}
