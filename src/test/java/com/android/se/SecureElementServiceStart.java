package com.android.se;

import android.hardware.secure_element.V1_0.InMemorySecureElement;
import android.se.omapi.ISecureElementService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        // close() undoes files, terminals and properties even if a step throws.
        try (Device device = new Device()) {
            device.write(Device.CONFIG, "[OplusOmaVersion]\nversion=1\n"
                    + "[ESE_WHITELIST_APP]\ncom.example.pay=true\n"
                    + "[OMA_BLACKLIST_APP]\ncom.example.blocked=true\n");
            InMemorySecureElement.register("SIM1", new InMemorySecureElement());
            Device.ese("030B01");
            ISecureElementService service = device.start();

            int uid = 10001;
            for (String app : new String[] {"com.example.pay", "com.example.reader",
                    "com.example.blocked"}) {
                // Each app gets the next uid: pay 10001, reader 10002, blocked 10003.
                device.callAs(uid++, app);
                String reader;
                // A denied app gets a SecurityException rather than null; it is caught so all
                // three apps are printed.
                try {
                    reader = service.getReader("eSE1") != null ? "a reader" : "null";
                } catch (SecurityException e) {
                    reader = "SecurityException: " + e.getMessage();
                }
                System.out.println(app + ": getReaders() = "
                        + Arrays.toString(service.getReaders()) + ", getReader(\"eSE1\") = " + reader);
            }
        }
    }
}
