/*
 * Stand-in for the SEMS agent (the eSE's applet manager), which runs scripts on the eSE. It logs
 * each script; an empty one fails with status 0x01, any other succeeds with 0x00.
 */
package com.nxp.sems;

import android.content.Context;
import android.util.Log;

public class SemsAgent {
    private static final String TAG = "SemsAgent";
    private static final int STATUS_SUCCESS = 0x00;
    private static final int STATUS_FAILED = 0x01;
    private static SemsAgent sInstance;

    private SemsAgent() {
    }

    public static synchronized SemsAgent getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SemsAgent();
        }
        return sInstance;
    }

    public int SemsExecuteScript(String script, String resultFile, ISemsCallback callback)
            throws SemsException {
        Log.i(TAG, "execute script: " + script + ", result file: " + resultFile);
        int status = script.isEmpty() ? STATUS_FAILED : STATUS_SUCCESS;
        callback.onSemsComplete(status);
        return status;
    }
}
