/*
 * Tests the eSE and OMA access decisions that the controller derives from the config file. These
 * cover an eSE allow list with true or false values, an OMA block list, a package granted the eSE
 * permission, the control switch and the GP Felica property. update() inserts a row into the ROM
 * update content provider and runs the main looper. The controller rewrites the config only for a
 * newer version whose values are all valid, and new lists take effect at once. tearDown calls
 * cleanUp before device.close(), so the controller stops before its config file and directories
 * are deleted.
 */
package com.oplus.openmobileapi.romupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.android.se.Device;
import com.oplus.romupdate.RomUpdateProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OplusSeAccessControllerTest {
    private final Device device = new Device();
    private OplusSeAccessController mController;

    @After
    public void tearDown() {
        if (mController != null) {
            mController.cleanUp();
        }
        device.close();
    }

    private OplusSeAccessController start(String config) throws Exception {
        // The config is written and the provider registered before init(), so both are already
        // present when the controller starts.
        device.write(Device.CONFIG, config);
        // The device's part: the ROM update app's provider is installed.
        Robolectric.setupContentProvider(RomUpdateProvider.class,
                "com.oplus.romupdate.provider.db");
        mController = OplusSeAccessController.init(device.context);
        return mController;
    }

    @Test
    public void accessFollowsListsAndPermission() throws Exception {
        // This package is in neither list; only its granted request for the eSE permission admits
        // it.
        PackageInfo permitted = new PackageInfo();
        permitted.packageName = "com.example.permitted";
        permitted.requestedPermissions = new String[] {"com.oplus.permission.ACCESS_ESE"};
        permitted.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(device.context.getPackageManager()).installPackage(permitted);
        OplusSeAccessController controller = start("[ESE_WHITELIST_APP]\ncom.example.pay=true\n"
                + "com.heytap.wallet=false\n[OMA_BLACKLIST_APP]\ncom.example.blocked=true\n");

        assertTrue(controller.isAppAllowToAccessESE("com.example.pay"));
        // com.android.nfc is allowed without appearing in the list.
        assertTrue(controller.isAppAllowToAccessESE("com.android.nfc"));
        assertFalse(controller.isAppAllowToAccessESE("com.heytap.wallet"));
        assertTrue(controller.isAppAllowToAccessESE("com.example.permitted"));
        // A package outside the eSE list is denied eSE but still allowed OMA, because OMA is
        // refused only to block-listed names; a null name is refused OMA.
        assertFalse(controller.isAppAllowToAccessESE("com.example.reader"));
        assertTrue(controller.isAppAllowToAccessOMA("com.example.reader"));
        assertFalse(controller.isAppAllowToAccessOMA("com.example.blocked"));
        assertFalse(controller.isAppAllowToAccessOMA(null));
    }

    @Test
    public void controlSwitchOffLeavesTheEseListEmpty() throws Exception {
        // oplus_ese_access_ctrl_enable=false empties the eSE list, so both the listed package and
        // com.android.nfc are denied.
        OplusSeAccessController controller = start("[ESE_WHITELIST_APP]\ncom.example.pay=true\n"
                + "[OMA_ENABLE_CTRL_SECTION]\noplus_ese_access_ctrl_enable=false\n");
        assertFalse(controller.isAppAllowToAccessESE("com.android.nfc"));
        assertFalse(controller.isAppAllowToAccessESE("com.example.pay"));
    }

    @Test
    public void gpFelicaAdmitsEveryApp() throws Exception {
        // The property is set before init(). With it, even a null package gets eSE access and a
        // block-listed one gets OMA.
        ShadowSystemProperties.override("ro.oplus.nfc.gpfelica.support", "true");
        OplusSeAccessController controller =
                start("[OMA_BLACKLIST_APP]\ncom.example.blocked=true\n");
        assertTrue(controller.isAppAllowToAccessESE(null));
        assertTrue(controller.isAppAllowToAccessOMA("com.example.blocked"));
    }

    private String update(String version, String xml) throws Exception {
        ContentValues values = new ContentValues();
        // The controller's update handling keys on this filter name; version and xml are the
        // columns it reads.
        values.put("filtername", "sys_smartcard_config_list");
        values.put("version", version);
        values.put("xml", xml);
        device.context.getContentResolver().insert(
                Uri.parse("content://com.oplus.romupdate.provider.db/update_list"), values);
        // Idling the main looper lets the update queued by the insert be processed before the file
        // is read back.
        shadowOf(Looper.getMainLooper()).idle();
        return Files.readString(Device.CONFIG.toPath());
    }

    @Test
    public void newerRomUpdateRewritesTheConfig() throws Exception {
        OplusSeAccessController controller =
                start("[OplusOmaVersion]\nversion=1\n[ESE_WHITELIST_APP]\ncom.example.pay=true\n");
        String written = update("2", "[ESE_WHITELIST_APP]\ncom.example.new=true\n"
                + "[OMA_BLACKLIST_APP]\ncom.example.blocked=true\n");
        // A rewritten file puts the version section first, with the new version, and uses CRLF
        // line endings.
        assertTrue(written, written.startsWith("[OplusOmaVersion]\r\nversion=2\r\n"));
        assertTrue(controller.isAppAllowToAccessESE("com.example.new"));
        assertFalse(controller.isAppAllowToAccessOMA("com.example.blocked"));
    }

    @Test
    public void olderVersionOrBadControlValueKeepsTheConfig() throws Exception {
        String config = "[OplusOmaVersion]\nversion=2\n[ESE_WHITELIST_APP]\ncom.example.pay=true\n";
        OplusSeAccessController controller = start(config);
        // Version 1 is older than the stored 2, so the file stays byte-for-byte as written.
        assertEquals(config, update("1", "[ESE_WHITELIST_APP]\ncom.example.new=true\n"));
        // Version 3 is newer, but "maybe" is neither true nor false, so the whole update is
        // rejected and the file is unchanged.
        assertEquals(config, update("3",
                "[OMA_ENABLE_CTRL_SECTION]\noplus_ese_access_ctrl_enable=maybe\n"));
        // Neither rejected update reached the controller's lists.
        assertFalse(controller.isAppAllowToAccessESE("com.example.new"));
    }
}
