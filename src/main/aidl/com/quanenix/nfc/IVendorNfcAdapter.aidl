package com.quanenix.nfc;

import android.content.Intent;
import com.quanenix.nfc.INfcRfFieldLevelCallback;

/**
 * Vendor NFC service interface, reached through the "nfc" service.
 */
interface IVendorNfcAdapter {
    String getCplc();
    boolean setABFListenTechMask(int mask);
    boolean registerRfFieldLevelCallback(INfcRfFieldLevelCallback callback);
    boolean unregisterRfFieldLevelCallback(INfcRfFieldLevelCallback callback);
    boolean hasFeature(String feature);
    boolean eseReset();
    boolean enableNfcRecovery(boolean wait);
    boolean activateEseSwp(boolean isReader);
    boolean setConfig(in Intent intent);
}
