package com.android.se;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.secure_element.V1_0.InMemorySecureElement;
import android.se.omapi.ISecureElementService;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The start: does the device's part (the access config file, an in-memory SIM1 and eSE1,
 * nfc.initialized), starts the Secure Element service with the oplus extension, and prints what
 * three apps get from it. Run: mvn -B -q test -Dtest=SecureElementServiceStart
 */
@RunWith(RobolectricTestRunner.class)
public class SecureElementServiceStart {

    @Test
    public void start() throws Exception {
        File dir = new File("/data/vendor/secure_element");
        boolean madeDir = dir.mkdirs();
        File config = new File(dir, "oplus_smartcard_access_list.conf");
        Files.writeString(config.toPath(), "[OplusOmaVersion]\nversion=1\n"
                + "[ESE_WHITELIST_APP]\ncom.example.pay=true\n"
                + "[OMA_BLACKLIST_APP]\ncom.example.blocked=true\n");
        InMemorySecureElement.register("SIM1", new InMemorySecureElement());
        InMemorySecureElement.register("eSE1", new InMemorySecureElement().putDataObject(
                "A000000151000000", 0x9F7F, "9F7F2A47905168000000000000000000000000000000"
                        + "0000000000000000000000000000000000000000"));
        ShadowSystemProperties.override("nfc.initialized", "true");

        ServiceController<SecureElementService> controller =
                Robolectric.buildService(SecureElementService.class).create();
        ISecureElementService service = (ISecureElementService) controller.get().onBind(null);
        while (!SecureElementService.sESETerminalRegistered) {
            Thread.sleep(50);
        }

        Context context = RuntimeEnvironment.getApplication();
        int uid = 10001;
        for (String app : new String[] {"com.example.pay", "com.example.reader",
                "com.example.blocked"}) {
            shadowOf(context.getPackageManager()).setPackagesForUid(uid, app);
            ShadowBinder.setCallingUid(uid++);
            String reader;
            try {
                reader = service.getReader("eSE1") != null ? "a reader" : "null";
            } catch (SecurityException e) {
                reader = "SecurityException: " + e.getMessage();
            }
            System.out.println(app + ": getReaders() = " + Arrays.toString(service.getReaders())
                    + ", getReader(\"eSE1\") = " + reader);
        }

        controller.destroy();
        SecureElementService.sESETerminalRegistered = false;
        InMemorySecureElement.clear();
        config.delete();
        if (madeDir) {
            dir.delete();
        }
    }
}
