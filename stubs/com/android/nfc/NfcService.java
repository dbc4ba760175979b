/*
 * Stand-in for the NFC service's "nfc" binder. Its transaction 6 (android.nfc.INfcAdapter's
 * vendor interface call) hands out a stand-in vendor binder, which keeps what it is told and
 * answers from it; the eSE it speaks of is the in-memory eSE1.
 */
package com.android.nfc;

import android.content.Intent;
import android.hardware.secure_element.V1_0.InMemorySecureElement;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.android.se.internal.ByteArrayConverter;
import com.quanenix.nfc.INfcRfFieldLevelCallback;
import com.quanenix.nfc.IVendorNfcAdapter;
import com.quanenix.nfc.VendorNfcAdapter;

import java.util.HashSet;
import java.util.Set;

public class NfcService extends Binder {
    private static final int TRANSACTION_GET_NFC_ADAPTER_VENDOR_INTERFACE = 6;
    private static final String DESCRIPTOR = "android.nfc.INfcAdapter";

    public final VendorNfcService mVendor = new VendorNfcService();

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        if (code != TRANSACTION_GET_NFC_ADAPTER_VENDOR_INTERFACE) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        data.readString();
        reply.writeNoException();
        reply.writeStrongBinder(mVendor);
        return true;
    }

    public static class VendorNfcService extends IVendorNfcAdapter.Stub {
        private static final String ESE_NAME = "eSE1";
        private static final String ISD_AID = "A000000151000000";
        private static final int TAG_CPLC = 0x9F7F;

        public int mAbfListenTechMask;
        public Intent mConfig;
        public final Set<IBinder> mRfFieldLevelCallbacks = new HashSet<>();
        public boolean mEseSwpActivated;
        public int mNfcRecoveries;

        @Override
        public String getCplc() {
            InMemorySecureElement ese = InMemorySecureElement.get(ESE_NAME);
            byte[] cplc = ese == null ? null : ese.getDataObject(ISD_AID, TAG_CPLC);
            return cplc == null ? null : ByteArrayConverter.byteArrayToHexString(cplc);
        }

        @Override
        public boolean setABFListenTechMask(int mask) {
            mAbfListenTechMask = mask;
            return true;
        }

        @Override
        public boolean registerRfFieldLevelCallback(INfcRfFieldLevelCallback callback) {
            return mRfFieldLevelCallbacks.add(callback.asBinder());
        }

        @Override
        public boolean unregisterRfFieldLevelCallback(INfcRfFieldLevelCallback callback) {
            return mRfFieldLevelCallbacks.remove(callback.asBinder());
        }

        /** The features this stand-in carries out: set config and eSE reset. */
        @Override
        public boolean hasFeature(String feature) {
            return VendorNfcAdapter.RUS_SET_CONFIG_FEATURE_NAME.equals(feature)
                    || VendorNfcAdapter.RUS_ESE_RESET_FEATURE_NAME.equals(feature);
        }

        /** Closes the eSE's channels; false with no eSE. */
        @Override
        public boolean eseReset() {
            InMemorySecureElement ese = InMemorySecureElement.get(ESE_NAME);
            if (ese == null) {
                return false;
            }
            ese.reset();
            return true;
        }

        @Override
        public boolean enableNfcRecovery(boolean wait) {
            mNfcRecoveries++;
            return true;
        }

        /** SWP links the controller to the eSE, so it fails with no eSE. */
        @Override
        public boolean activateEseSwp(boolean activate) {
            if (InMemorySecureElement.get(ESE_NAME) == null) {
                return false;
            }
            mEseSwpActivated = activate;
            return true;
        }

        @Override
        public boolean setConfig(Intent intent) {
            mConfig = intent;
            return true;
        }
    }
}
