/*
 * Wraps a platform secure-element Terminal and adds vendor behaviour around it. It runs
 * access-control setup when the terminal state changes, and on the eSE1 terminal it reads a DCK
 * version and the CPLC over internal logical channels. It decides whether to grant channel or
 * NFC-event access through NfcAppAccessControl, and it toggles eSE SWP on the vendor adapter to
 * follow whether any channels are open. It retries a failed logical-channel open for matching SIM
 * operators and reports channel failures and locked-eSE responses to OmaRecorderManager. mEseCPlc
 * is filled by getEseCplc and later read by activateEseSwpIfNeeded, so the order of those calls
 * changes the SWP decision.
 */
package com.oplus.se;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.secure_element.V1_0.ISecureElement;
import android.hardware.secure_element.V1_0.LogicalChannelResponse;
import android.hardware.secure_element.V1_0.SecureElementStatus;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.OplusSystemProperties;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.se.Channel;
import com.android.se.SecureElementService;
import com.android.se.Terminal;
import com.android.se.internal.ByteArrayConverter;
import com.android.se.security.ChannelAccess;
import com.oplus.openmobileapi.omarecorder.OmaRecorderManager;
import com.oplus.openmobileapi.util.Util;
import com.quanenix.nfc.NfcAppAccessControl;
import com.quanenix.nfc.VendorNfcAdapter;

