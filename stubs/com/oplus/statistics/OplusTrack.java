/*
 * Stand-in for the statistics uploader: each event is logged instead of uploaded.
 */
package com.oplus.statistics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class OplusTrack {
    private static final String TAG = "OplusTrack";

    public static void init(Context context) {
        Log.i(TAG, "init");
    }

    public static void onCommon(Context context, String logTag, String eventId,
            Map<String, String> map) {
        Log.i(TAG, logTag + " " + eventId + " " + map);
    }
}
