/*
 * Tests the terminal extension: at start the DCK version and CPLC are read from the eSE, with the
 * CPLC prefixed "0x" and copied to a global setting. A chip without the expected objects leaves
 * the version as a status word and the CPLC unset. Further tests cover package access from the
 * signature list, open-failure and locked-response events logged for the tracker, SWP activation
 * that follows whether any eSE channel is open, and retrying a SIM channel open depending on the
 * operator numeric property.
 */
package com.oplus.se;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.hardware.secure_element.V1_0.InMemorySecureElement;
import android.hardware.secure_element.V1_0.LogicalChannelResponse;
import android.hardware.secure_element.V1_0.SecureElementStatus;
import android.provider.Settings;

import com.android.nfc.NfcService;
import com.android.se.Channel;
import com.android.se.Device;
import com.android.se.internal.ByteArrayConverter;
import com.oplus.openmobileapi.omarecorder.OmaRecorderManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OplusTerminalTest {
    private final Device device = new Device();
    /**
     * Reads and writes the global settings that the terminal uses to publish its CPLC.
     */
    private final ContentResolver resolver = device.context.getContentResolver();

    @After
    public void tearDown() {
        device.close();
    }

    @Test
    public void stateChangeReadsDckVersionAndCplc() throws Exception {
        ShadowSystemProperties.override("ro.oplus.connectivity.oversea", "true");
        ShadowSystemProperties.override("ro.oplus.nfc.ccc_dck_support", "true");
        Device.ese("030B01");
        device.start();
        OplusTerminal ese = device.terminal("eSE1").mOplusTerminal;
        assertEquals("030B01", ese.mDckVersion);
        // The CPLC keeps the chip's hex text with "0x" in front, both in the field and in the
        // EseCplc setting.
        assertEquals("0x" + Device.CPLC, ese.mEseCPlc);
        assertEquals("0x" + Device.CPLC, Settings.Global.getString(resolver, "EseCplc"));

        // After the setting changes, onStateChange takes the CPLC from it, so the field follows
        // the setting rather than the test's constant.
        Settings.Global.putString(resolver, "EseCplc", "0x9F7F2A0000");
        ese.onStateChange();
        assertEquals("0x9F7F2A0000", ese.mEseCPlc);
    }

    @Test
    public void eseWithoutTheAppletsKeepsNoVersionAndNoCplc() throws Exception {
        ShadowSystemProperties.override("ro.oplus.connectivity.oversea", "true");
        ShadowSystemProperties.override("ro.oplus.nfc.ccc_dck_support", "true");
        // The DCK applet holds only tag 0x0041, not the 0x0040 version object, and no CPLC is
        // registered.
        InMemorySecureElement.register("eSE1",
                new InMemorySecureElement().putDataObject(Device.DCK_AID, 0x0041, "00"));
        device.start();
        OplusTerminal ese = device.terminal("eSE1").mOplusTerminal;
        // The version field holds the returned status word as text; CPLC stays null and nothing is
        // written to the setting.
        assertEquals("6A82", ese.mDckVersion);
        assertNull(ese.mEseCPlc);
        assertNull(Settings.Global.getString(resolver, "EseCplc"));
    }

    @Test
    public void channelAccessBySignatureList() throws Exception {
        device.walletAccessList();
        InMemorySecureElement.register("SIM1", new InMemorySecureElement());
        device.start();
        OplusTerminal sim = device.terminal("SIM1").mOplusTerminal;
        device.callAs(10005, "com.example.wallet");
        // The wallet's uid and signature match the list, so a result comes back despite the passed
        // exception.
        assertNotNull(sim.checkPackageAccess("com.example.wallet", 42, new Exception("no ARA rule")));
        device.callAs(10006, "com.example.other");
        SecurityException e = assertThrows(SecurityException.class,
                () -> sim.checkPackageAccess("com.example.other", 43, new Exception("no ARA rule")));
        assertTrue(e.getMessage().contains("no ARA rule"));
    }

    @Test
    public void failuresReachStatistics() throws Exception {
        ShadowSystemProperties.override("persist.nfc.smartcard.recorder.enable", "true");
        Device.ese("030B01");
        device.start();
        OplusTerminal ese = device.terminal("eSE1").mOplusTerminal;
        device.callAs(10001, "com.example.pay");
        // The status word set here appears in the event as errorCode=6a82, in lowercase hex, while
        // the AID bytes A0 01 appear as aid=A001.
        ese.mSW = 0x6A82;
        ese.uploadChannelRecordEvent(OmaRecorderManager.EVENT_TYPE_CHANNEL_OPEN_FAIL, "no applet",
                new byte[] {(byte) 0xA0, 0x01}, 2);
        String event = Device.awaitLog("OplusTrack", "201771001");
        for (String entry : new String[] {"aid=A001", "channelNumber=2", "errorCode=6a82",
                "seName=eSE1", "appName=com.example.pay", "errorAbstract=no applet"}) {
            assertTrue(event, event.contains(entry));
        }
        // Of these two responses, the test checks only that 66A5 produces a locked event, logging
        // command and response as uppercase hex.
        ese.checkResponed(new byte[] {0x00, (byte) 0xA4}, new byte[] {0x6A, (byte) 0x82});
        ese.checkResponed(new byte[] {0x00, (byte) 0xA4}, new byte[] {0x66, (byte) 0xA5});
        String locked = Device.awaitLog("OplusTrack", "eSELockedEventID");
        assertTrue(locked, locked.contains("rsp=66A5") && locked.contains("cmd=00A4"));
    }

    @Test
    public void swpFollowsEseChannels() throws Exception {
        InMemorySecureElement chip = Device.ese("030B01");
        // The NfcService served here replaces the "nfc" binder, so its vendor state shows each
        // activation.
        NfcService nfc = device.serveNfc(new NfcService());
        device.start();
        OplusTerminal ese = device.terminal("eSE1").mOplusTerminal;
        // A map with one open channel turns SWP on; an empty map turns it off.
        Map<Integer, Channel> open = Collections.singletonMap(1, null);
        ese.activateEseSwpIfNeeded(open);
        assertTrue(nfc.mVendor.mEseSwpActivated);
        ese.activateEseSwpIfNeeded(Collections.emptyMap());
        assertFalse(nfc.mVendor.mEseSwpActivated);

        // With the chip unregistered the activation fails. The next call after re-registering
        // activates again, so the failure is not remembered as done.
        InMemorySecureElement.clear();
        ese.activateEseSwpIfNeeded(open);
        InMemorySecureElement.register("eSE1", chip);
        ese.activateEseSwpIfNeeded(open);
        assertTrue("a failed activation is tried again", nfc.mVendor.mEseSwpActivated);
    }

    @Test
    public void twFetSimRetriesTheChannel() throws Exception {
        String aid = "A0000000041010";
        InMemorySecureElement sim = new InMemorySecureElement().putDataObject(aid, 0x9F7F, "01");
        InMemorySecureElement.register("SIM1", sim);
        device.start();
        OplusTerminal terminal = device.terminal("SIM1").mOplusTerminal;
        // The one-element arrays are outputs that retryForTWFET overwrites, starting from a failed
        // open.
        byte[] status = {SecureElementStatus.NO_SUCH_ELEMENT_ERROR};
        LogicalChannelResponse[] response = new LogicalChannelResponse[1];

        // With operator numeric 46692, status and response stay as they were.
        ShadowSystemProperties.override("gsm.sim.operator.numeric", "46692");
        terminal.retryForTWFET(sim, response, status, ByteArrayConverter.hexStringToByteArray(aid),
                (byte) 0);
        assertEquals(SecureElementStatus.NO_SUCH_ELEMENT_ERROR, status[0]);
        assertNull(response[0]);

        // With 46601 the open is retried on the SIM, which returns SUCCESS and logical channel 1.
        ShadowSystemProperties.override("gsm.sim.operator.numeric", "46601");
        terminal.retryForTWFET(sim, response, status, ByteArrayConverter.hexStringToByteArray(aid),
                (byte) 0);
        assertEquals(SecureElementStatus.SUCCESS, status[0]);
        assertEquals(1, response[0].channelNumber);
    }
}
