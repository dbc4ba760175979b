/*
 * Tests the recorder that reports eSE sessions longer than a power-consumption threshold. make()
 * returns null unless the feature property is true and the device is not marked oversea.
 * recorder() turns the feature on, lowers the threshold to 300 ms through its static field and
 * sets the calling app. Each report is found in the log by its event id. tearDown clears the
 * singleton and puts the threshold back at 10000 ms, so later tests see the defaults.
 */
package com.oplus.openmobileapi.omarecorder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.se.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OmaRecorderManagerTest {
    private static final String FEATURE = "persist.nfc.smartcard.recorder.enable";
    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
        // make() keeps a singleton, so without this reset a later test would get this test's
        // instance and its supervise thread.
        ReflectionHelpers.setStaticField(OmaRecorderManager.class, "sOmaRecorderManager", null);
        ReflectionHelpers.setStaticField(OmaRecorderManager.class, "POWER_CONSUMPTION_THRESHOLD",
                10 * 1000);
    }

    private OmaRecorderManager recorder() {
        ShadowSystemProperties.override(FEATURE, "true");
        // The short way past the 10 s threshold.
        ReflectionHelpers.setStaticField(OmaRecorderManager.class, "POWER_CONSUMPTION_THRESHOLD",
                300);
        // The calling uid is set before make(); the report's appName comes from this caller, as
        // the test asserts with appName=com.example.pay.
        device.callAs(10001, "com.example.pay");
        return OmaRecorderManager.make(device.context);
    }

    @Test
    public void recorderOnlyWithTheFeatureOnOutsideOversea() {
        // Feature property unset gives null; with the feature on, the oversea property set to true
        // still gives null.
        assertNull(OmaRecorderManager.make(device.context));
        ShadowSystemProperties.override(FEATURE, "true");
        ShadowSystemProperties.override("ro.oplus.connectivity.oversea", "true");
        assertNull(OmaRecorderManager.make(device.context));
    }

    @Test
    public void eseSessionsOverTheThresholdAreReported() throws Exception {
        OmaRecorderManager manager = recorder();
        try {
            Thread.sleep(100);
            // A 100 ms session is below the 300 ms threshold, and the 300 ms wait after it leaves
            // time for any report to be logged; none is expected.
            manager.eSEOpenEvent();
            Thread.sleep(100);
            manager.eSECloseEvent();
            Thread.sleep(300);
            assertFalse(ShadowLog.getLogsForTag("OplusTrack").stream()
                    .anyMatch(item -> item.msg.contains("201771002")));

            // A 500 ms session is over the threshold. The pattern accepts three digits starting 5
            // to 9, or four or more digits, so powerConsumption=512 passes and 480 fails.
            manager.eSEOpenEvent();
            Thread.sleep(500);
            manager.eSECloseEvent();
            String event = Device.awaitLog("OplusTrack", "201771002");
            assertTrue(event, event.contains("appName=com.example.pay")
                    && event.matches(".*powerConsumption=([5-9]\\d\\d|\\d{4,}).*"));
        } finally {
            // Stops the supervise thread even when an assertion fails.
            manager.cleanUp();
        }
    }

    @Test
    public void signalsBeforeTheWaitAndCleanUpDuringASession() throws Exception {
        OmaRecorderManager manager = recorder();
        // The supervise thread and the monitor it waits on for the stop signal are private, so
        // they are read by reflection.
        Thread thread = ReflectionHelpers.getField(manager, "mESEPowerSuperviseThread");
        Object stopWaiter = ReflectionHelpers.getField(thread, "mStopWaiter");
        Thread.sleep(100);
        // The close comes while the woken thread is still short of its stop wait.
        synchronized (stopWaiter) {
            manager.eSEOpenEvent();
            // Polls for up to 500 steps of 20 ms until the thread is BLOCKED on the held monitor.
            // The 500 ms sleep after it still makes the session longer than the threshold.
            for (int i = 0; i < 500 && thread.getState() != Thread.State.BLOCKED; i++) {
                Thread.sleep(20);
            }
            Thread.sleep(500);
            manager.eSECloseEvent();
        }
        Device.awaitLog("OplusTrack", "201771002");

        manager.eSEOpenEvent();
        Thread.sleep(100);
        // cleanUp runs on a daemon thread so that a hang fails the 5 s join, and the thread cannot
        // keep the JVM alive.
        Thread cleaner = new Thread(manager::cleanUp);
        cleaner.setDaemon(true);
        cleaner.start();
        cleaner.join(5000);
        assertFalse("cleanUp returns while a session is measured", cleaner.isAlive());
    }
}
