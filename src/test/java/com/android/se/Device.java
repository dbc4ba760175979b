/*
 * Builds the simulated device that Robolectric tests run against: it writes files at absolute
 * paths, registers in-memory secure elements, installs signed packages, sets the calling uid,
 * swaps the binder behind the "nfc" service and starts SecureElementService through a
 * ServiceController. Setup calls must come before start(), because the tests expect the started
 * service to see the config, the access list and the terminals as they are at that moment. Every
 * file, directory and link the class creates is pushed onto mMade. close() stops a running
 * service, puts the saved nfc binder back, clears the static flags and the in-memory registry,
 * then deletes the created paths newest first.
 */
package com.android.se;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.hardware.secure_element.V1_0.InMemorySecureElement;
import android.os.IBinder;
import android.se.omapi.ISecureElementService;

import com.android.nfc.NfcService;
import com.quanenix.nfc.VendorNfcAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

/**
 * The device's part for the tests: its files, secure elements, properties, calling app and the
 * Secure Element service; close() undoes all of it.
 */
public class Device implements AutoCloseable {
    /**
     * Absolute path of the access config that tests write before start(); write() creates any
     * missing parent directories for it and records them so close() can remove them.
     */
    public static final File CONFIG =
            new File("/data/vendor/secure_element/oplus_smartcard_access_list.conf");
    /**
     * ese() stores its CPLC object under ISD_AID and its version object under DCK_AID;
     * OplusTerminalTest reuses DCK_AID to build a chip that lacks the expected object.
     */
    public static final String ISD_AID = "A000000151000000";
    public static final String DCK_AID = "A000000809434343444B417631";
    /** A CPLC data object of an SN220U: the SWP prefix first, the chip tail last. */
    public static final String CPLC = "9F7F2A4750" + "0".repeat(74) + "384256";

    /**
     * The package manager of this application is where install() and callAs() record packages,
     * signatures and uid mappings.
     */
    public final Application context = RuntimeEnvironment.getApplication();
    /**
     * Used as a stack: a path is pushed only after it has been created, so popping in close()
     * removes children before their parents, and a directory is emptied before its own delete is
     * tried.
     */
    private final Deque<File> mMade = new ArrayDeque<>();
    /**
     * Null whenever no service is running; close() and stop() depend on this.
     */
    private ServiceController<SecureElementService> mController;
    /**
     * The ServiceManager shadow's "nfc" entry and its original cachedBinder, saved by serveNfc()
     * so close() can restore them; both stay null if serveNfc() is never called.
     */
    private Object mNfcService;
    private Object mNfcBinder;

    public Device() {
        // Set for every test; a test that needs the not-yet-initialized path overrides it to
        // "false" after construction.
        ShadowSystemProperties.override("nfc.initialized", "true");
    }

    public void write(File file, String text) throws IOException {
        // Missing ancestors are created and recorded before the file itself, which keeps the stack
        // in parent-before-child order.
        make(file.getParentFile());
        // Only a file that did not exist is recorded, so a file already present is overwritten but
        // survives close().
        if (!file.exists()) {
            mMade.push(file);
        }
        Files.writeString(file.toPath(), text);
    }

    /**
     * Recurses toward the root until it reaches an existing directory, then creates and pushes on
     * the way back. For /data/vendor/secure_element with nothing present, it pushes /data, then
     * /data/vendor, then /data/vendor/secure_element. The root always exists, so the recursion
     * never reaches a null parent.
     */
    private void make(File dir) {
        if (!dir.exists()) {
            make(dir.getParentFile());
            dir.mkdir();
            mMade.push(dir);
        }
    }

    /** The NFC access list, at /system_ext/etc and through /system/system_ext as on a device. */
    public void writeNfceeAccess(String xml) throws IOException {
        write(new File("/system_ext/etc/nfcee_access.xml"), xml);
        // The link is created, together with its parent, only when /system/system_ext is absent;
        // an existing path is left alone and is not recorded.
        File link = new File("/system/system_ext");
        if (!link.exists()) {
            make(link.getParentFile());
            Files.createSymbolicLink(link.toPath(), new File("/system_ext").toPath());
            // Recorded so that close() deletes the link; File.delete on a symbolic link removes
            // the link, not the /system_ext tree it points to.
            mMade.push(link);
        }
    }

    /**
     * An access list granting com.example.wallet (uid 10005, signed AA01), not
     * com.example.other (uid 10006, signed BB02).
     */
    public void walletAccessList() throws IOException {
        writeNfceeAccess("<resources xmlns:android=\"http://schemas.android.com/apk/res/android\">"
                + "<signer android:signature=\"AA01\"><package android:name=\"com.example.wallet\"/>"
                + "</signer></resources>");
        // Each package gets one signature, and only AA01 matches the signer entry, so uid 10006
        // fails the check because of its signature.
        install("com.example.wallet", 10005, "AA01");
        install("com.example.other", 10006, "BB02");
    }

