package com.oplus.openmobileapi.romupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.android.se.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
        device.write(Device.CONFIG, config);
        mController = OplusSeAccessController.init(device.context);
        return mController;
    }

    @Test
    public void accessFollowsListsAndPermission() throws Exception {
        PackageInfo permitted = new PackageInfo();
        permitted.packageName = "com.example.permitted";
        permitted.requestedPermissions = new String[] {"com.oplus.permission.ACCESS_ESE"};
        permitted.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(device.context.getPackageManager()).installPackage(permitted);
        OplusSeAccessController controller = start("[ESE_WHITELIST_APP]\ncom.example.pay=true\n"
                + "com.heytap.wallet=false\n[OMA_BLACKLIST_APP]\ncom.example.blocked=true\n");

        assertTrue(controller.isAppAllowToAccessESE("com.example.pay"));
        assertTrue(controller.isAppAllowToAccessESE("com.android.nfc"));
        assertFalse(controller.isAppAllowToAccessESE("com.heytap.wallet"));
        assertTrue(controller.isAppAllowToAccessESE("com.example.permitted"));
        assertFalse(controller.isAppAllowToAccessESE("com.example.reader"));
        assertTrue(controller.isAppAllowToAccessOMA("com.example.reader"));
        assertFalse(controller.isAppAllowToAccessOMA("com.example.blocked"));
        assertFalse(controller.isAppAllowToAccessOMA(null));
    }

    @Test
    public void controlSwitchOffLeavesTheEseListEmpty() throws Exception {
        OplusSeAccessController controller = start("[ESE_WHITELIST_APP]\ncom.example.pay=true\n"
                + "[OMA_ENABLE_CTRL_SECTION]\noplus_ese_access_ctrl_enable=false\n");
        assertFalse(controller.isAppAllowToAccessESE("com.android.nfc"));
        assertFalse(controller.isAppAllowToAccessESE("com.example.pay"));
    }

    @Test
    public void gpFelicaAdmitsEveryApp() throws Exception {
        ShadowSystemProperties.override("ro.oplus.nfc.gpfelica.support", "true");
        OplusSeAccessController controller =
                start("[OMA_BLACKLIST_APP]\ncom.example.blocked=true\n");
        assertTrue(controller.isAppAllowToAccessESE(null));
        assertTrue(controller.isAppAllowToAccessOMA("com.example.blocked"));
    }

    /** The ROM update provider: one row for the smartcard config list. */
    public static class RomUpdateProvider extends ContentProvider {
        String mVersion;
        String mXml;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if ("filtername=\"sys_smartcard_config_list\"".equals(selection)) {
                cursor.addRow(new Object[] {"version".equals(projection[0]) ? mVersion : mXml});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private String update(String version, String xml) throws Exception {
        RomUpdateProvider provider = Robolectric.setupContentProvider(RomUpdateProvider.class,
                "com.oplus.romupdate.provider.db");
        provider.mVersion = version;
        provider.mXml = xml;
        device.context.sendBroadcast(new Intent("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS")
                .putStringArrayListExtra("ROM_UPDATE_CONFIG_LIST",
                        new ArrayList<>(List.of("sys_smartcard_config_list"))));
        shadowOf(Looper.getMainLooper()).idle();
        return Files.readString(Device.CONFIG.toPath());
    }

    @Test
    public void newerRomUpdateRewritesTheConfig() throws Exception {
        OplusSeAccessController controller =
                start("[OplusOmaVersion]\nversion=1\n[ESE_WHITELIST_APP]\ncom.example.pay=true\n");
        String written = update("2", "[ESE_WHITELIST_APP]\ncom.example.new=true\n"
                + "[OMA_BLACKLIST_APP]\ncom.example.blocked=true\n");
        assertTrue(written, written.startsWith("[OplusOmaVersion]\r\nversion=2\r\n"));
        assertTrue(controller.isAppAllowToAccessESE("com.example.new"));
        assertFalse(controller.isAppAllowToAccessOMA("com.example.blocked"));
    }

    @Test
    public void olderVersionOrBadControlValueKeepsTheConfig() throws Exception {
        String config = "[OplusOmaVersion]\nversion=2\n[ESE_WHITELIST_APP]\ncom.example.pay=true\n";
        OplusSeAccessController controller = start(config);
        assertEquals(config, update("1", "[ESE_WHITELIST_APP]\ncom.example.new=true\n"));
        assertEquals(config, update("3",
                "[OMA_ENABLE_CTRL_SECTION]\noplus_ese_access_ctrl_enable=maybe\n"));
        assertFalse(controller.isAppAllowToAccessESE("com.example.new"));
    }
}
