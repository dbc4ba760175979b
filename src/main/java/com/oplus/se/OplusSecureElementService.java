/*
 * Extends the platform secure element service through a wrapper that reaches the wrapped service's
 * private fields and methods by reflection. It wraps the OMAPI binder so that the reader list and
 * reader access are filtered per calling package by an access controller. It waits for NFC
 * initialization before the eSE terminal is added, polling a system property and then falling back
 * to observing a global setting. On its own handler thread it installs or erases DCK data on the
 * embedded secure element by running SEMS scripts from assets, chosen by the tail of the chip's
 * CPLC. init must run before onCreate, onDestory and any DCK message, because they use the handler
 * it creates; the SEMS callback hands its result to the script runner through a shared static
 * field.
 */
package com.oplus.se;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.ContentObserver;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.provider.Settings;
import android.se.omapi.ISecureElementReader;
import android.se.omapi.ISecureElementService;
import android.util.Log;

import com.android.se.SecureElementService;
import com.android.se.Terminal;
import com.android.se.internal.ByteArrayConverter;
import com.android.se.internal.Util;
import com.nxp.sems.ISemsCallback;
import com.nxp.sems.SemsAgent;
import com.nxp.sems.SemsException;
import com.oplus.openmobileapi.omarecorder.OmaRecorderManager;
import com.oplus.openmobileapi.romupdate.OplusSeAccessController;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements ISemsCallback so that runNxpSemsScript can pass this instance to SemsAgent, which
 * reports each script's outcome through onSemsComplete.
 */
