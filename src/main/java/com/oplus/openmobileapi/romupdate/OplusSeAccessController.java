/*
 * Decides which packages may use the embedded secure element and which are barred from the open
 * mobile API. A fixed default whitelist is loaded at construction. Then the whitelist and
 * blacklist sections and the control switch from the config kept by OmaRomUpdateHelper are applied
 * on top. After each accepted update, the helper calls updateSeAccessControllerConfig and then
 * updateDynamicOmaAccessList again. When the GP Felica property is set, both access checks return
 * true whatever the lists hold.
 */
package com.oplus.openmobileapi.romupdate;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.OplusSystemProperties;
import android.os.SystemProperties;
import android.util.Log;

import com.oplus.openmobileapi.ConfigParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OplusSeAccessController {
    private static final String TAG = "OplusSeAccessController";
    public static final boolean DBG = !SystemProperties.getBoolean("ro.build.release_type", false) ||
            SystemProperties.getBoolean("persist.sys.assert.panic", false);
    public static final String ESE_WHITELIST_SECTION_NAME = "ESE_WHITELIST_APP";
    public static final String OMA_BLACKLIST_SECTION_NAME = "OMA_BLACKLIST_APP";
    private static final String OMA_ESE_ACCESS_CTRL_KEY_NAME = "oplus_ese_access_ctrl_enable";

    //permission that grants eSE access
    private static final String PERMISSION_ACCESS_ESE =
            "com.oplus.permission.ACCESS_ESE";

    //default whiteList
    private static final String[] WhiteListAppToAccessESE = {
            "com.android.nfc",
            "org.simalliance.openmobileapi.service",
            "com.uniriho.szt",
            "com.unionpay.tsmservice",
            "com.umpay.qingdaonfc",
            "cn.com.bmac.nfc",
            "com.finshell.wallet",
            "com.heytap.wallet",
            "android.omapi.cts",
            "com.android.se",
            "cn.oneplus.wallet",
            "com.heytap.tas",
            "cn.gov.pbc.dcep",
            "com.oplus.cardigitalkey",
            "com.oplus.digitalcarkey",
            "com.google.android.gms",
            "com.google.android.gsf"
    };


    private static OplusSeAccessController sOplusSeAccessController;
    private Context mContext;

    /**
     * Read once, when the controller is constructed.
     */
    private boolean mIsSupportGpFelica = OplusSystemProperties.getBoolean("ro.oplus.nfc.gpfelica.support", false);
    private OmaRomUpdateHelper mOmaRomUpdateHelper = null;
    /**
     * Set from oplus_ese_access_ctrl_enable in the control section; invalid values leave it
     * unchanged.
     */
    private boolean mOplusSeAccessControllerEnable = true;

    private List<String> mEseWhiteListApp;
    private List<String> mOMABlackListApp;

    public OplusSeAccessController(Context context) {
        mEseWhiteListApp = new ArrayList<String>();
        mOMABlackListApp = new ArrayList<String>();

        mContext = context;
        // The helper must exist before updateSeAccessControllerConfig runs, because that method
        // reads the helper's control section.
        mOmaRomUpdateHelper = new OmaRomUpdateHelper(this, context);
        updateSeAccessControllerConfig();

        // When the switch reads false, construction stops here, leaving both lists empty, without
        // even the default packages.
        if (!mOplusSeAccessControllerEnable) {
            return;
        }

        for (int i = 0; i < WhiteListAppToAccessESE.length; i++) {
            mEseWhiteListApp.add(WhiteListAppToAccessESE[i]);
        }

        //update Dynamic OmaAccess list from config file
        updateDynamicOmaAccessList();
    }

    /**
     * Each call builds a new controller, and with it a new helper and receiver, and stores it in
     * the static field.
     */
    public static OplusSeAccessController init(Context context) {
        if (DBG) {
            Log.i(TAG, "init()");
        }

        sOplusSeAccessController = new OplusSeAccessController(context);

        return sOplusSeAccessController;
    }

    public void cleanUp() {
        if (DBG) {
            Log.i(TAG, "cleanUp()");
        }

        if (mEseWhiteListApp != null) {
            mEseWhiteListApp.clear();
            mEseWhiteListApp = null;
        }

        if (mOMABlackListApp != null) {
            mOMABlackListApp.clear();
            mOMABlackListApp = null;
        }

        if (mOmaRomUpdateHelper != null) {
            mOmaRomUpdateHelper.cleanUp();
            mOmaRomUpdateHelper = null;
        }

        sOplusSeAccessController = null;
    }

    /**
     * Merges into the lists rather than replacing them: "true" adds a package and "false" removes
     * it, while other values are ignored. Entries absent from the file stay. For example,
     * com.android.nfc=false drops that default entry.
     */
    public void updateDynamicOmaAccessList() {
        if (mOmaRomUpdateHelper == null) {
            return;
        }

        if (DBG) {
            Log.i(TAG, "updateDynamicOmaAccessList()");
        }

        RomUpdateSection whiteListSection =
                (RomUpdateSection) mOmaRomUpdateHelper.getSection(ESE_WHITELIST_SECTION_NAME);
        if (whiteListSection != null && whiteListSection.entryMap != null) {
            Iterator<String> iterator = whiteListSection.entryMap.keySet().iterator();
            while (iterator.hasNext()) {
                String packageName = iterator.next();
                String config =
                        ConfigParser.getValue(whiteListSection, packageName);

                if (DBG) {
                    Log.d(TAG, "package=" + packageName + ", config=" + config);
                }

                if (config != null && config.equals("true")) {
                    // The contains check keeps duplicates out of the list.
                    if (!mEseWhiteListApp.contains(packageName)) {
                        mEseWhiteListApp.add(packageName);
                    }
                } else {
                    if (config != null && config.equals("false")) {
                        if (mEseWhiteListApp.contains(packageName)) {
                            mEseWhiteListApp.remove(packageName);
                        }
                    }
                }
            }
        }

        RomUpdateSection blackListSection =
                (RomUpdateSection) mOmaRomUpdateHelper.getSection(OMA_BLACKLIST_SECTION_NAME);
        if (blackListSection != null && blackListSection.entryMap != null) {
            Iterator<String> iterator = blackListSection.entryMap.keySet().iterator();
            while (iterator.hasNext()) {
                String packageName = iterator.next();
                String config =
                        ConfigParser.getValue(blackListSection, packageName);

                if (DBG) {
                    Log.d(TAG, "package=" + packageName + ", config=" + config);
                }

                if (config != null && config.equals("true")) {
                    if (!mOMABlackListApp.contains(packageName)) {
                        mOMABlackListApp.add(packageName);
                    }
                } else {
                    if (config != null && config.equals("false")) {
                        if (mOMABlackListApp.contains(packageName)) {
                            mOMABlackListApp.remove(packageName);
                        }
                    }
                }
            }
        }

    }

    /**
     * Checks the whitelist first, then falls back to whether the package holds
     * com.oplus.permission.ACCESS_ESE. A null name yields false unless the Felica flag is set.
     */
    public boolean isAppAllowToAccessESE(String pkgName) {
        boolean flag = false;

        if (pkgName != null) {
            flag = mEseWhiteListApp.contains(pkgName);

            if (!flag) {
                int ret = mContext.getPackageManager().checkPermission(
                        PERMISSION_ACCESS_ESE, pkgName);

                if (ret == PackageManager.PERMISSION_GRANTED) {
                    flag = true;
                } else {
                    flag = false;
                }

                if (DBG) {
                    Log.d(TAG, "check permission ACCESS_ESE, package: " + pkgName + " ,ret: " + flag);
                }
            }
        }

        if (DBG) {
            Log.d(TAG, "isAppAllowToAccessESE, package: " + pkgName + " ,ret: " + flag);
        }

        return flag || mIsSupportGpFelica;
    }

    /**
     * Any package not on the blacklist is allowed; a null name yields false unless the Felica flag
     * is set.
     */
    public boolean isAppAllowToAccessOMA(String pkgName) {
        boolean flag = false;

        if (pkgName != null) {
            flag = !mOMABlackListApp.contains(pkgName);
        }

        if (DBG) {
            Log.d(TAG, "isAppAllowToAccessOMA, package: " + pkgName + " ,ret: " + flag);
        }

        return flag || mIsSupportGpFelica;
    }

    /**
     * Runs at construction before the lists are filled, and again after each accepted update. It
     * returns early when the helper is null, which is the case after cleanUp.
     */
    public void updateSeAccessControllerConfig() {
        if (DBG) {
            Log.i(TAG, "updateSeAccessControllerConfig()");
        }

        if (mOmaRomUpdateHelper == null) {
            if (DBG) {
                Log.i(TAG, "mOmaRomUpdateHelper is null");
            }
            return;
        }

        RomUpdateSection controlSection =
                (RomUpdateSection) mOmaRomUpdateHelper.getControlSection();
        if (controlSection != null && controlSection.entryMap != null) {
            String controlSwitch =
                    OmaRomUpdateHelper.getSectionKeyValue(controlSection, OMA_ESE_ACCESS_CTRL_KEY_NAME);

            if (controlSwitch != null) {
                if (controlSwitch.equals("false")) {
                    mOplusSeAccessControllerEnable = false;
                } else if (controlSwitch.equals("true")) {
                    mOplusSeAccessControllerEnable = true;
                } else {
                    Log.e(TAG, "config value error");
                }
            }
        }
    }

    public boolean isSeAccessControllerEnabled() {
        if (DBG) {
            Log.d(TAG, "isSeAccessControllerEnabled() = " + mOplusSeAccessControllerEnable);
        }

        return mOplusSeAccessControllerEnable;
    }
}
