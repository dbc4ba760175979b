/*
 * Wraps a vendor-specific NFC binder service behind a process-wide singleton whose calls forward
 * to a shared static proxy. The first getVendorNfcAdapter call sends a raw binder transaction
 * carrying the string "vendor" to the system "nfc" service. It wraps the binder that comes back as
 * IVendorNfcAdapter, and throws if none is returned. Each public method logs and returns a default
 * (false or null) when the proxy is missing, and refetches the proxy on RemoteException; some then
 * repeat the call once through a private helper.
 */
package com.quanenix.nfc;

import android.content.Intent;
import android.nfc.INfcAdapter;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

public final class VendorNfcAdapter {
    /**
     * Set only after a proxy is obtained, so a failed lookup leaves it false and the next
     * getVendorNfcAdapter call tries again.
     */
    static boolean sIsInitialized = false;
    static final String TAG = "VendorNfcAdapter";
    /**
     * Shared by every instance method and replaced in place by attemptDeadServiceRecovery, so a
     * refetched proxy is seen by all later calls.
     */
    private static IVendorNfcAdapter sVendorService;
    private static VendorNfcAdapter vendorAdapter = null;

    public static final String RUS_SET_CONFIG_FEATURE_NAME = "SET_CONFIG";

    public static final String RUS_ACCESSCARD_TUNNING_FEATURE_NAME = "ACCESSCARD_TUNNING";

    public static final String RUS_ESE_RESET_FEATURE_NAME = "ESE_RESET";

    private VendorNfcAdapter() {
    }


    /**
     * Synchronized so concurrent first calls perform the lookup once. Throws
     * UnsupportedOperationException rather than returning an adapter with no service behind it.
     * Later calls return the same instance without rechecking the proxy.
     */
    public static synchronized VendorNfcAdapter getVendorNfcAdapter() {
        if (!sIsInitialized) {
            sVendorService = getVendorNfcAdapterInterface();
            if (sVendorService == null) {
                Log.e(TAG, "could not retrieve VENDOR NFC service");
                throw new UnsupportedOperationException();
            }
            sIsInitialized = true;
        }
        if (vendorAdapter == null) {
            vendorAdapter = new VendorNfcAdapter();
        }
        return vendorAdapter;
    }

    /**
     * Returns null when no "nfc" service is registered, otherwise the binder as an INfcAdapter
     * proxy.
     */
    private static INfcAdapter getServiceInterface() {
        IBinder b = ServiceManager.getService("nfc");
        if (b == null) {
            return null;
        }
        return INfcAdapter.Stub.asInterface(b);
    }