public class OplusSecureElementService extends OplusBase<SecureElementService> implements
    ISemsCallback {

    /**
     * Stays null until init runs; onDestory and the retry path in runNxpSemsScript dereference it
     * without a check.
     */
    public OplusSecureElementHandler mHandler = null;

    /**
     * Appending element 0 to "eSE" gives the reader name "eSE1", which getReaders hides and
     * getReader refuses for packages without eSE access.
     */
    public static final String[] ESE_TERMINAL_EXT = {"1"};
    private static final String SETTING_NFC_BOOT_COMPLETE = "nfc_boot_complete";

    /**
     * A CPLC ending in one of these tails selects the SN110 or SN220 script pair; the handler
     * skips DCK work for a CPLC with any other tail.
     */
    public static final String CPLC_TAIL_SN110X = "355834";
    public static final String CPLC_TAIL_SN220U = "384256";
    public static final String CPLC_TAIL_SN220T = "564338";

    /**
     * Asset file names, read through readFileFromAssets and run by SemsAgent.
     */
    private static final String CCC_DCK_SEMS_SCRIPT_SN110 = "SN110_5X4_dck_V030b01_230503.txt";
    private static final String CCC_DCK_SEMS_SCRIPT_SN220 = "SN220X_dck_V030b01_230509.txt";
    private static final String CCC_DCK_ERASE_SCRIPT_SN110 = "SN110_5X4_dck_erase_script.txt";
    private static final String CCC_DCK_ERASE_SCRIPT_SN220 = "SN220_dck_erase_script.txt";

    //dck sems result
    private static final byte SEMS_STATUS_SUCCESS = 0x00;
    private static final byte SEMS_STATUS_FAILED = 0x01;
    private static final byte SEMS_STATUS_BUSY = 0x02;
    private static final byte SEMS_STATUS_DENIED = 0x03;
    /**
     * Written into sSemsResult before each script run, so that a success left over from an earlier
     * run is never read as this run's result.
     */
    private static final byte SEMS_STATUS_UNKNOWN = 0x0F;

    //DCK Version for get
    private static final String CCC_DCK_SEMS_VERSION = "030B01";

    /**
     * 40 retries with 3000 ms sleeps bound the NFC wait in tryCreateEseTerminal to about 120
     * seconds, not counting interrupted sleeps.
     */
    private static final int ADD_ESE_RETRY_TIMES = 40;
    private static final int SLEEP_TIME = 3000;

    private static final String ACTION_SE_SERVICE_UP =
            "android.nfc.seservice.intent.action.SERVICE_UP";

    private static final String PERMISSION_ACCESS_ESE = "com.oplus.permission.ACCESS_ESE";

    private static final int FLAG_ON = 1;
    /**
     * Message codes handled by OplusSecureElementHandler; MESSAGE_DCK_INSTALL_INIT is only logged.
     */
    public static final int MESSAGE_DCK_ERASE_CHECK = 2203;

    public static final int MESSAGE_DCK_INSTALL_INIT = 22001;

    public static final int MESSAGE_DCK_INSTALL_CHECK = 22002;

    /**
     * Milliseconds: every script run sleeps 20000 before it reads the callback result, and a
     * failed install is retried after 2000.
     */
    private static final int DCK_INSTALL_WAITING_TIMES = 20000;
    private static final int DCK_WAITING_TIMES = 2000;

    /**
     * The \s* alternative already matches every whitespace run, including tabs and line breaks, so
     * replaceAll removes all whitespace; empty matches are replaced by nothing and change nothing.
     */
    private static final String COMPLIE_MATCH = "\\s*|\t|\r|\n";
    private static final Pattern PATTERN = Pattern.compile(COMPLIE_MATCH);
    /**
     * Volatile because the SEMS callback writes it and the handler thread reads it after its
     * sleep.
     */
    private static volatile int sSemsResult = 0;

    private Context mContext;
    private Terminal mTerminal = null;

    private OplusSeAccessController mOplusSeAccessController = null;
    private OmaRecorderManager mOmaRecorderManager = null;
    /**
     * Set only when the observer is registered, so that onDestory unregisters only an observer
     * that was added.
     */
    private boolean mIsRegisterBootComplete = false;

    public OplusSecureElementService(SecureElementService target) {
        super(target);
    }

    /**
     * Runs every DCK message on one dedicated thread, so the long script sleeps block only that
     * thread, and erase and install checks never overlap.
     */
    public void init(Context context) {
        mOmaRecorderManager = OmaRecorderManager.make(target);

        mContext = context;

        // handler thread
        final String thread_name = "OplusOMAHandlder";
        HandlerThread handlerThread = new HandlerThread(thread_name);
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        mHandler = new OplusSecureElementHandler(looper);
    }

    /**
     * The broadcast reaches only receivers that hold PERMISSION_ACCESS_ESE.
     */
    public void onCreate() {
        // Access Controller
        mOplusSeAccessController = OplusSeAccessController.init(target);

        // notify service up
        sendSEServiceUpIntent();
    }

    /**
     * Quitting the looper drops any DCK message still queued, including pending retries.
     */
    public void onDestory() {
        // access controller
        if (mOplusSeAccessController != null) {
            mOplusSeAccessController.cleanUp();
            mOplusSeAccessController = null;
        }
        unregisterNfcBootCompleteObserver(target);
        // omarecorder manager
        if (mOmaRecorderManager != null) {
            mOmaRecorderManager.cleanUp();
            mOmaRecorderManager = null;
        }
        mHandler.getLooper().quit();
    }

    /**
     * mTryTimes counts both erase and install attempts and is touched only on this handler's
     * thread.
     */
    public class OplusSecureElementHandler extends Handler {
        private int mTryTimes = 1;

        public OplusSecureElementHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MESSAGE_DCK_ERASE_CHECK:
                    Log.d(mTag, "get msg MESSAGE_DCK_ERASE_CHECK = " + isDUTUnlockStatus());
                    eraseDckInSecureElement();
                    break;
                case MESSAGE_DCK_INSTALL_INIT:
                    Log.d(mTag, "get msg MESSAGE_DCK_INSTALL_INIT");
                    break;
                case MESSAGE_DCK_INSTALL_CHECK:
                    Log.d(mTag, "get msg MESSAGE_DCK_INSTALL_CHECK");
                    if (mTerminal == null) {
                        try {
                            // The terminal found here is cached in mTerminal;
                            // eraseDckInSecureElement and installDck2SE dereference it without
                            // null checks, so they rely on this step having succeeded first.
                            mTerminal = callTargetMethod("getTerminal", "eSE1");
                        } catch (Exception e) {
                            Log.e(mTag, "checkCarrierPrivilege() Exception: " + e.getMessage());
                        }
                    }
                    // mTerminal stays null if getTerminal failed above, e.g. with no eSE1 yet.
                    if (mTerminal == null || mTerminal.mOplusTerminal.mEseCPlc == null) {
                        Log.e(mTag, "eSE1 or its CPLC is null");
                        return;
                    }
                    // Goes on only when DCK preparation is supported, the terminal is an eSE
                    // terminal and its CPLC ends in one of the three known tails; otherwise it
                    // returns without scheduling a retry.
                    if (!(mTerminal.mOplusTerminal.isSupportDckPreparing()
                          && mTerminal.mOplusTerminal.iseSETerminal() && (
                            mTerminal.mOplusTerminal.mEseCPlc == null || (
                                mTerminal.mOplusTerminal.mEseCPlc.endsWith(CPLC_TAIL_SN110X)
                                    || mTerminal.mOplusTerminal.mEseCPlc.endsWith(
                                    CPLC_TAIL_SN220U)
                                    || mTerminal.mOplusTerminal.mEseCPlc.endsWith(
                                    CPLC_TAIL_SN220T))))) {
                        return;
                    }
                    // An unlocked device gets an erase instead of an install; the 40 ms post lets
                    // the erase run as its own message on this handler thread. Erases count as
                    // attempts too, and once they are used up the check below abandons.
                    if (isDUTUnlockStatus() && mTryTimes++ <= 2) {
                        // Traced on an unlocked device: checks with the counter at 1 and 2 pass
                        // and post erases, leaving it at 3; the third check fails the test at 3,
                        // leaving 4, and the else branch then reads 4 and abandons.
                        mHandler.sendMessageDelayed(
                            mHandler.obtainMessage(MESSAGE_DCK_ERASE_CHECK),
                            40L);
                        Log.e(mTag, "MESSAGE_DCK_INSTALL_CHECK "
                                   + "need erase dck data in SE. break");
                    } else {
                        // The counter starts at 1 and is post-incremented, so the install runs on
                        // the first two checks and every later check returns here.
                        if (mTryTimes++ > 2) {
                            Log.e(mTag, "MESSAGE_DCK_INSTALL_CHECK "
                                        + "have install dck 2 times, abandoned !");
                            return;
                        }
                        // Runs synchronously on this thread, so it blocks other messages for at
                        // least one 20-second script wait, or two when an erase comes first.
                        installDck2SE();
                    }

                    break;
                default:
                    Log.e(mTag, "unknown message " + message.what);
                    break;
            }
        }
    }

    /**
     * Blocks its caller for up to about 120 seconds. When it adds the terminal, it calls
     * Looper.prepare, which throws if the thread already has a looper, and Looper.loop, which does
     * not return until that looper quits; callers must therefore use a dedicated thread without a
     * looper.
     */
    public void tryCreateEseTerminal() {
        String nfc_init = "nfc.initialized";

        // the retry counter only advances after a full, uninterrupted sleep
        for (int retry = 1; retry <= ADD_ESE_RETRY_TIMES; ) {

            // Stops waiting early once NFC reports initialized or once the eSE terminal has
            // already been registered by another path.
            if (SystemProperties.get(nfc_init).equalsIgnoreCase("true")
                || SecureElementService.sESETerminalRegistered) {
                break;
            } else {
                Log.i(mTag, "nfc NOT init, try  for " + retry);
            }

            try {
                Thread.sleep(SLEEP_TIME);
                retry++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The property is read again because the loop may have ended by running out of retries
        // rather than by success.
        if (SystemProperties.get(nfc_init).equalsIgnoreCase("true")
            && !SecureElementService.sESETerminalRegistered) {
            Log.i(mTag, "nfc init, add ese terminal");
            // prepare looper for message
            Looper.prepare();
            callTargetMethodNoException("addTerminals", "eSE");
            Looper.loop();
        } else {
            Log.e(mTag, "nfc.initialized : " + SystemProperties.get(nfc_init)
                        + " , sESETerminalRegistered : "
                        + SecureElementService.sESETerminalRegistered);
            // Also reached when the terminal is already registered; handleNfcSettingsChanged
            // checks the same flag, so a later setting change does not add the terminal a second
            // time.
            registerNfcBootCompleteObserver(target);
        }
    }

    private void sendSEServiceUpIntent() {
        Intent intent = new Intent(ACTION_SE_SERVICE_UP);
        target.sendBroadcast(intent, PERMISSION_ACCESS_ESE);
    }

    /**
     * A missing setting reads as 0. Only the value 1, seen while no eSE terminal is registered,
     * adds the terminal; later changes do nothing once registration is done.
     */
    private void handleNfcSettingsChanged() {
        int nfc_boot_complete = Settings.Global.getInt(target.getContentResolver(),
            SETTING_NFC_BOOT_COMPLETE,
            0);

        if (nfc_boot_complete == FLAG_ON && !SecureElementService.sESETerminalRegistered) {
            Log.e(mTag, "nfc_boot_complete received, add eSE terminal");
            callTargetMethodNoException("addTerminals", "eSE");
        }
    }

    /**
     * Built in a field initializer, so Handler() binds to the looper of the thread that constructs
     * this service, and construction throws on a thread without one.
     */
    private final ContentObserver mNfcSettingsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            handleNfcSettingsChanged();
        }
    };

    /**
     * With notifyForDescendants false, only changes to this exact setting URI trigger the
     * observer.
     */
    private void registerNfcBootCompleteObserver(Context context) {
        context.getContentResolver().registerContentObserver(Settings.Global.getUriFor(
                SETTING_NFC_BOOT_COMPLETE),
            false,
            mNfcSettingsObserver);
        mIsRegisterBootComplete = true;
    }

    private void unregisterNfcBootCompleteObserver(Context context) {
        if (mIsRegisterBootComplete) {
            context.getContentResolver().unregisterContentObserver(mNfcSettingsObserver);
        }
    }

    /**
     * Replaces the OMAPI binder: it adds package-based access checks to reader listing and lookup,
     * and passes isNfcEventAllowed and dump to the wrapped service's binder.
     */
    public final ISecureElementService.Stub secureElementServiceBinder =
            new ISecureElementService.Stub() {

        private Constructor mReadConstructor;
        // The wrapped service's own binder, read by reflection when this stub is built.
        private ISecureElementService.Stub mTarget = getTargetField("mSecureElementServiceBinder");
        // The wrapped service's live terminal map; getReaders clones it so that filtering never
        // removes terminals from the service itself.
        private LinkedHashMap<String, Terminal> mTerminals = getTargetField("mTerminals");

        {
            // Resolves the private SecureElementReader constructor once; if it is absent,
            // mReadConstructor stays null and getReader returns null for every name.
            try {
                mReadConstructor =
                        Class.forName("com.android.se.Terminal$SecureElementReader")
                                .getDeclaredConstructor(Terminal.class,
                                        SecureElementService.class);
                mReadConstructor.setAccessible(true);
            } catch (ClassNotFoundException | NoSuchMethodException e) {
                mReadConstructor = null;
                Log.e(mTag,
                        "get SecureElementReader Constructor failed, " + " reason : "
                                + e.getLocalizedMessage());
            }

        }

        // Example: a package allowed OMA access but not eSE access, with terminals eSE1 and one
        // other, gets only the other name; without OMA access it gets an empty array; with no
        // controller it gets every name in insertion order.
        @Override
        public String[] getReaders() throws RemoteException {
            LinkedHashMap<String, Terminal> tmpTerminals = (LinkedHashMap<String, Terminal>)
                    mTerminals.clone();

            if (mOplusSeAccessController != null) {
                String userPackage = Util.getPackageNameFromCallingUid(target, Binder
                        .getCallingUid());
                // 查询当前调用者是否授权ESE/OMA权限
                if (!mOplusSeAccessController.isAppAllowToAccessOMA(userPackage)) {
                    // 未授权具体OMA访问功能, 无法使用任何OMA服务
                    tmpTerminals.clear();
                } else if (!mOplusSeAccessController.isAppAllowToAccessESE(userPackage)) {
                    // 未授权ESE权限，无法获取ESE的ReaderImpl对象
                    tmpTerminals.remove("eSE" + ESE_TERMINAL_EXT[0]);
                }
            }

            Log.e(mTag, "getReaders called, " + tmpTerminals);
            return tmpTerminals.keySet().toArray(new String[tmpTerminals.size()]);
        }

        // Applies the same rules as getReaders, but refuses by throwing SecurityException instead
        // of hiding names. The reader is built through the private constructor with the named
        // terminal and the wrapped service.
        @Override
        public ISecureElementReader getReader(String name) throws RemoteException {

            if (mOplusSeAccessController != null) {
                String userPackage = Util.getPackageNameFromCallingUid(target, Binder
                        .getCallingUid());
                // 与getReaders保持一致的OMA/ESE权限校验
                if (!mOplusSeAccessController.isAppAllowToAccessOMA(userPackage)) {
                    throw new SecurityException("Access to reader " + name + " is not allowed");
                } else if (!mOplusSeAccessController.isAppAllowToAccessESE(userPackage)
                        && ("eSE" + ESE_TERMINAL_EXT[0]).equals(name)) {
                    throw new SecurityException("Access to reader " + name + " is not allowed");
                }
            }

            try {
                if (mReadConstructor != null) {
                    final Terminal terminal = callTargetMethod("getTerminal", name);
                    return (ISecureElementReader)
                            mReadConstructor.newInstance(terminal, target);
                }
            } catch (IllegalAccessException | InstantiationException e) {
                Log.d(mTag, "new SecureElementReader failed, reason : " + e.getLocalizedMessage());
            } catch (InvocationTargetException e) {
                // Runtime exceptions thrown inside the reader constructor reach the caller
                // unwrapped; other causes are only logged, and the method returns null.
                final Throwable cause = e.getCause();
                Log.e(mTag,
                        "new ISecureElementReader failed, " + "reason : "
                                + cause.getLocalizedMessage());
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
            }

            return null;
        }

        @Override
        public String getInterfaceHash() throws RemoteException {
            return null;
        }

        @Override
        public int getInterfaceVersion() throws RemoteException {
            return 0;
        }

        // Passed straight to the wrapped binder, with calls on this stub serialized.
        @Override
        public synchronized boolean[] isNfcEventAllowed(String reader, byte[] aid, String[] packageNames,
                int userId) throws RemoteException {
            return mTarget.isNfcEventAllowed(reader, aid, packageNames, userId);
        }

        // Binder.dump is protected, so it is called on the wrapped binder by reflection; a failure
        // inside it is logged, not rethrown.
        @Override
        protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
            try {
                callTargetDeclaredMethod(mTarget, "dump", fd, pw, args);
            } catch (InvocationTargetException e) {
                final Throwable cause = e.getCause();
                Log.e(mTag, "call dump failed, reason : " + cause.getLocalizedMessage());
            }
        }
    };

    /**
     * A missing property reads as 0, which counts as locked.
     */
    private boolean isDUTUnlockStatus() {
        return SystemProperties.getInt("sys.oem_unlock_allowed", 0) == 1;
    }

    /**
     * Example: a boot reason containing "factory_reset" returns true; the default used when the
     * property is missing contains no such text and returns false.
     */
    public boolean checkDutIfFirstBoot() {
        // get DUT factory restore state by bootprop
        String reason = SystemProperties.get("sys.boot.reason", "reboot-unkowned");
        Log.d(mTag, "checkIfFirstBoot, get DUT bootReaseon: " + reason);
        return reason != null && reason.contains("factory_reset");
    }

    /**
     * Reads the whole asset in 1024-byte chunks and decodes it with the default charset. An open
     * or read failure is logged, and whatever was read so far, possibly an empty string, is
     * returned; an exception while closing is thrown to the caller.
     */
    public String readFileFromAssets(Context context, String fileName) throws IOException {
        if (context == null || fileName == null) {
            return null;
        }
        AssetManager am = context.getAssets();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream inputStream = null;
        try {
            inputStream = am.open(fileName);
            byte[] bytes = new byte[1024];
            int len;
            while ((len = inputStream.read(bytes)) != -1) {
                out.write(bytes, 0, len);
            }
        } catch (IOException e) {
            Log.e(mTag, "readFileFromAssets() IOException: " + e.getMessage());
        } finally {
            out.close();
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return out.toString();
    }

    /**
     * Null input gives an empty string; for example "A0 12\n34" becomes "A01234".
     */
    public static String replaceAllBlank(String str) {
        String dest = "";
        if (str != null) {
            Matcher m = PATTERN.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    /**
     * Overwrites the SEMS_STATUS_UNKNOWN marker set by runNxpSemsScript; the logged success test
     * compares against SEMS_STATUS_SUCCESS.
     */
    @Override
    public void onSemsComplete(int result) {
        sSemsResult = result;
        Log.d(mTag, "onSemsComplete, sSemsResult = " + sSemsResult + ", result == "
                + (result == SEMS_STATUS_SUCCESS ? "success" : "fail"));
    }

    /**
     * Runs one asset script through SemsAgent and sleeps 20 seconds. The result is then taken from
     * the callback value, not from the synchronous return code. On failure it posts
     * MESSAGE_DCK_INSTALL_CHECK after nextRetryDelay, which re-enters the handler and its attempt
     * counter, for erase scripts as well as install scripts.
     */
    private boolean runNxpSemsScript(Context context, String fileName, long nextRetryDelay) {

        if (context == null || fileName == null) {
            return false;
        }
        Log.d(mTag, "runNxpSemsScript enter ");

        boolean resultSuccess = false;
        // Unknown until this run's callback arrives.
        sSemsResult = SEMS_STATUS_UNKNOWN;

        try {
            SemsAgent semsAgent = SemsAgent.getInstance(context);
            String DefaultSemsSript = readFileFromAssets(context, fileName);
            Log.d(mTag, "runNxpSemsScript, run sems secipt for nxp chip: " + fileName);
            // Whitespace is removed before the script text goes to SemsAgent.
            DefaultSemsSript = replaceAllBlank(DefaultSemsSript);
            Log.d(mTag, "runNxpSemsScript, dckSemsSript === sleep 80 === " + DefaultSemsSript);

            // Passing this makes onSemsComplete the receiver of the final status.
            int scriptresult = semsAgent.SemsExecuteScript(DefaultSemsSript,
                    "result_dck_sems_script.txt", this);

            resultSuccess = (scriptresult == 0);
            Log.d(mTag, "runNxpSemsScript, sems scriptresult = " + scriptresult
                    + ", resultSuccess = " + resultSuccess);
        } catch (SemsException | IOException e) {
            Log.e(mTag, "runNxpSemsScript, sems run Exception: " + e.getMessage());
        }
        // If this sleep is interrupted, the callback value is never read and no retry is posted,
        // so the synchronous return-code result is returned.
        try {
            Thread.sleep(DCK_INSTALL_WAITING_TIMES);
            // A run whose call threw or whose callback has not arrived reads as a failure.
            resultSuccess = (sSemsResult == SEMS_STATUS_SUCCESS);
            Log.i(mTag, "runNxpSemsScript, exit resultSuccess: " + resultSuccess
                            + "; sSemsResult: " + sSemsResult);
            if (!resultSuccess) {
                Log.i(mTag, "runNxpSemsScript, install fail try again");
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_DCK_INSTALL_CHECK),
                        nextRetryDelay);
            }
        } catch (InterruptedException e) {
            Log.e(mTag, "dck Exception: " + e.getMessage());
        }
        return resultSuccess;
    }

    /**
     * Needs mTerminal already set by the install check. It returns true when the eSE reports no
     * DCK, the result of the erase script when the CPLC tail is known, and false for any other
     * tail.
     */
    private boolean eraseDckInSecureElement() {
        boolean resultSuccess = false;
        Log.d(mTag, "eraseDckInSecureElement enter"
                    + ", isSupportDckPreparing= " + mTerminal.mOplusTerminal.isSupportDckPreparing()
                    + "; isOverSeaRegion = " + mTerminal.mOplusTerminal.isOverSeaRegion()
                    + "; isDUTUnlockStatus = " + isDUTUnlockStatus()
                    + "; mEseCPlc: " + mTerminal.mOplusTerminal.mEseCPlc);

        // query Dck version in SE
        byte[] getDckVersion =
                ByteArrayConverter.hexStringToByteArray(mTerminal.mOplusTerminal.mDckVersion);
        Log.i(mTag, "eraseDckInSecureElement"
                    + ", se have Dck Version: " + mTerminal.mOplusTerminal.mDckVersion
                    + "; mEseCPlc: " + mTerminal.mOplusTerminal.mEseCPlc);
        int getDckVerNumber = ByteArrayConverter.byteArrayToInt(getDckVersion);

        //do not have dck in 6A82 or 000000, return
        if ("6A82".equalsIgnoreCase(mTerminal.mOplusTerminal.mDckVersion) || getDckVerNumber == 0) {
            Log.i(mTag, "eraseDckInSecureElement,"
                                + " No dck data in SecureElement, return");
            return true;
        }

        // Erase scripts retry after 1000 ms when they fail, sooner than the 2000 ms used for
        // installs.
        if (mTerminal.mOplusTerminal.mEseCPlc.endsWith(CPLC_TAIL_SN110X)) {
            Log.d(mTag, "eraseDckInSecureElement, dck erase for sn110");
            return runNxpSemsScript(mContext,CCC_DCK_ERASE_SCRIPT_SN110, 1000L);
        } else if (mTerminal.mOplusTerminal.mEseCPlc.endsWith(CPLC_TAIL_SN220U)
                   || mTerminal.mOplusTerminal.mEseCPlc.endsWith(CPLC_TAIL_SN220T)) {
            Log.d(mTag, "eraseDckInSecureElement, dck erase for sn220");
            return runNxpSemsScript(mContext,CCC_DCK_ERASE_SCRIPT_SN220, 1000L);
        }
        return resultSuccess;
    }

    /**
     * Outside a factory-reset boot, it returns true without running a script when the eSE already
     * reports CCC_DCK_SEMS_VERSION, ignoring case, or a version number at least as high; otherwise
     * it installs. After a factory reset, existing DCK data is erased first unless the eSE reports
     * "6A82", and the install then runs whatever the erase result was.
     */
    private boolean installDck2SE() {
        boolean resultSuccess = false;
        int getcurDckVerNumber = ByteArrayConverter.byteArrayToInt(
                ByteArrayConverter.hexStringToByteArray(CCC_DCK_SEMS_VERSION));
        Log.d(mTag, "installDck2SE enter, isSupportDckPreparing= "
                    + mTerminal.mOplusTerminal.isSupportDckPreparing()
                    + "; isOverSeaRegion = " + mTerminal.mOplusTerminal.isOverSeaRegion()
                    + "; mEseCPlc: " + mTerminal.mOplusTerminal.mEseCPlc);

        // query Dck version in SE
        byte[] getDckVersion =
                ByteArrayConverter.hexStringToByteArray(mTerminal.mOplusTerminal.mDckVersion);
        Log.i(mTag, "installDck2SE"
                    + ", current dck version: " + CCC_DCK_SEMS_VERSION);
        Log.i(mTag, "installDck2SE"
                    + ", se have Dck Version: " + mTerminal.mOplusTerminal.mDckVersion
                    + "; mEseCPlc: " + mTerminal.mOplusTerminal.mEseCPlc);
        int getDckVerNumber = ByteArrayConverter.byteArrayToInt(getDckVersion);
        if (!checkDutIfFirstBoot()) {
            if (CCC_DCK_SEMS_VERSION.equalsIgnoreCase(mTerminal.mOplusTerminal.mDckVersion)
                || getcurDckVerNumber <= getDckVerNumber) {
                Log.i(mTag, "installDck2SE, return ture bercause curDckVersion: "
                        + CCC_DCK_SEMS_VERSION + ", getDckVerNumber: "
                        + mTerminal.mOplusTerminal.mDckVersion);
                return true;
            }
            // version upgrade
            String dckVersionStr = mTerminal.mOplusTerminal.mDckVersion;
            // Both branches below only log; the install after this block runs in either case.
            int dckVerNumber = ByteArrayConverter.byteArrayToInt(getDckVersion);
            if (dckVerNumber < getcurDckVerNumber) {
                Log.e(mTag, "installDck2SE, se have install dck but version is low,"
                        + " upgrade it version:" + CCC_DCK_SEMS_VERSION);
            } else if ("6A82".equalsIgnoreCase(dckVersionStr)) {
                Log.e(mTag, "installDck2SE, se have no dck, will install version: "
                        + CCC_DCK_SEMS_VERSION);
            }
        } else {
            //dut factory reset
            if ("6A82".equalsIgnoreCase(mTerminal.mOplusTerminal.mDckVersion)) {
                Log.e(mTag, "installDck2SE, no dck in SE, do not need erase");
            } else {
                Log.e(mTag, "installDck2SE, detect oma/DUT first boot "
                        + "and dck have installed before! erase firstly");
                // This erase result is overwritten by the install step below, so the method's
                // return value reflects only the install; a failed erase still posts its own retry
                // check.
                if (mTerminal.mOplusTerminal.mEseCPlc.endsWith(CPLC_TAIL_SN110X)) {
                    Log.d(mTag, "installDck2SE, dck erase for sn110");
                    resultSuccess = runNxpSemsScript(mContext,
                            CCC_DCK_ERASE_SCRIPT_SN110, 1000L);
                } else if (mTerminal.mOplusTerminal.mEseCPlc.endsWith(CPLC_TAIL_SN220U)
                           || mTerminal.mOplusTerminal.mEseCPlc.endsWith(CPLC_TAIL_SN220T)) {
                    Log.d(mTag, "installDck2SE, dck erase for sn220");
                    resultSuccess = runNxpSemsScript(mContext,
                            CCC_DCK_ERASE_SCRIPT_SN220, 1000L);
                }
            }
        }
        // Reached on every path that did not return early; a CPLC with none of the known tails
        // leaves the result false without running a script.
        if (mTerminal.mOplusTerminal.mEseCPlc.endsWith(CPLC_TAIL_SN110X)) {
            Log.d(mTag, "installDck2SE, dck install for sn110");
            resultSuccess = runNxpSemsScript(mContext,CCC_DCK_SEMS_SCRIPT_SN110, DCK_WAITING_TIMES);
        } else if (mTerminal.mOplusTerminal.mEseCPlc.endsWith(CPLC_TAIL_SN220U)
                   || mTerminal.mOplusTerminal.mEseCPlc.endsWith(CPLC_TAIL_SN220T)) {
            Log.d(mTag, "installDck2SE, dck install for sn220");
            resultSuccess = runNxpSemsScript(mContext, CCC_DCK_SEMS_SCRIPT_SN220,
                    DCK_WAITING_TIMES);
        }
        Log.e(mTag, "installDck2SE exit,"
                    + " runNxpSemsScript result: " + resultSuccess);
        return resultSuccess;
    }
}
