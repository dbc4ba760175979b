/*
 * Keeps a parsed copy of a smart-card access-list config file under /data/vendor/secure_element,
 * and rewrites that file when a broadcast reports that the update list changed. The constructor
 * parses the file into mSections and registers this object as a receiver. onReceive pulls the
 * version and xml columns from a content provider and writes a merged file only when the version
 * sorts higher. It then reparses the file and asks the owning OplusSeAccessController to reload
 * its switch and lists. mSections is the state shared with the controller; resetSections and
 * cleanSections are synchronized on this object, but the getters are not. cleanUp unregisters the
 * receiver and drops the sections.
 */
package com.oplus.openmobileapi.romupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Log;

import com.oplus.openmobileapi.ConfigParser;
import com.oplus.openmobileapi.Section;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;

public class OmaRomUpdateHelper extends BroadcastReceiver {
    private static final String TAG = "OmaRomUpdateHelper";
    /**
     * True unless ro.build.release_type reads true, and persist.sys.assert.panic turns it back on;
     * it only decides whether the guarded log calls run.
     */
    public static final boolean DBG = !SystemProperties.getBoolean("ro.build.release_type", false) ||
            SystemProperties.getBoolean("persist.sys.assert.panic", false);
    private Context mContext;
    /**
     * Null before a successful parse; resetSections replaces it as a whole instead of editing it.
     */
    private ArrayList<Section> mSections;
    private OplusSeAccessController mOplusSeAccessController;
    private static final Uri CONTENT_URI_WHITE_LIST =
            Uri.parse("content://com.oplus.romupdate.provider.db/update_list");
    private static final String CONFIG_STORE_DIRECTORY = "/data/vendor/secure_element";
    private static final String ROM_UPDATE_FILE_NAME_OLD = "oppo_smartcard_access_list.conf";
    private static final String ROM_UPDATE_FILE_NAME = "oplus_smartcard_access_list.conf";
    private static final String FILTER_NAME = "sys_smartcard_config_list";

    private static final String XML_COLUMN_NAME = "xml";
    private static final String VERSION_COLUMN_NAME = "version";
    public static final String VERSION_SECTION_NAME = "OplusOmaVersion";
    public static final String VERSION_KEY = "version";
    private static final String BROADCAST_ACTION_ROM_UPDATE_CONFIG_SUCCES =
            "oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS";
    private static final String ROM_UPDATE_CONFIG_LIST = "ROM_UPDATE_CONFIG_LIST";

    private static final String OMA_LIST_RUS_CTRL_KEY_NAME = "oplus_ese_list_rus_ctrl_enable";
    /**
     * Starts true and changes only when the stored control section holds exactly "true" or "false"
     * for the key; any other value keeps the last setting.
     */
    private boolean mOplusOmaListUpdateEnable = true;

