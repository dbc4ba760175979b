/*
 * Starts SecureElementService with an in-memory SIM1 and eSE1, plus a config that allows one
 * package on eSE and blocks another. It then checks, per calling app, what getReaders and
 * getReader return, the NFC-event decisions from the signature access list, the dump output, and
 * the service lifecycle. The lifecycle covers the SERVICE_UP broadcast, the nfc_boot_complete
 * observer, and the removal of the observer, recorder and update receiver on stop. With the DCK
 * properties on, the install and erase decisions are read from the agent's log, and one test
 * checks that a failed install check does not stop the handler.
 */
package com.oplus.se;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.secure_element.V1_0.InMemorySecureElement;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.se.omapi.ISecureElementService;

import com.android.se.Device;
import com.android.se.SecureElementService;
import com.oplus.openmobileapi.omarecorder.OmaRecorderManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OplusSecureElementServiceTest {
    private static final String SERVICE_UP = "android.nfc.seservice.intent.action.SERVICE_UP";
    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
    }

    private ISecureElementService start(String dckVersion) throws Exception {
        // com.example.pay is allowed on eSE; com.example.blocked is on the OMA block list and
        // com.example.reader is on neither list.
        device.write(Device.CONFIG, "[OplusOmaVersion]\nversion=1\n"
                + "[ESE_WHITELIST_APP]\ncom.example.pay=true\n"
                + "[OMA_BLACKLIST_APP]\ncom.example.blocked=true\n");
        InMemorySecureElement.register("SIM1", new InMemorySecureElement());
        Device.ese(dckVersion);
        return device.start();
    }

    @Test
    public void readersFollowTheAccessLists() throws Exception {
        ISecureElementService service = start("030B01");
        device.callAs(10001, "com.example.pay");
        // Readers come back in SIM-then-eSE order. The eSE reader is hidden from apps outside the
        // eSE list, and every reader is hidden from a blocked app.
        assertArrayEquals(new String[] {"SIM1", "eSE1"}, service.getReaders());
        device.callAs(10002, "com.example.reader");
        assertArrayEquals(new String[] {"SIM1"}, service.getReaders());
        device.callAs(10003, "com.example.blocked");
        assertArrayEquals(new String[0], service.getReaders());
    }

    @Test
    public void readerOnlyForAllowedApps() throws Exception {
        ISecureElementService service = start("030B01");
        device.callAs(10001, "com.example.pay");
        assertTrue(service.getReader("eSE1").isSecureElementPresent());
        device.callAs(10002, "com.example.reader");
        assertNotNull(service.getReader("SIM1"));
        // Asking by name for a hidden reader throws SecurityException instead of returning null.
        assertThrows(SecurityException.class, () -> service.getReader("eSE1"));
        device.callAs(10003, "com.example.blocked");
        assertThrows(SecurityException.class, () -> service.getReader("SIM1"));
    }

    @Test
    public void nfcEventAllowedBySignatureList() throws Exception {
        // The access list has to exist before start(), since the test expects the started service
        // to use it.
        device.walletAccessList();
        ISecureElementService service = start("030B01");
        // One result per package, in the order given: the matching signature gives true and the
        // other package gives false.
        assertArrayEquals(new boolean[] {true, false}, service.isNfcEventAllowed("eSE1",
                new byte[] {0x01}, new String[] {"com.example.wallet", "com.example.other"}, 0));
    }

    @Test
    public void dumpPrintsTheTerminals() throws Exception {
        ISecureElementService service = start("030B01");
        File out = File.createTempFile("dump", ".txt");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // The dump goes through the binder to a real file descriptor, so the text is read back
            // from a temporary file.
            service.asBinder().dump(stream.getFD(), new String[0]);
        }
        String text = Files.readString(out.toPath());
        out.delete();
        assertTrue(text, text.contains("terminal: SIM1") && text.contains("terminal: eSE1"));
    }

    @Test
    public void lifecycle() throws Exception {
        // The recorder is on, so it can be checked as cleared after stop; nfc.initialized is
        // false, unlike the Device default.
        ShadowSystemProperties.override("persist.nfc.smartcard.recorder.enable", "true");
        ShadowSystemProperties.override("nfc.initialized", "false");
        Device.ese("030B01");
        List<Intent> received = new ArrayList<>();
        // This receiver lacks the eSE permission; the broadcast is recorded as sent, yet never
        // delivered to it.
        device.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(SERVICE_UP));
        // Registered already: the short way past the wait for nfc.initialized, to the observer.
        SecureElementService.sESETerminalRegistered = true;
        ISecureElementService service = device.start();
        SecureElementService host = device.service();
        // Running the main looper lets the broadcast be sent before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(device.context).getBroadcastIntents().stream()
                .anyMatch(intent -> SERVICE_UP.equals(intent.getAction())));
        assertTrue("sent only to holders of ACCESS_ESE", received.isEmpty());

        Uri uri = Settings.Global.getUriFor("nfc_boot_complete");
        ShadowContentResolver resolver = shadowOf(device.context.getContentResolver());
        // Polls without a timeout until the service has registered its observer on
        // nfc_boot_complete.
        while (resolver.getContentObservers(uri).isEmpty()) {
            Thread.sleep(20);
        }
        // The flag is cleared before the setting changes; after the observer runs on the main
        // looper, com.android.nfc under uid 1027 sees eSE1.
        SecureElementService.sESETerminalRegistered = false;
        Settings.Global.putInt(device.context.getContentResolver(), "nfc_boot_complete", 1);
        shadowOf(Looper.getMainLooper()).idle();
        device.callAs(1027, "com.android.nfc");
        assertArrayEquals(new String[] {"eSE1"}, service.getReaders());

        device.stop();
        // After stop, the observer is gone, the recorder singleton is null and no receiver for the
        // ROM update action remains.
        assertTrue(resolver.getContentObservers(uri).isEmpty());
        assertNull(OmaRecorderManager.getSEIssueManager());
        shadowOf(device.context).assertNoBroadcastListenersOfActionRegistered(
                host, "oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS");
    }

    private void dckSupport() {
        // Both properties must be true for the DCK install and erase checks to run.
        ShadowSystemProperties.override("ro.oplus.connectivity.oversea", "true");
        ShadowSystemProperties.override("ro.oplus.nfc.ccc_dck_support", "true");
    }

    @Test
    public void olderDckIsInstalled() throws Exception {
        dckSupport();
        // The chip's version 020A01 leads to an install log that names the 030B01 version.
        start("020A01");
        Device.awaitLog("SemsAgent", "DCK_INSTALL_SN220_V030B01");
    }

    @Test
    public void unlockedDeviceErasesDck() throws Exception {
        dckSupport();
        // With OEM unlock allowed, the service decides to erase, and no install is ever logged.
        ShadowSystemProperties.override("sys.oem_unlock_allowed", "1");
        start("020A01");
        // The erase check is posted 40 ms later on the handler's clock.
        Device.awaitLog("Nfc-SecureElementService", "need erase dck data");
        // Advancing the clock 40 ms runs the posted erase on the handler.
        ShadowSystemClock.advanceBy(Duration.ofMillis(40));
        Device.awaitLog("SemsAgent", "DCK_ERASE_SN220");
        assertFalse(ShadowLog.getLogsForTag("SemsAgent").stream()
                .anyMatch(item -> item.msg.contains("DCK_INSTALL")));
    }

    @Test
    public void installCheckWithoutEse1LeavesTheHandlerRunning() throws Exception {
        // Only eSE2 is registered, so the install check runs with no eSE1.
        InMemorySecureElement.register("eSE2", new InMemorySecureElement());
        device.start();
        Device.awaitLog("Nfc-SecureElementService", "MESSAGE_DCK_INSTALL_CHECK");
        OplusSecureElementService extension =
                ReflectionHelpers.getField(device.service(), "mOplusSecureElementService");
        CountDownLatch handled = new CountDownLatch(1);
        // A runnable posted after that check still runs within 5 s, which shows the handler thread
        // survived.
        extension.mHandler.post(handled::countDown);
        assertTrue(handled.await(5, TimeUnit.SECONDS));
    }
}
