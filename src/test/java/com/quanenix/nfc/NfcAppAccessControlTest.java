/*
 * Tests NfcAppAccessControl against access lists written through the Device helper. Each test
 * writes or omits the list, installs packages under a uid and signature, then builds the control
 * on "nfcee_access.xml" before calling check. The tests expect packages to be granted by signer
 * signature, optionally narrowed to named packages. Results are cached until invalidateCache, and
 * with no list every check is denied.
 */
package com.quanenix.nfc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;

import com.android.se.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintWriter;
import java.io.StringWriter;

@RunWith(RobolectricTestRunner.class)
public class NfcAppAccessControlTest {
    /**
     * Signer AA01 names only com.example.wallet, while BB02 names no package, and the tests expect
     * any package signed BB02 to be granted.
     */
    private static final String ACCESS_LIST =
            "<resources xmlns:android=\"http://schemas.android.com/apk/res/android\">"
            + "<signer android:signature=\"AA01\"><package android:name=\"com.example.wallet\"/>"
            + "</signer><signer android:signature=\"BB02\"/></resources>";
    /**
     * A fresh Device comes with each test instance, and tearDown closes it after every test.
     */
    private final Device device = new Device();

    @After
    public void tearDown() {
        device.close();
    }

    /**
     * Sets only packageName and uid, which is all the check(ApplicationInfo) overload is given
     * here.
     */
    private static ApplicationInfo app(String packageName, int uid) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = packageName;
        info.uid = uid;
        return info;
    }

    @Test
    public void signerGroupsGrantPackagesOfTheCallingUid() throws Exception {
        device.writeNfceeAccess(ACCESS_LIST);
        device.install("com.example.wallet", 10001, "AA01");
        device.install("com.example.copy", 10001, "AA01");
        device.install("com.example.any", 10002, "BB02");
        // Uid 10001 holds two packages, both signed AA01, but the list names only wallet, so the
        // two must be told apart by name.
        shadowOf(device.context.getPackageManager())
                .setPackagesForUid(10001, "com.example.wallet", "com.example.copy");
        shadowOf(device.context.getPackageManager()).setPackagesForUid(10002, "com.example.any");
        // Uid 10003 maps to com.example.other, so asking it about com.example.wallet names a
        // package that uid does not hold.
        shadowOf(device.context.getPackageManager()).setPackagesForUid(10003, "com.example.other");
        NfcAppAccessControl control = new NfcAppAccessControl(device.context, "nfcee_access.xml");

        assertTrue(control.check(10001, "com.example.wallet"));
        // The uid's cached grant is narrowed to the packages granted by name.
        assertFalse(control.check(10001, "com.example.copy"));
        assertTrue("a package granted by name stays granted after its uid's denial",
                control.check(10001, "com.example.wallet"));
        // The ApplicationInfo overload gives the same grant for the same package and uid.
        assertTrue(control.check(app("com.example.wallet", 10001)));
        assertTrue(control.check(10002, "com.example.any"));
        assertFalse(control.check(10003, "com.example.wallet"));
        assertTrue(control.check(app("com.example.any", 10002)));

        StringWriter dump = new StringWriter();
        control.dump(null, new PrintWriter(dump), null);
        // The dump is expected to show the signer's signature in lowercase followed by the package
        // names it grants.
        assertTrue(dump.toString(), dump.toString().contains("aa01 [com.example.wallet, ]"));
    }

    @Test
    public void cachedResultHoldsUntilInvalidated() throws Exception {
        device.writeNfceeAccess(ACCESS_LIST);
        NfcAppAccessControl control = new NfcAppAccessControl(device.context, "nfcee_access.xml");
        // The package is not installed yet, so this first check is denied, and the denial is
        // cached for uid 10004.
        assertFalse(control.check(app("com.example.late", 10004)));
        device.install("com.example.late", 10004, "BB02");
        // Installing with the granted signature does not change the answer while the cached denial
        // stands.
        assertFalse(control.check(app("com.example.late", 10004)));
        control.invalidateCache();
        assertTrue(control.check(app("com.example.late", 10004)));
    }

    @Test
    public void missingAccessListDeniesAll() {
        device.install("com.example.any", 10002, "BB02");
        // No access list is written, so the control finds no file to load.
        NfcAppAccessControl control = new NfcAppAccessControl(device.context, "nfcee_access.xml");
        assertFalse(control.check(app("com.example.any", 10002)));
    }
}