    public OmaRomUpdateHelper(OplusSeAccessController seAccessController, Context context) {
        mContext = context;
        mOplusSeAccessController = seAccessController;
        // parse config
        if (!resetSections()) {
            cleanSections();
        }
        // Must run after resetSections because it reads the control section of the freshly parsed
        // sections; with no file it finds nothing and the flag stays true.
        updateOmaListUpdateConfig();

        // register receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_ACTION_ROM_UPDATE_CONFIG_SUCCES);
        // The receiver covers all users, with no sender permission and no handler, so onReceive,
        // including the provider query and the file write, runs on the context's main thread.
        mContext.registerReceiverAsUser(this, UserHandle.ALL, filter, null, null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Later provider queries in getDataFromProvider use this receiving context.
        mContext = context;
        String action = intent.getAction();
        if (DBG) {
            Log.d(TAG, "onReceive, action: " + action);
        }
        if (action.equals(BROADCAST_ACTION_ROM_UPDATE_CONFIG_SUCCES)) {
            ArrayList<String> arrayList = intent.getStringArrayListExtra(ROM_UPDATE_CONFIG_LIST);
            // A missing extra, or a list that does not name this filter, ends handling with no
            // change.
            if (arrayList == null || !arrayList.contains(FILTER_NAME)) {
                return;
            }

            // notice updating rom to update OMA list
            if (getUpdateFromProvider()) {
                resetSections();
                updateOmaListUpdateConfig();
                if (mOplusSeAccessController != null) {
                    mOplusSeAccessController.updateSeAccessControllerConfig();
                    mOplusSeAccessController.updateDynamicOmaAccessList();
                }
            }
        }
    }

    public void cleanUp() {
        if (DBG) {
            Log.d(TAG, "cleanUp++");
        }

        cleanSections();
        mContext.unregisterReceiver(this);
        mContext = null;
    }

    /**
     * Returns true only when a file exists under the new name, possibly after renaming the legacy
     * file, and ConfigParser.parse does not throw. Old sections are dropped first, so a false
     * return leaves no data from the earlier file.
     */
    synchronized boolean resetSections() {
        boolean success = false;

        if (DBG) {
            Log.d(TAG, "resetSections++");
        }

        cleanSections();

        if (DBG) {
            Log.d(TAG, "Reset Sections, Path = " + CONFIG_STORE_DIRECTORY + "/" + ROM_UPDATE_FILE_NAME);
        }

        File oldFile = new File(CONFIG_STORE_DIRECTORY + "/" + ROM_UPDATE_FILE_NAME_OLD);
        File file = new File(CONFIG_STORE_DIRECTORY + "/" + ROM_UPDATE_FILE_NAME);

        // The legacy name is only looked at when the new name is absent.
        if (!file.exists()) {
            if (oldFile.exists()) {
                if (DBG) {
                    Log.w(TAG, "OLD RUS file exists, renaming to NEW...");
                }

                try {
                    oldFile.renameTo(file);
                } catch (Exception e) {
                    Log.e(TAG, "OLD RUS file exists, renaming to NEW failed!");
                    return false;
                }
            } else {
                if (DBG) {
                    Log.e(TAG, "could not find the rom update file");
                }
                return false;
            }
        }

        try {
            mSections = ConfigParser.parse(file, RomUpdateSection.class.getName());
            success = true;
        } catch (Exception e) {
            success = false;

            // delete
            Log.e(TAG, "config parse error, delete stack recorded file");
            // With the bad file gone, the next start returns false here. isLatestVersion then has
            // no stored version, so any provider version is accepted.
            file.delete();
        }
        return success;
    }

    /**
     * Each section's cleanUp clears its entries before the list is dropped. A null or empty list
     * returns early, so an empty list is kept rather than set to null.
     */
    synchronized void cleanSections() {
        if (mSections == null) {
            return;
        } else if (mSections.isEmpty()) {
            return;
        }

        Iterator<Section> iterator = mSections.iterator();

        while (iterator.hasNext()) {
            Section section = iterator.next();
            section.cleanUp();
        }

        mSections.clear();
        mSections = null;
    }

    /**
     * Returns the live list, not a copy, and it may be null.
     */
    public ArrayList<Section> getRomUpdateSections() {
        return this.mSections;
    }

    public Section getSection(String sectionName) {
        return ConfigParser.sectionFound(this.mSections, sectionName);
    }

    /**
     * Builds the new file as "[OplusOmaVersion]\r\nversion=<v>" followed by either the provider
     * text or the control section plus the current lists. success becomes true once the version
     * check passes and is cleared only by a bad control value. saveToFile errors are only logged,
     * so a true result does not prove the file was written.
     */
    private boolean getUpdateFromProvider() {
        boolean success = false;
        String version = "";
        String xmlContent = "";

        if (DBG) {
            Log.d(TAG, "getUpdateFromProvider++");
        }

        try {
            // getDataFromProvider returns null when there is no row; a null version makes
            // isLatestVersion false, so nothing is written.
            version = getDataFromProvider(VERSION_COLUMN_NAME);
            xmlContent = getDataFromProvider(XML_COLUMN_NAME);

            if (isLatestVersion(version)) {
                success = true;

                StringBuilder content = new StringBuilder();
                StringBuilder controlConfig = new StringBuilder();

                content.append('[');
                content.append(VERSION_SECTION_NAME);
                content.append(']');
                content.append("\r\n");

                content.append(VERSION_KEY);
                content.append('=');
                content.append(version);

                // The provider text is parsed only to inspect its sections; when it is accepted,
                // it is appended verbatim.
                ArrayList<Section> sections =
                        ConfigParser.parse(xmlContent, RomUpdateSection.class.getName());

                RomUpdateSection controlSection =
                        (RomUpdateSection) getSection(sections, RomUpdateSection.OMA_ENABLE_CTRL_SECTION_NAME);

                // The control section is copied key by key, and every value must be exactly "true"
                // or "false". A value such as "yes", or a null value, clears success and stops the
                // loop, so the file is not saved. controlConfig is used only in the fallback
                // branches, because the verbatim provider text already contains this section.
                if (controlSection != null && controlSection.entryMap != null) {

                    if (DBG) {
                        Log.d(TAG, "append control config");
                    }

                    controlConfig.append("\r\n");
                    controlConfig.append('[');
                    controlConfig.append(RomUpdateSection.OMA_ENABLE_CTRL_SECTION_NAME);
                    controlConfig.append(']');

                    Iterator<String> iterator = controlSection.entryMap.keySet().iterator();

                    while (iterator.hasNext()) {
                        String ctrl = iterator.next();
                        String configSwitch =
                                ConfigParser.getValue(controlSection, ctrl);

                        if (DBG) {
                            Log.d(TAG, "ctrl=" + ctrl + ", config=" + configSwitch);
                        }

                        if (configSwitch != null &&
                                (configSwitch.equals("true") || configSwitch.equals("false"))) {
                            controlConfig.append("\r\n").append(ctrl).append('=').append(configSwitch);
                        } else {
                            success = false;
                            Log.e(TAG, "setting value error");
                            break;
                        }
                    }
                }

                RomUpdateSection whiteListSection =
                        (RomUpdateSection) getSection(sections, OplusSeAccessController.ESE_WHITELIST_SECTION_NAME);
                RomUpdateSection blackListSection =
                        (RomUpdateSection) getSection(sections, OplusSeAccessController.OMA_BLACKLIST_SECTION_NAME);

                // If either list section is present and list updates are allowed, the whole
                // provider text follows the header. Otherwise the header is followed by the new
                // control section and the lists from the current file. So the control switches
                // always update while the lists can be frozen. The permission flag comes from the
                // stored file, not from the incoming one.
                if (whiteListSection != null || blackListSection != null) {

                    if (isOmaListUpdateEnable()) {
                        if (DBG) {
                            Log.d(TAG, "append new list");
                        }

                        content.append("\r\n");
                        content.append(xmlContent);
                    } else {
                        if (DBG) {
                            Log.d(TAG, "list RUS disable, append old list");
                        }

                        String whiteList = getListContent();
                        content.append(controlConfig.toString());
                        content.append(whiteList);
                    }
                } else {
                    if (DBG) {
                        Log.d(TAG, "white list empty, append old list");
                    }

                    String whiteList = getListContent();
                    content.append(controlConfig.toString());
                    content.append(whiteList);
                }

                if (success) {
                    saveToFile(content.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Reads the requested column from the first update_list row whose filtername is
     * sys_smartcard_config_list. Returns null for a null cursor, no rows or any exception;
     * exceptions are logged as warnings.
     */
    private String getDataFromProvider(String queryColumn) {

        final String where = "filtername=\"" + FILTER_NAME + "\"";
        String[] projection = new String[]{queryColumn};
        Cursor c = null;
        String dataBaseContent = null;

        try {
            c = mContext.getContentResolver()
                    .query(CONTENT_URI_WHITE_LIST, projection, where, null, null);
            if (c == null) {
                Log.e(TAG, "Get null cursor from database!");
            } else {
                if (c.getCount() > 0) {
                    int columnIndex = c.getColumnIndex(queryColumn);
                    // On a fresh cursor, which sits before the first row, this moves to row 0.
                    c.moveToNext();
                    dataBaseContent = c.getString(columnIndex);
                }
                c.close();
            }

        } catch (Exception e) {
            Log.w(TAG, "We cann't get content from database, because of " + e);
            if (c != null) {
                c.close();
            }
        }
        return dataBaseContent;
    }

    /**
     * FileOutputStream truncates, so the file is overwritten rather than appended to. The file is
     * created only when absent, and errors are logged and swallowed, so the caller cannot tell a
     * failed write. The early return still runs finally, which closes the stream.
     */
    private void saveToFile(String content) {
        File file;

        if (DBG) {
            Log.d(TAG, "Saving to file, path = " + CONFIG_STORE_DIRECTORY +
                    "/" + ROM_UPDATE_FILE_NAME);
        }

        file = new File(CONFIG_STORE_DIRECTORY + "/" + ROM_UPDATE_FILE_NAME);
        FileOutputStream fileOutputStream = null;

        try {
            if (!file.exists()) {
                file.createNewFile();
                file.setWritable(true);
                file.setReadable(true);
            }

            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(content.getBytes(Charset.defaultCharset()));
            return;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Save content to file error : file not found");
        } catch (IOException e) {
            Log.e(TAG, "Save content to file error : write failure");
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Compares versions as case-insensitive strings, not numbers. "0002" beats "0001", but "10"
     * loses to "9" because '1' sorts before '9'. With no stored version, any non-null new version
     * counts as newer; a null new version never does.
     */
    private boolean isLatestVersion(String newVersion) {
        String oldVersion =
                ConfigParser.getValue(this.mSections, VERSION_SECTION_NAME, VERSION_KEY);

        if (DBG) {
            Log.d(TAG, "new version = " + newVersion + ", old version = " + oldVersion);
        }

        return (newVersion != null && oldVersion == null) ||
                (newVersion != null && newVersion.compareToIgnoreCase(oldVersion) > 0);
    }

    /**
     * Lets callers search a list other than mSections, such as the sections just parsed from the
     * provider.
     */
    public Section getSection(ArrayList<Section> sections, String sectionName) {
        return ConfigParser.sectionFound(sections, sectionName);
    }

    public Section getControlSection() {
        return getSection(this.mSections, RomUpdateSection.OMA_ENABLE_CTRL_SECTION_NAME);
    }

    public static String getSectionKeyValue(Section section, String key) {
        return ConfigParser.getValue(section, key);
    }

    /**
     * Rebuilds the whitelist and blacklist sections from the current mSections as "\r\n[NAME]"
     * then "\r\nkey=value" lines, in entryMap key order. Entries with null values are skipped, and
     * the result is an empty string when neither section exists.
     */
    private String getListContent() {
        if (DBG) {
            Log.i(TAG, "getListContent()");
        }

        StringBuilder listContent = new StringBuilder();

        RomUpdateSection whiteListSection =
                (RomUpdateSection) getSection(OplusSeAccessController.ESE_WHITELIST_SECTION_NAME);
        if (whiteListSection != null && whiteListSection.entryMap != null) {
            listContent.append("\r\n");
            listContent.append('[');
            listContent.append(OplusSeAccessController.ESE_WHITELIST_SECTION_NAME);
            listContent.append(']');
            Iterator<String> iterator = whiteListSection.entryMap.keySet().iterator();
            while (iterator.hasNext()) {
                String packageName = iterator.next();
                String config =
                        ConfigParser.getValue(whiteListSection, packageName);

                if (DBG) {
                    Log.d(TAG, "package=" + packageName + ", config=" + config);
                }

                if (config != null) {
                    listContent.append("\r\n").append(packageName).append('=').append(config);
                }
            }
        }

        RomUpdateSection blackListSection =
                (RomUpdateSection) getSection(OplusSeAccessController.OMA_BLACKLIST_SECTION_NAME);
        if (blackListSection != null && blackListSection.entryMap != null) {
            listContent.append("\r\n");
            listContent.append('[');
            listContent.append(OplusSeAccessController.OMA_BLACKLIST_SECTION_NAME);
            listContent.append(']');
            Iterator<String> iterator = blackListSection.entryMap.keySet().iterator();
            while (iterator.hasNext()) {
                String packageName = iterator.next();
                String config =
                        ConfigParser.getValue(blackListSection, packageName);

                if (DBG) {
                    Log.d(TAG, "package=" + packageName + ", config=" + config);
                }

                if (config != null) {
                    listContent.append("\r\n").append(packageName).append('=').append(config);
                }
            }
        }

        return listContent.toString();
    }

    /**
     * Reads oplus_ese_list_rus_ctrl_enable from the control section of the current mSections, so
     * it reflects the stored file, not a pending provider update.
     */
    public void updateOmaListUpdateConfig() {
        if (DBG) {
            Log.i(TAG, "updateOmaListUpdateConfig()");
        }

        RomUpdateSection controlSection =
                (RomUpdateSection) getControlSection();
        if (controlSection != null && controlSection.entryMap != null) {
            String controlSwitch =
                    getSectionKeyValue(controlSection, OMA_LIST_RUS_CTRL_KEY_NAME);

            if (controlSwitch != null) {
                if (controlSwitch.equals("false")) {
                    mOplusOmaListUpdateEnable = false;
                } else if (controlSwitch.equals("true")) {
                    mOplusOmaListUpdateEnable = true;
                } else {
                    Log.e(TAG, "config value error");
                }
            }
        }
    }

    public boolean isOmaListUpdateEnable() {
        if (DBG) {
            Log.i(TAG, "isOmaListUpdateEnable() = " + mOplusOmaListUpdateEnable);
        }

        return mOplusOmaListUpdateEnable;
    }

}
