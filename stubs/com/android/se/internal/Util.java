/*
 * Stand-in for the Secure Element app's Util (com.android.se, the host app).
 */
package com.android.se.internal;

import android.content.Context;

public class Util {

    /** The first package of uid, or null when it has none. */
    public static String getPackageNameFromCallingUid(Context context, int uid) {
        String[] packages = context.getPackageManager().getPackagesForUid(uid);
        return packages != null && packages.length > 0 ? packages[0] : null;
    }
}
