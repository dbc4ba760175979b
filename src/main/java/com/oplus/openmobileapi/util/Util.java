package com.oplus.openmobileapi.util;

import android.os.Binder;
import android.util.Log;

import com.android.se.internal.ByteArrayConverter;
import com.quanenix.nfc.NfcAppAccessControl;

public class Util {

    /**
     * The bytes as upper-case hex, two digits a byte.
     */
    public static String bytesToString(byte[] bytes) {
        return ByteArrayConverter.byteArrayToHexString(bytes);
    }

    /**
     * Whether the access list grants packageName to the calling uid.
     */
    public static boolean checkPackageAccess(NfcAppAccessControl control, String tag,
            String packageName) {
        // The uid is the binder caller's, so the check only means something while an incoming call
        // is handled; outside one it gives this process's own uid.
        int uid = Binder.getCallingUid();
        boolean allowed = control.check(uid, packageName);
        Log.d(tag, "checkPackageAccess, package: " + packageName + ", uid: " + uid
                + ", allowed: " + allowed);
        return allowed;
    }
}