    /**
     * Builds the transaction by hand: writes the INfcAdapter interface token and the vendor
     * string, then sends transaction code 6 synchronously with flags 0. It rethrows any exception
     * the remote side wrote before reading the reply binder. Returns null when the "nfc" service
     * is absent.
     */
    private static IBinder getNfcAdapterVendorInterface(String vendor) throws RemoteException {
        IBinder b = ServiceManager.getService("nfc");
        if (b == null) {
            return null;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("android.nfc.INfcAdapter");
            data.writeString(vendor);
            b.transact(6, data, reply, 0);
            reply.readException();
            return reply.readStrongBinder();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    private static IVendorNfcAdapter getVendorNfcAdapterInterface() {
        try {
            IBinder vendorBinder = getNfcAdapterVendorInterface("vendor");
            if (vendorBinder == null) {
                return null;
            }
            return IVendorNfcAdapter.Stub.asInterface(vendorBinder);
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * Refetches the vendor proxy only if an "nfc" service is registered; otherwise sVendorService
     * keeps its current proxy. It does not repeat the caller's operation.
     */
    private static void attemptDeadServiceRecovery(Exception e) {
        Log.e(TAG, "Service dead - attempting to recover", e);
        IBinder b = ServiceManager.getService("nfc");
        if (b == null) {
            Log.e(TAG, "could not retrieve NFC service during service recovery");
        } else {
            // May store null if the vendor lookup fails, after which methods log that the service
            // is null and return their defaults.
            sVendorService = getVendorNfcAdapterInterface();
        }
    }

    /**
     * Returns null when the proxy is missing or the call throws; after a RemoteException the proxy
     * is refetched but the value is not requested again.
     */
    public String getCplc() {
        String cplc = null;
        try {
            if (sVendorService != null) {
                cplc = sVendorService.getCplc();
            } else {
                Log.e(TAG, "VendorNfcService is NULL!");
            }
        } catch (RemoteException e) {
            attemptDeadServiceRecovery(e);
        }
        return cplc;
    }

    /**
     * On RemoteException the proxy is refetched and the call repeated once through setABF, whose
     * result is returned in place of the first attempt's.
     */
    public boolean setABFListenTechMask(int mask) {
        boolean status = false;
        try {
            if (sVendorService != null) {
                status = sVendorService.setABFListenTechMask(mask);
            } else {
                Log.e(TAG, "VendorNfcService is NULL!");
            }
        } catch (RemoteException e) {
            attemptDeadServiceRecovery(e);
            return setABF(mask);
        }
        return status;
    }

    /**
     * Second attempt for setABFListenTechMask. A further RemoteException is only logged and yields
     * false, with no further recovery, so retries stop after one.
     */
    private boolean setABF(int mask) {
        boolean status = false;
        try {
            if (sVendorService != null) {
                status = sVendorService.setABFListenTechMask(mask);
            } else {
                Log.e(TAG, "VendorNfcService is NULL!");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "setABF fail!" + e.getMessage());
        }
        return status;
    }

    /**
     * Returns false if the proxy is missing or the call throws; a failed registration is not
     * repeated after the proxy is refetched.
     */
    public boolean registerRfFieldLevelCallback(INfcRfFieldLevelCallback callback) {
        boolean res = false;
        try {
            if (sVendorService != null) {
                res = sVendorService.registerRfFieldLevelCallback(callback);
            } else {
                Log.e(TAG, "VendorNfcService is NULL!");
            }
        } catch (RemoteException e) {
            attemptDeadServiceRecovery(e);
        }
        return res;
    }

    public boolean unregisterRfFieldLevelCallback(INfcRfFieldLevelCallback callback) {
        boolean res = false;
        try {
            if (sVendorService != null) {
                res = sVendorService.unregisterRfFieldLevelCallback(callback);
            } else {
                Log.e(TAG, "VendorNfcService is NULL!");
            }
        } catch (RemoteException e) {
            attemptDeadServiceRecovery(e);
        }
        return res;
    }

    /**
     * For example, if hasFeature(RUS_ESE_RESET_FEATURE_NAME) throws on its first call, the proxy
     * is refetched. The method then returns whatever dohasFeature gets from the new proxy, or
     * false if that call also throws.
     */
    public boolean hasFeature(String feature) {
        boolean hasFeatureSuppot = false;
        try {
            if (sVendorService != null) {
                hasFeatureSuppot = sVendorService.hasFeature(feature);
            } else {
                Log.e(TAG, "VendorNfcService is NULL!");
            }
        } catch (RemoteException e) {
            attemptDeadServiceRecovery(e);
            return dohasFeature(feature);
        }
        return hasFeatureSuppot;
    }

    private boolean dohasFeature(String feature) {
        boolean status = false;
        try {
            if (sVendorService != null) {
                status = sVendorService.hasFeature(feature);
            } else {
                Log.e(TAG, "VendorNfcService is NULL!");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "dohasFeature fail!" + e.getMessage());
        }
        return status;
    }

    /**
     * Same single-retry pattern as hasFeature, with doEseReset making the second attempt.
     */
    public boolean eseReset() {
        boolean status = false;
        try {
            if (sVendorService != null) {
                status = sVendorService.eseReset();
            } else {
                Log.e(TAG, "VendorNfcService is NULL!");
            }
        } catch (RemoteException e) {
            attemptDeadServiceRecovery(e);
            return doEseReset();
        }
        return status;
    }

    private boolean doEseReset() {
        boolean status = false;
        try {
            if (sVendorService != null) {
                status = sVendorService.eseReset();
            } else {
                Log.e(TAG, "VendorNfcService is NULL!");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "doEseReset fail!" + e.getMessage());
        }
        return status;
    }

    /**
     * Unlike the retrying methods, returns false after a RemoteException once the proxy has been
     * refetched; the wait flag is passed through unchanged.
     */
    public boolean enableNfcRecovery(boolean wait) {
        boolean status = false;
        try {
            if (sVendorService != null) {
                status = sVendorService.enableNfcRecovery(wait);
            } else {
                Log.e(TAG, "VendorNfcService is NULL!");
                return false;
            }
        } catch (RemoteException e) {
            attemptDeadServiceRecovery(e);
        }
        return status;
    }

    /**
     * Behaves like enableNfcRecovery: false when the proxy is missing or the call throws, with no
     * retry.
     */
    public boolean activateEseSwp(boolean isReader) {
        boolean status = false;
        try {
            if (sVendorService != null) {
                status = sVendorService.activateEseSwp(isReader);
            } else {
                Log.e(TAG, "VendorNfcService is NULL!");
                return false;
            }
        } catch (RemoteException e) {
            attemptDeadServiceRecovery(e);
        }
        return status;
    }

    /**
     * Passes the Intent to the vendor service; on RemoteException retries once through doSetConfig
     * after refetching the proxy.
     */
    public boolean setConfig(Intent intent) {
        boolean status = false;
        try {
            if (sVendorService != null) {
                status = sVendorService.setConfig(intent);
            } else {
                Log.e(TAG, "VendorNfcService is NULL!");
            }
        } catch (RemoteException e) {
            attemptDeadServiceRecovery(e);
            return doSetConfig(intent);
        }
        return status;
    }

    /**
     * Last attempt for setConfig: a failure here is logged with its message and returns false.
     */
    private boolean doSetConfig(Intent intent) {
        boolean status = false;
        try {
            if (sVendorService != null) {
                status = sVendorService.setConfig(intent);
            } else {
                Log.e(TAG, "VendorNfcService is NULL!");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "doSetConfig fail!" + e.getMessage());
        }
        return status;
    }
}
