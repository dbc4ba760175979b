/*
 * Decides whether an app may use an NFC service by matching its signing certificates against an
 * allow-list that the constructor reads once from an XML file. The file maps each signer signature
 * to a list of package names, and an empty list admits every package signed with that signature.
 * Both check methods first look in per-uid caches guarded by this object's lock, call
 * checkPackageAccess on a miss and store the result. checkPackageAccess also records, per uid, the
 * packages granted by name. invalidateCache drops the per-uid results, and dump prints the list
 * and both caches.
 */
package com.quanenix.nfc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NfcAppAccessControl {
    public static final String XML_PATH_FELICA = "felica_access.xml";
    public static final String XML_PATH_NFCEE = "nfcee_access.xml";
    public static final String XML_PATH_NFCSVC = "nfcsvc_access.xml";

    private String mAccessPath;
    /**
     * getXmlFullPath searches these directories in this order, and the first one holding the named
     * file wins.
     */
    private static final String[] PATH_LIST = {"/etc/", "/system_ext/etc/"};

    static final String TAG = "NfcAppAccessControl";
    static final boolean DBG = true;

    final Context mContext;
    /**
     * Only parseAccess fills this map, during construction. An empty array is a wildcard that
     * admits any package carrying that signature, while a non-empty one admits only the listed
     * names.
     */
    final HashMap<Signature, String[]> mAccess; // signature -> package names
    /**
     * Holds the last access result per uid, computed for whichever package of that uid was
     * checked; invalidateCache clears it.
     */
    final HashMap<Integer, Boolean> mUidCache;
    /**
     * Holds the packages of a uid that the allow-list granted by explicit name; wildcard grants
     * are not recorded here. invalidateCache leaves this map as is.
     */
    final HashMap<Integer, HashSet<String>> mPackageCache;
    /**
     * True when the XML contains a debug element, which makes checkPackageAccess log the
     * signatures of denied packages.
     */
    final boolean mDebugPrintSignature;

    public NfcAppAccessControl(Context context, String xmlPath) {
        mContext = context;
        mAccessPath = getXmlFullPath(xmlPath);
        mAccess = new HashMap<Signature, String[]>();
        mUidCache = new HashMap<Integer, Boolean>();
        mPackageCache = new HashMap<Integer, HashSet<String>>();

        // parseAccess reads mAccessPath, so the path must be resolved before this call.
        mDebugPrintSignature = parseAccess();
    }

    /**
     * Check whether a package is allowed to use the NFC stack
     * @param callingUid
     * @param callingPackage
     * @return whether the package is allowed to use the NFC stack
     */
    public boolean check(int callingUid, String callingPackage) {
        // does a caching check, check diligently the first time
        // can probably optimized more
        synchronized (this) {
            Boolean allowed = mUidCache.get(callingUid);
            HashSet<String> allowedPackages = mPackageCache.get(callingUid);
            // A cached uid result counts only if no package set is recorded for the uid, or the
            // set holds this package, which was granted by name. Otherwise the package is checked
            // again.
            if (allowed != null) {
                if (allowedPackages == null || allowedPackages.contains(callingPackage)) {
                    // Example: a uid cached as true through a wildcard has no set, so any package
                    // name returns true without repeating the ownership test below; a uid cached
                    // with the set {a} returns true for a, and b falls through to a fresh check.
                    return allowedPackages != null || allowed;
                }
                Log.d(TAG, "cache != null");
            }
            // no usable cache entry
            PackageManager pm = mContext.getPackageManager();
            boolean packageMatch = false;
            // Confirms the uid really owns the claimed package name before signatures are looked
            // at; a name the uid does not own is denied without consulting the allow-list.
            for (String p : pm.getPackagesForUid(callingUid)) {
                if (p.equals(callingPackage)) {
                    packageMatch = true;
                    break;
                }
            }
            if (packageMatch) {
                allowed = checkPackageAccess(callingUid, callingPackage);
            } else {
                allowed = false;
            }
            // This value replaces any earlier one for the uid, so the outcome for one package
            // decides later calls for other packages of the same uid that have no package set
            // recorded.
            mUidCache.put(callingUid, allowed);
            return allowed;
        }
    }

    /**
     * Check whether a package is allowed to use the NFC stack
     * @param applicationInfo
     * @return whether the package is allowed to use the NFC stack
     */
    public boolean check(ApplicationInfo applicationInfo) {
        synchronized (this) {
            Boolean allowed = mUidCache.get(applicationInfo.uid);
            // The set is read before checkPackageAccess can add to it, so on a first call that
            // grants by name it is still null here and the freshly computed result is returned.
            HashSet<String> allowedPackages = mPackageCache.get(applicationInfo.uid);
            if (allowed == null) {
                // Unlike the other check, this does not match the package against the uid's own
                // package list; the supplied ApplicationInfo is used as given.
                allowed = checkPackageAccess(applicationInfo.uid, applicationInfo.packageName);
                mUidCache.put(applicationInfo.uid, allowed);
            }
            // A recorded package set that lacks this package denies it, even when the cached uid
            // result is true, and one that holds it grants it.
            if (allowedPackages != null && !allowedPackages.contains(applicationInfo.packageName)) {
                return false;
            }
            return allowedPackages != null || allowed;
        }
    }

    /** Clears the cached per-uid access results.
     */
    public void invalidateCache() {
        synchronized (this) {
            // Only per-uid results are dropped, and the next check recomputes them; grants by name
            // in mPackageCache stay recorded.
            mUidCache.clear();
        }
    }

    /**
     * The check methods call this while holding this object's lock, since it updates
     * mPackageCache. It tries each non-null signing certificate in turn and grants on the first
     * one whose allow-list entry is a wildcard or names the package; a package the package manager
     * cannot find is denied.
     */
    boolean checkPackageAccess(int uid, String callingPackage) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo info;
        try {
            info = pm.getPackageInfo(callingPackage, PackageManager.GET_SIGNATURES);
            if (info.signatures == null) {
                Log.d(TAG, "info.signatures == null");
                return false;
            }
            for (Signature sig : info.signatures) {
                if (sig == null) {
                    continue;
                }
                String[] allowedPackages = mAccess.get(sig);
                if (allowedPackages != null) {
                    HashSet<String> uidPackageSet = mPackageCache.get(uid);
                    // A signer element with no package children produced this empty array.
                    if (allowedPackages.length == 0) {
                        Log.d(TAG, "Granted access to " + callingPackage + " (wildcard)");
                        return true;
                    } else {
                        boolean match = false;

                        for (String p : allowedPackages) {
                            if (callingPackage.equals(p)) {
                                match = true;
                                break;
                            }
                        }
                        if (match) {
                            if (uidPackageSet == null) {
                                uidPackageSet = new HashSet<String>();
                            }
                            // The set accumulates every explicitly granted package of the uid, so
                            // several packages sharing a uid can each be admitted.
                            uidPackageSet.add(callingPackage);
                            // cache result for next time
                            mPackageCache.put(uid, uidPackageSet);
                            Log.d(TAG, "Granted access to " + callingPackage + " (explicit)");
                            return true;
                        }
                        Log.d(TAG, "all == null");
                    }
                }
            }
            // Reached only when no signature granted access.
            if (mDebugPrintSignature) {
                Log.w(TAG, "denied access for " + callingPackage + " with signature:");
                for (Signature sig : info.signatures) {
                    if (sig == null)
                        continue;
                    Log.w(TAG, sig.toCharsString());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * Reads the allow-list into mAccess and returns whether a debug element appeared. Malformed
     * XML or a read error clears everything already loaded, so a partly read file grants nothing;
     * a missing file leaves the list empty.
     */
    boolean parseAccess() {
        boolean debugFlag = false;
        InputStreamReader r = null;
        // mAccessPath is resolved relative to the system root directory.
        File file = new File(Environment.getRootDirectory(), mAccessPath);
        Signature currentSignature = null;
        List<String> currentPackageList = new ArrayList<String>();
        try {
            r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);

            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(r);
            // With namespace processing off, attribute names keep their prefix. That is why the
            // lookups below compare against the literal "android:signature" and "android:name".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            while (true) {
                int eventType = parser.next();
                String tagName = parser.getName();
                if (eventType == XmlPullParser.START_TAG && "signer".equals(tagName)) {
                    // Each signer start resets the state, so a group left unfinished by an earlier
                    // error does not leak packages into this one.
                    currentSignature = null;
                    currentPackageList.clear();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        if ("android:signature".equals(parser.getAttributeName(i))) {
                            currentSignature = new Signature(parser.getAttributeValue(i));
                            break;
                        }
                    }
                    if (currentSignature == null) {
                        Log.w(TAG, "signer tag is missing android:signature attribute, igorning");
                        continue;
                    }
                    // The first group for a signature wins. A later group with the same signature
                    // is skipped along with its package children, which then count as unnested.
                    if (mAccess.containsKey(currentSignature)) {
                        Log.w(TAG, "duplicate signature, ignoring");
                        currentSignature = null;
                        continue;
                    }
                } else if (eventType == XmlPullParser.END_TAG && "signer".equals(tagName)) {
                    if (currentSignature == null) {
                        Log.w(TAG, "mis-matched signer tag");
                        continue;
                    }
                    // Example: a signer with packages a and b stores [a, b], while a signer with
                    // no package elements stores an empty array and becomes a wildcard.
                    mAccess.put(currentSignature, currentPackageList.toArray(new String[0]));
                    currentPackageList.clear();
                } else if (eventType == XmlPullParser.START_TAG && "package".equals(tagName)) {
                    if (currentSignature == null) {
                        Log.w(TAG, "ignoring unnested packge tag");
                        continue;
                    }
                    String packageName = null;
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        if ("android:name".equals(parser.getAttributeName(i))) {
                            packageName = parser.getAttributeValue(i);
                            break;
                        }
                    }
                    if (packageName == null) {
                        Log.w(TAG, "package missing android:name, ignoring signer group");
                        // Clearing the signature discards the whole group: its later package tags
                        // are ignored as unnested, its closing tag is logged as mis-matched, and
                        // nothing is stored for it.
                        currentSignature = null;
                        continue;
                    }
                    if (currentPackageList.contains(packageName)) {
                        Log.w(TAG, "duplicate package name in signer group, ignoring");
                        continue;
                    }
                    currentPackageList.add(packageName);
                } else if (eventType == XmlPullParser.START_TAG && "debug".equals(tagName)) {
                    debugFlag = true;
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        } catch (XmlPullParserException e) {
            Log.w(TAG, "failed to load access list", e);
            // Removes entries stored before the error, so a truncated file grants access to no
            // one.
            mAccess.clear();
        } catch (FileNotFoundException e) {
            Log.w(TAG, "could not find " + mAccessPath + ", no access allowed");
        } catch (IOException e) {
            Log.e(TAG, "Failed to load access list", e);
            mAccess.clear();
        } finally {
            try {
                if (r != null)
                    r.close();
            } catch (IOException e) {
            }
        }
        Log.i(TAG, "read " + mAccess.size() + " signature(s) for access");
        return debugFlag;
    }

    /**
     * Building the absolute path of the Xml file according to the XmlName provided.
     * @param XmlName Xml file name.
     * @return Returns the absolute path of the Xml file if the Xml file exists.
     */
    private String getXmlFullPath(String XmlName) {
        // Checks each candidate as an absolute path, in PATH_LIST order, and returns the first one
        // that exists.
        for (int i = 0; i < PATH_LIST.length; i++) {
            String XmlFullPath = PATH_LIST[i] + XmlName;
            File file = new File(XmlFullPath);
            if (file.exists()) {
                return XmlFullPath;
            }
        }
        Log.e(TAG, XmlName + " not exists, return empty string");
        return "";
    }

    /**
     * dump all NfcAppAccessControl info.
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("mAccess=");
        // mAccess is read here without the lock because only the constructor writes it.
        for (Signature key : mAccess.keySet()) {
            pw.printf("\t%s [", key.toCharsString());
            for (String s : mAccess.get(key)) {
                pw.printf("%s, ", s);
            }
            pw.println("]");
        }

        synchronized (this) {
            pw.println("mUidCache=");
            for (Integer key : mUidCache.keySet()) {
                pw.printf("\t%d %s\n", key, mUidCache.get(key));
            }
        }

        synchronized (this) {
            pw.println("mPkgUidCache=");
            // Lists every package granted by name, grouped under the uid it was recorded for.
            for (Integer key : mPackageCache.keySet()) {
                HashSet<String> packages = mPackageCache.get(key);
                pw.printf("uid : \t%d ", key);
                for (String s : packages) {
                    pw.printf("\tpkg: %s\n", s);
                }
            }
        }
    }

}
