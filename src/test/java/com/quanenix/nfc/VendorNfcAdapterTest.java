package com.quanenix.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.RemoteException;

import com.android.nfc.NfcService;
import com.android.se.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VendorNfcAdapterTest {
    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
    }

    @Test
    public void callsReachTheVendorBinder() {
        // Registers an eSE so that getCplc and eseReset have one to work on; eseReset would return
        // false without it.
        Device.ese("030B01");
        NfcService nfc = device.serveNfc(new NfcService());
        VendorNfcAdapter adapter = VendorNfcAdapter.getVendorNfcAdapter();
        assertEquals(Device.CPLC, adapter.getCplc());
        assertTrue(adapter.setABFListenTechMask(5));
        assertEquals(5, nfc.mVendor.mAbfListenTechMask);
        assertTrue(adapter.hasFeature(VendorNfcAdapter.RUS_SET_CONFIG_FEATURE_NAME));
        assertFalse(adapter.hasFeature(VendorNfcAdapter.RUS_ACCESSCARD_TUNNING_FEATURE_NAME));
        assertTrue(adapter.eseReset());
        assertTrue(adapter.enableNfcRecovery(true));
        // Each enableNfcRecovery call increments the counter once.
        assertEquals(1, nfc.mVendor.mNfcRecoveries);
        Intent config = new Intent("config");
        assertTrue(adapter.setConfig(config));
        assertSame(config, nfc.mVendor.mConfig);
        NfcRfFieldLevelCallback callback = new NfcRfFieldLevelCallback() {};
        assertTrue(adapter.registerRfFieldLevelCallback(callback));
        assertTrue(adapter.unregisterRfFieldLevelCallback(callback));
        // The callback's binder was already removed from the set, so a second unregister returns
        // false.
        assertFalse(adapter.unregisterRfFieldLevelCallback(callback));
    }

    @Test
    public void noVendorBinderIsUnsupported() {
        // A plain Binder does not answer the vendor interface transaction, so no vendor binder can
        // be obtained.
        device.serveNfc(new Binder());
        assertThrows(UnsupportedOperationException.class, VendorNfcAdapter::getVendorNfcAdapter);
    }

    @Test
    public void deadVendorServiceIsRecoveredAndRetried() {
        NfcService nfc = device.serveNfc(new NfcService());
        VendorNfcAdapter adapter = VendorNfcAdapter.getVendorNfcAdapter();
        IVendorNfcAdapter dead = new IVendorNfcAdapter.Default() {
            @Override
            public boolean setABFListenTechMask(int mask) throws RemoteException {
                throw new DeadObjectException();
            }

            @Override
            public boolean enableNfcRecovery(boolean wait) throws RemoteException {
                throw new DeadObjectException();
            }

            @Override
            public boolean activateEseSwp(boolean isReader) throws RemoteException {
                throw new DeadObjectException();
            }
        };
        ReflectionHelpers.setStaticField(VendorNfcAdapter.class, "sVendorService", dead);
        assertTrue(adapter.setABFListenTechMask(3));
        assertEquals(3, nfc.mVendor.mAbfListenTechMask);
        // Calls with no retry report the failure.
        ReflectionHelpers.setStaticField(VendorNfcAdapter.class, "sVendorService", dead);
        assertFalse(adapter.enableNfcRecovery(true));
        ReflectionHelpers.setStaticField(VendorNfcAdapter.class, "sVendorService", dead);
        assertFalse(adapter.activateEseSwp(true));
    }
}