import java.util.ArrayList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OplusTerminal extends OplusBase<Terminal> {

    /**
     * Status word passed with every channel record event; nothing in this class assigns it.
     */
    protected int mSW                            = 0x0000;
    /**
     * Set only after the adapter reports a successful SWP switch, so a failed switch is tried
     * again on the next activateEseSwpIfNeeded call.
     */
    private   boolean mEseSwpActivated           = false;
    protected OmaRecorderManager mOmaRecorderManager = null;
    private TelephonyManager mTelephonyManager = null;

    private static final int RETRY_SLEEP_TIME_LENGTH = 2000;

    /**
     * Static, so it is shared by every instance: access-control setups from all terminals run one
     * at a time, in the order they were submitted.
     */
    private static final ExecutorService SINGLE_THREAD_EXECUTOR =
            Executors.newSingleThreadExecutor();
    private Context mContext;

    /**
     * Starts as "0", which does not match the CPLC prefix tested in activateEseSwpIfNeeded, so SWP
     * handling stays off until getEseCplc sets a value or leaves it null.
     */
    public String mEseCPlc = "0";
    /**
     * Fallback value that getDckVersion also restores when the channel cannot be opened or the
     * reply is rejected.
     */
    public String mDckVersion = "6A82";
    private String mName;

    private NfcAppAccessControl mNfcAppAccessControl;
    private boolean mIsTWFETOperator = false;
    private static final boolean IS_TW_FET_OPERATOR = false;

    public OplusTerminal(Terminal base) {
        super(base);
        mContext = getTargetField("mContext");
        mName = getTargetField("mName");
        // Adds the terminal name to the log tag so that log lines from several terminals can be
        // told apart.
        mTag = mTag +"-"+mName;

        mNfcAppAccessControl = new NfcAppAccessControl(mContext,"nfcee_access.xml");
        mOmaRecorderManager = OmaRecorderManager.getSEIssueManager();
        mTelephonyManager = (TelephonyManager) mContext.
                getSystemService(Context.TELEPHONY_SERVICE);
     }

    public void onStateChange () {
        // On the main thread, and only when the SIM operator is not a matching one, setup is moved
        // to the shared executor; otherwise it runs synchronously on the calling thread.
        if(Thread.currentThread() == Looper.getMainLooper().getThread() && !isTWFETOperator()){
            initializeAccessControlInThread();
        } else {
             callTargetMethodNoException ("initializeAccessControl");
        }

        // The DCK and CPLC reads below always run on the calling thread, and the DCK read comes
        // first.
        if(iseSETerminal()) {
           if(isSupportDckPreparing()) {
               Log.i(mTag, "onStateChange(), try to get Dck Version");
               getDckVersion();
           }
           getEseCplc();
        }
    }

    public void initializeAccessControlInThread () {
        Log.i(mTag, "initializeAccessControlInThread called");
        new AsyncTask <Void, Void, Void>() {
            @Override
            protected Void doInBackground (Void... params) {
                Log.i(mTag, "initializeAccessControlInThread execute start");
                callTargetMethodNoException ("initializeAccessControl");
                Log.i(mTag, "initializeAccessControlInThread execute end");
                return null;
            }
        }.executeOnExecutor(SINGLE_THREAD_EXECUTOR);
    }

    /**
     * The exception parameter is used only in the message of the SecurityException thrown when
     * Util.checkPackageAccess refuses the package.
     */
    public ChannelAccess checkPackageAccess(String packageName, int callingPid, Exception e) {

        if (!Util.checkPackageAccess(mNfcAppAccessControl, mTag, packageName)) {
            throw new SecurityException("Exception in setUpChannelAccess()" + e);
        }
        ChannelAccess ca = new ChannelAccess();
        // Special access is granted directly from the package check, with no per-rule access
        // evaluation.
        ca.setSpecialAccess(true);
        ca.setCallingPid(callingPid);
        return ca;
    }

    public boolean checkNfcEventAllowed(String packageName) {
        PackageManager packageManager = mContext.getPackageManager();
        boolean result = false;
        try {
            // An unknown package makes getPackageInfo throw, and the catch block below then
            // returns false.
            PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            if (info != null && info.applicationInfo != null) {
                ApplicationInfo appInfo = info.applicationInfo;
                if (mNfcAppAccessControl.check(appInfo)) {
                    Log.d(mTag, "Grand access when no ARA rules available for NfcEventAllowed.");
                    result = true;
                } else {
                    Log.d(mTag, "Deny access when no ARA rules available NfcEventAllowed.");
                    result = false;
                }
            } else {
                Log.d(mTag, "info == null || info.applicationInfo == null");
            }
        } catch (Exception e) {
            Log.d(mTag, "Exception in getPackageInfo " + e);
            result = false;
        }
        return result;
    }


    public void uploadChannelRecordEvent (int event, String emsg,
                                                 byte [] cmds, int channelNumber) {

        byte [] command = null;
        // A null command is replaced by the one-byte array {0}, so the recorder never receives
        // null.
        if (cmds == null) {
            command = new byte[] {0};
        } else {
            command = cmds;
        }
        if (mOmaRecorderManager != null) {
            mOmaRecorderManager.channelRecordEvent(event, target.getName(),
                                     mSW, emsg, command, channelNumber);
        } else {
            Log.e(mTag, "ChannelRecordEvent:" + event + " emsg:" + emsg);
        }
    }

    public void checkResponed(byte[] commands, byte[] response) {
        // Only terminals whose name starts with "eSE" are checked; replies from other terminals
        // are ignored.
        if (mName.startsWith("eSE")) {
            if (response.length < 2)
             {
                Log.e(mTag, "Response length is too small");
                return;
            }
            // The status word is the last two bytes of the reply; for example, a reply ending in
            // 0x66 0xA5 gives sw1 = 0x66 and sw2 = 0xA5, which triggers the locked-event upload.
            int sw1 = response[response.length - 2] & 0xFF;
            int sw2 = response[response.length - 1] & 0xFF;
            if (sw1 == 0x66 && sw2 == 0xA5) {
                if (mOmaRecorderManager != null) {
                    mOmaRecorderManager.uploadEseLockedEvent(commands, response);
                } else {
                    Log.e(mTag, "Ese Locked Event happened without record upload");
                }
            }
        }
    }

    public void activateEseSwpIfNeeded(Map<Integer, Channel> channels) {
        if (!SecureElementService.sESETerminalRegistered) {
           // if ESE Terminal is invalid ,don't care
           return;
        }
        // SWP handling applies only to terminals whose name starts with "eSE", and only when the
        // CPLC is unknown (null) or starts with the given prefix after the "0x" that getEseCplc
        // puts before it.
        if ((mEseCPlc == null || mEseCPlc.startsWith("0x9F7F2A4750")) && mName.startsWith("eSE")) {
            // True in two cases: no channels remain while SWP is on (switch it off), or channels
            // exist while SWP is off (switch it on); in every other case nothing changes.
            if ((channels.isEmpty() && mEseSwpActivated) || (!channels.isEmpty() && !mEseSwpActivated)) {
                    VendorNfcAdapter vendorNfcAdapter = VendorNfcAdapter.getVendorNfcAdapter();
                    if (mEseSwpActivated) {
                        Log.d(mTag, "no eSE channels exit, need to deactivate eseSwp");
                        if(vendorNfcAdapter.activateEseSwp(false)) {
                            mEseSwpActivated = false;
                            Log.d(mTag, "deactivate eseSwp succeed");
                        } else {
                            Log.d(mTag, "deactivate eseSwp fail");
                        }
                    } else {
                        Log.d(mTag, "eSE channel exits, need to activate eseSwp");
                        if(vendorNfcAdapter.activateEseSwp(true)) {
                            mEseSwpActivated = true;
                            Log.d(mTag, "activate eseSwp succeed");
                        } else {
                            Log.d(mTag, "activate eseSwp fail");
                        }
                    }
            }
        }
    }

    /**
     * Converts to the boxed list form that the HAL openLogicalChannel call takes; null gives an
     * empty list and byte order is kept.
     */
    private ArrayList <Byte> byteArrayToArrayList (byte [] bytes) {
        ArrayList <Byte> list = new ArrayList <Byte> ();
        if (bytes == null) {
            return list;
        }
        for(byte b : bytes) {
            list.add(b);
        }
        return list;
    }

    /**
     * status and halRsp are one-element out-parameters that the HAL callback overwrites, so after
     * the call the caller sees the result of the last attempt. At most two retries are made.
     */
    public void retryForTWFET(final ISecureElement proxy,
                 final LogicalChannelResponse[] halRsp, final byte[] status, final byte[] aid,
                 final byte p2)
    {
        int retryCount = 2;
        while (retryCount > 0) {
            // Once an attempt returns any status other than NO_SUCH_ELEMENT_ERROR, the remaining
            // passes do nothing.
            if (status[0] == SecureElementStatus.NO_SUCH_ELEMENT_ERROR
                                          && isTWFETOperator()) {
                    Log.i(mTag, "OpenLogicalChannel failed NO_SUCH_ELEMENT_ERROR, count = " + retryCount);
                    try {
                        // Each retry waits 2000 ms first; an interrupted sleep is only logged, and
                        // the retry still goes ahead.
                        Thread.sleep(RETRY_SLEEP_TIME_LENGTH);
                    } catch (Exception e) {
                        Log.e(mTag, "Error in thread sleep:" + e);
                    }
                    try {
                        proxy.openLogicalChannel(byteArrayToArrayList(aid),
                                p2, new ISecureElement.openLogicalChannelCallback() {
                            @Override
                            public void onValues(LogicalChannelResponse response,
                                                 byte status1) {
                                status[0] = status1;
                                halRsp [0] = response;
                            }
                        });
                    } catch (Exception e) {
                        // A HAL exception is recorded as a channel-open failure with channel
                        // number -1, and the AID is sent as the command bytes.
                        uploadChannelRecordEvent(OmaRecorderManager.EVENT_TYPE_CHANNEL_OPEN_FAIL,
                                e.getMessage(), aid, -1);
                    }
                }
            // The counter is decremented on every pass, whether or not a retry happened, so the
            // loop always runs exactly twice.
            retryCount --;
        }
    }

    public boolean isTWFETOperator() {
        // Only the SIM in slot index 0 is checked; a null operator matches neither code and gives
        // false.
        String operator = mTelephonyManager.getSimOperatorNumericForPhone(0);
        return "46601".equals(operator) || "46602".equals(operator);
    }

    public boolean iseSETerminal() {
        Log.i(mTag, "iseSETerminal: current terminal: " + mName);
        // Requires an exact match with "eSE1", which is stricter than the startsWith("eSE") tests
        // used elsewhere.
        return mName.equals("eSE1");
    }

    private void getDckVersion() {
        Channel channel = null;
        byte[] aid_dck = {(byte)0xa0, 0x00, 0x00, 0x08, 0x09, 0x43, 0x43, 0x43, 0x44, 0x4b, 0x41,
                0x76, 0x31};
        byte[] A_CC_TEST_GET_CCC_VERSION = new byte[] {(byte)0x80, (byte)0xCA,
              (byte)0x00 /**P1*/, (byte)0x40/**P2*/, 0x00};
        try {
             Log.d(mTag, "open logical channel success for get dck version");
             // The channel is opened without the normal access check, and an allow-all
             // ChannelAccess is attached below so that transmit is accepted.
             channel =  callTargetMethodNoException(
                      "openLogicalChannelWithoutChannelAccess",
                       new Object[] { aid_dck });

              if(channel == null) {
                  mDckVersion = "6A82";
                  Log.e(mTag,"open channel failed, set mDckVersion to: " + mDckVersion);
                  return;
               }

             ChannelAccess channelAccess = new ChannelAccess();
             channelAccess.setAccess(ChannelAccess.ACCESS.ALLOWED, mTag);
             channelAccess.setApduAccess(ChannelAccess.ACCESS.ALLOWED);
             channel.setChannelAccess(channelAccess);

             byte[] resp = channel.transmit(A_CC_TEST_GET_CCC_VERSION);
             Log.i(mTag, "GET_CCC_VERSION resp : " +
                        ByteArrayConverter.byteArrayToHexString(resp));
             if (resp.length < 2) {
                   throw new NoSuchElementException("Response length is too small");
             }
             // Joins the last two bytes into one value; for example, a reply ending in 0x90 0x00
             // gives (0x90 << 8) | 0x00 = 0x9000, the only value accepted.
             int statusword =
                 (resp[resp.length - 2] & 0xFF) << 8 | (resp[resp.length - 1] & 0xFF);
             if (statusword != 0x9000) {
                   throw new NoSuchElementException("Status word is incorrect");
             }

             // The version is the three bytes that start at index 2 of the reply, stored as hex;
             // the same bytes are copied out to log them as an integer.
             mDckVersion = ByteArrayConverter.byteArrayToHexString(resp, 2, 3);
             byte[] versionNumber = new byte[3];
             System.arraycopy(resp, 2, versionNumber, 0, 3);
             Log.d(mTag, "mDckVersion(hex): " + mDckVersion +
                        "; dck versionNumber(dec): " + ByteArrayConverter.byteArrayToInt(versionNumber));

        } catch (NoSuchElementException e) {
             Log.e(mTag, "getDckVersion: NoSuchElementException - " + e.getMessage());
             mDckVersion = "6A82";
        } catch (Exception e) {
             // Other exceptions leave mDckVersion as it was, unlike the branch above, which resets
             // it to the fallback.
             Log.e(mTag, "getDckVersion: " + e);
        } finally {
              // Every channel opened here is closed whatever the outcome, so no logical channel is
              // left occupied.
              if (channel != null) {
                  channel.close();
              }
         }
        Log.d(mTag, "getDckVersion exit, mDckVersion(hex): " + mDckVersion);
    }

    private void getEseCplc() {
        Channel channel = null;
        byte aidApstorePrefix[] = new byte[] {(byte)0xA0, 0x00, (byte)0x00,
                 0x01, 0x51, (byte)0x00, (byte)0x00, 0x00};
        byte[] A_PLAT_GET_CPLC = new byte[] {(byte)0x80, (byte)0xCA, (byte) 0x9f, (byte) 0x7f, 0x00};
        Log.d(mTag, "open logical channel success for get cplc enter");

        // A CPLC cached in global settings by an earlier run is used as-is and the eSE is not
        // queried; if none is cached, mEseCPlc stays null unless the read below succeeds.
        mEseCPlc = Settings.Global.getString(mContext.getContentResolver(), "EseCplc");
        if (mEseCPlc != null) {
            Log.e(mTag, "mEseCPlc is(Settings.Global.getString): " + mEseCPlc);
            return;
        }

        try {
             Log.d(mTag, "open logical channel success for get cplc");
             channel =  callTargetMethodNoException(
                      "openLogicalChannelWithoutChannelAccess",
                       new Object[] {aidApstorePrefix});

              if(channel == null) {
                  Log.e(mTag, "open channel failed , return ...");
                  return;
               }

             ChannelAccess channelAccess = new ChannelAccess();
             channelAccess.setAccess(ChannelAccess.ACCESS.ALLOWED, mTag);
             channelAccess.setApduAccess(ChannelAccess.ACCESS.ALLOWED);
             channel.setChannelAccess(channelAccess);

             byte[] resp = channel.transmit(A_PLAT_GET_CPLC);
             if (resp.length < 2) {
                   throw new NoSuchElementException("Response length is too small");
             }
             int statusword =
                 (resp[resp.length - 2] & 0xFF) << 8 | (resp[resp.length - 1] & 0xFF);
             if (statusword != 0x9000) {
                   throw new NoSuchElementException("Status word is incorrect");
             }

             // Stored as "0x" followed by the hex of the whole reply minus its status word; for
             // example, data bytes 9F 7F followed by 90 00 give "0x9F7F".
             mEseCPlc = "0x" + ByteArrayConverter.byteArrayToHexString(resp, 0, resp.length - 2);
             Log.d(mTag, "mEseCPlc is: " + mEseCPlc);

             // Caching the value makes later calls return at the settings lookup above.
             Settings.Global.putString(mContext.getContentResolver(), "EseCplc", mEseCPlc);

        } catch (NoSuchElementException e) {
             Log.e(mTag, "getEseCplc: NoSuchElementException - " + e.getMessage());
        } catch (Exception e) {
             Log.e(mTag, "getEseCplc: " + e);
        } finally {
              if (channel != null) {
                  channel.close();
              }
         }
    }

     public boolean isSupportDckPreparing() {
        // Both properties default to false when unset, so DCK preparing is on only when both are
        // explicitly true.
        return SystemProperties.getBoolean("ro.oplus.nfc.ccc_dck_support",false) && isOverSeaRegion();
     }

     public boolean isOverSeaRegion(){
        return OplusSystemProperties.getBoolean("ro.oplus.connectivity.oversea",false);
     }

}