    /** An eSE1 holding CPLC and the DCK applet with dckVersion. */
    public static InMemorySecureElement ese(String dckVersion) {
        // The version object is "4003" followed by dckVersion, so ese("030B01") stores
        // "4003030B01" under tag 0x0040.
        InMemorySecureElement ese = new InMemorySecureElement().putDataObject(ISD_AID, 0x9F7F, CPLC)
                .putDataObject(DCK_AID, 0x0040, "4003" + dckVersion);
        // The instance is returned so that a test can clear the registry and register the same
        // chip again later.
        InMemorySecureElement.register("eSE1", ese);
        return ese;
    }

    public ISecureElementService start() throws InterruptedException {
        // create() runs the service's onCreate synchronously; terminal registration finishes on
        // another thread.
        mController = Robolectric.buildService(SecureElementService.class).create();
        // Waits only when a name matching "eSE" is registered. The loop polls every 20 ms and has
        // no timeout, so a service that never sets the flag hangs the test.
        if (!InMemorySecureElement.names("eSE").isEmpty()) {
            while (!SecureElementService.sESETerminalRegistered) {
                Thread.sleep(20);
            }
        }
        // onBind ignores no argument here; the null intent is simply passed through, and the
        // returned binder is cast to the OMAPI interface.
        return (ISecureElementService) mController.get().onBind(null);
    }

    /** The first log line of tag that holds text, waited for up to 10 s. */
    public static String awaitLog(String tag, String text) throws InterruptedException {
        // 500 polls spaced 20 ms apart give the 10 s limit. Each poll rescans the whole log for
        // the tag and returns the earliest matching message.
        for (int i = 0; i < 500; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.msg.contains(text)) {
                    return item.msg;
                }
            }
            Thread.sleep(20);
        }
        // A timeout fails the test with an AssertionError naming the tag and the text.
        throw new AssertionError("no " + tag + " log with " + text);
    }

    /**
     * Requires start(); after stop() or before start() mController is null.
     */
    public SecureElementService service() {
        return mController.get();
    }

    public Terminal terminal(String name) {
        // getTerminal is not public, so it is called through ReflectionHelpers with its String
        // parameter type given explicitly.
        return ReflectionHelpers.callInstanceMethod(service(), "getTerminal",
                ClassParameter.from(String.class, name));
    }

    public void stop() {
        // destroy() runs onDestroy; clearing the field stops close() from destroying the same
        // service a second time.
        mController.destroy();
        mController = null;
    }

    public void callAs(int uid, String... packages) {
        // The uid stays as the calling uid for every later binder call until the next callAs().
        shadowOf(context.getPackageManager()).setPackagesForUid(uid, packages);
        ShadowBinder.setCallingUid(uid);
    }

    public void install(String packageName, int uid, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        // Signature(String) takes hex text, so "AA01" yields a two-byte signature that the access
        // list compares against.
        info.signatures = new Signature[] {new Signature(signature)};
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Puts the NFC service's stand-in in place as the "nfc" service. */
    public NfcService serveNfc(IBinder binder) {
        // binderServices is a private static map in the shadow, so it is reached by reflection.
        Map<String, Object> services =
                ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
        mNfcService = services.get("nfc");
        // The original binder is saved before it is replaced; close() writes it back.
        mNfcBinder = ReflectionHelpers.getField(mNfcService, "cachedBinder");
        ReflectionHelpers.setField(mNfcService, "cachedBinder", binder);
        // Returns the binder typed as NfcService so tests can inspect its vendor state; any other
        // binder gives null.
        return binder instanceof NfcService ? (NfcService) binder : null;
    }

    @Override
    public void close() {
        // The service is stopped first, while the nfc binder and the registered secure elements
        // are still in place.
        if (mController != null) {
            stop();
        }
        if (mNfcService != null) {
            ReflectionHelpers.setField(mNfcService, "cachedBinder", mNfcBinder);
        }
        // Clears the adapter's static cache so that the next test initializes it again instead of
        // reusing this test's vendor service.
        ReflectionHelpers.setStaticField(VendorNfcAdapter.class, "sIsInitialized", false);
        ReflectionHelpers.setStaticField(VendorNfcAdapter.class, "sVendorService", null);
        // Reset so that the next start() waits again for terminal registration.
        SecureElementService.sESETerminalRegistered = false;
        InMemorySecureElement.clear();
        // Deletes in reverse creation order. A directory that still holds files this class did not
        // create stays behind, because delete fails on a non-empty directory.
        while (!mMade.isEmpty()) {
            mMade.pop().delete();
        }
    }
}
