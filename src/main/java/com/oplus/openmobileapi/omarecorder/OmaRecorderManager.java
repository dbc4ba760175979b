package com.oplus.openmobileapi.omarecorder;

import android.content.Context;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.OplusSystemProperties;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;

import com.oplus.openmobileapi.util.Util;
import com.oplus.statistics.OplusTrack;

import java.util.HashMap;

/**
 * OmaRecorderManager API
 * <br/ >
 * Feature:
 * Enable OMA Secure Element traffic and power consumption event statistic.
 *  1.record some process fail event to statistic manager.
 *  2.calculate the eSE power consumption and report to statistic manager.
 *
Function and usage:
 *  1.Record OMA Failed Operation Events
 *
*       OmaRecorderManager omaRecorderManager = OmaRecorderManager.make(mContext);
 *      if (omaRecorderManager != null) {
 *          // upload channel open fail event
 *          omaRecorderManager.channelRecordEvent(errorType, reason, abnormal, res, aid, channelNumber);
 *      }
 *
 *  2.Start Supervise OMA eSE consumption.
 *
 *      OmaRecorderManager omaRecorderManager = OmaRecorderManager.make(mContext);
 *      if (omaRecorderManager != null) {
 *          // Connect and select an applet with OMA
 *          omaRecorderManager.eSEOpenEvent();
 *      }
 *
 *   3.Stop Supervise OMA eSE consumption.
 *      OmaRecorderManager omaRecorderManager = OmaRecorderManager.make(mContext);
 *      if (omaRecorderManager != null) {
 *           omaRecorderManager.eSECloseEvent();
 *      }
 *
*/
public class OmaRecorderManager {

    private static final String TAG = "OmaRecorderManager";
    /**
     * Debug logging is on for any build whose ro.build.release_type property is not true, or when
     * persist.sys.assert.panic is set.
     */
    private static final boolean DBG = !SystemProperties.getBoolean("ro.build.release_type", false)
            || SystemProperties.getBoolean("persist.sys.assert.panic", false);

    public static final int EVENT_TYPE_SESSION_OPEN_FAIL = 0x01;   // open session fail
    public static final int EVENT_TYPE_SESSION_CLOSE_FAIL = 0x02;  // close session fail
    public static final int EVENT_TYPE_BASIC_CHANNEL_OPEN_FAIL = 0x03;  // open basic channel fail
    public static final int EVENT_TYPE_CHANNEL_OPEN_FAIL = 0x04;   // open logic channel fail
    public static final int EVENT_TYPE_CHANNEL_CLOSE_FAIL = 0x05;  // close logic channel fail

    public static final int EVENT_TYPE_ESE_POWER_CONSUMPTION = 0x06;  // eSE power consumption abnormal

    /**
     * System property that must be true, together with a non-oversea build, before make() returns
     * an instance.
     */
    private static final String PROPERTITY_SMARTCARD_RECORD_FEATURE_ON = "persist.nfc.smartcard.recorder.enable";

    private static final String USER_ACTION_LOG_TAG_OMA = "2017702";
    private static final String USER_ACTION_EVENT_ID_CHANNEL_FAIL = "201771001";
    private static final String USER_ACTION_EVENT_ID_ESE_POWER = "201771002";

    private static final String USER_ACTION_EVENT_ID_ESE_LOCKED = "eSELockedEventID";

    // the time threshold for eSE work, 10s
    private static int POWER_CONSUMPTION_THRESHOLD = 10 * 1000;

    private static final int MESSAGE_OMA_CHANNEL_FAIL    = 1;  // manage fail message
    private static final int MESSAGE_ESE_POWER_CONSUMPTION = 2; // manage eSE power consumption

    /**
     * Process-wide instance created lazily by make() and reset to null by cleanUp(), so the next
     * make() builds a fresh one.
     */
    private static OmaRecorderManager sOmaRecorderManager = null;
    private Context    mContext = null;
    private OmaRecordHandler mHandler = null;

    private SupervisedThread mESEPowerSuperviseThread = null;
    private EsePowerConsumptionEventInfo mESEPowerConsumptionEventInfo = null;

    /**
     * Each instance starts its own handler thread and supervise thread, so it should be built only
     * through make() to keep one of each.
     */
    public OmaRecorderManager(Context context) {
        mContext = context;
        OplusTrack.init(mContext);

        mESEPowerConsumptionEventInfo = new EsePowerConsumptionEventInfo(
                EVENT_TYPE_ESE_POWER_CONSUMPTION, "unknown");

        // Uploads run on this looper thread, off the binder threads that report the events.
        HandlerThread thread = new HandlerThread("OmaRecord");
        thread.start();
        Looper looper = thread.getLooper();
        mHandler = new OmaRecordHandler(looper);

        // start eSE power consumption supervise thread
        mESEPowerSuperviseThread
                = new SupervisedThread("esePowerSupervise",
                MESSAGE_ESE_POWER_CONSUMPTION,
                POWER_CONSUMPTION_THRESHOLD);
        // The supervise thread blocks at once on its start signal, and it only counts time after
        // eSEOpenEvent() wakes it.
        mESEPowerSuperviseThread.start();
    }

    public synchronized static OmaRecorderManager getSEIssueManager() {
        return sOmaRecorderManager;
    }

    public static boolean isOmaRecorderFeatureOn() {
        // Recording stays off on oversea builds whatever the smartcard property says.
        boolean bReleaseStatus = !OplusSystemProperties.getBoolean("ro.oplus.connectivity.oversea", false);
        boolean bFeatureStatus = SystemProperties.getBoolean(PROPERTITY_SMARTCARD_RECORD_FEATURE_ON, false);

        return bReleaseStatus && bFeatureStatus;
    }

    /**
     * Returns null whenever the feature is off, so callers must null-check every time.
     */
    public synchronized static OmaRecorderManager make(Context context) {
        if (!isOmaRecorderFeatureOn()) {
            if (DBG) Log.d(TAG, "Oma event record is disable");
            return null;
        }

        if (sOmaRecorderManager == null) {
            sOmaRecorderManager = new OmaRecorderManager(context);
        }

        if (DBG) Log.d(TAG, "initialized sOmaRecorderManager");

        return sOmaRecorderManager;
    }

    public synchronized void cleanUp() {
        if (DBG) Log.d(TAG, "cleanUp++");

        // Stop any running measurement first, so the thread leaves its stop wait before cancel()
        // sets mCanceled and interrupts it.
        if (mESEPowerSuperviseThread != null) {
            // stop current serving
            if (mESEPowerSuperviseThread.mIsSupervised) {
                if (DBG) Log.w(TAG, "wating for stop supervising");
                mESEPowerSuperviseThread.stopSupervise();

                // wait for thread transit to next state
                SystemClock.sleep(60);
            }

            try {
                mESEPowerSuperviseThread.cancel();
                // Waits until run() sees mCanceled and returns. wait() frees this manager's lock,
                // which a report in progress needs.
                while (mESEPowerSuperviseThread.isAlive()) {
                    wait(60);
                }
            }catch (InterruptedException e) {
                Log.e(TAG, "Interrupted", e);
            } finally {
                mESEPowerSuperviseThread = null;
            }
        }

        // Drop queued uploads before quitting the looper, since every later call on this manager
        // would hit a null handler.
        mHandler.removeCallbacksAndMessages(null);
        Looper looper = mHandler.getLooper();
        if (looper != null){
            looper.quit();
        }
        mHandler = null;

        // Clears the shared map, which a power message still in the queue may refer to.
        mESEPowerConsumptionEventInfo.delete();
        mESEPowerConsumptionEventInfo = null;
        sOmaRecorderManager = null;
    }

    /**
     * record session event
     * @param errorType refer to error code
     * @param reason refer to error reason: such as, reason=esedriver
     * @param abnormal detail information about occur issue
     * @param res response in application layer from eSec access engine
     */
    public void sessionRecordEvent(int errorType, String reason, int abnormal, String res) {
        if (DBG) Log.d(TAG, "sessionRecordEvent, errorType=" + errorType);

        // get application name, ignore recording event if the calling package count > 1
        String[] packages = mContext.getPackageManager().getPackagesForUid(Binder.getCallingUid());
        // An empty package array passes this test, and packages[0] would then throw.
        if (packages != null && packages.length <= 1) {
            ChannelEventInfo channelEvent = new ChannelEventInfo(
                    errorType, packages[0], reason, abnormal, res);
            Message msg = mHandler.obtainMessage(MESSAGE_OMA_CHANNEL_FAIL);
            msg.obj = channelEvent;
            mHandler.sendMessage(msg);
        } else {
            if (DBG) Log.d(TAG, "call by self, ignore...");
        }
    }

    /**
     * record channel event
     * @param errorType refer to error code
     * @param reason refer to error reason: such as, reason=esedriver
     * @param abnormal detail information about occur issue
     * @param res response in application layer from eSec access engine
     * @param aid the AID you want to select
     * @param channelNumber logic channel number
     */
    public void channelRecordEvent(int errorType, String reason, int abnormal,
                                   String res, byte[] aid, int channelNumber) {
        if (DBG) Log.d(TAG, "channelRecordEvent, errorType=" + errorType);

        // get application name, ignore recording event if the calling package count > 1
        String[] packages = mContext.getPackageManager().getPackagesForUid(Binder.getCallingUid());
        if (packages != null && packages.length <= 1) {
            ChannelEventInfo channelEvent = new ChannelEventInfo(
                    errorType, packages[0], reason, abnormal, res);
            // The AID is added as a string from Util.bytesToString, and the channel number as a
            // decimal.
            channelEvent.setExtendedInfo(OmaRecorderUtils.SELECT_AID, Util.bytesToString(aid));
            channelEvent.setExtendedInfo(OmaRecorderUtils.CHANNEL_NUMBER, Integer.toString(channelNumber));
            Message msg = mHandler.obtainMessage(MESSAGE_OMA_CHANNEL_FAIL);
            msg.obj = channelEvent;
            mHandler.sendMessage(msg);
        } else {
            if (DBG) Log.d(TAG, "call by self, ignore...");
        }
    }

    /**
     * Start to record and calculate the eSE power consumption:
     * set the calling package and signal the supervise thread to start
      */
    public void eSEOpenEvent() {

        String[] packages = mContext.getPackageManager().getPackagesForUid(Binder.getCallingUid());
        if (packages == null || packages.length == 0) {
            return;
        }

        if (DBG) Log.d(TAG, "eSEOpenEvent, package=" + packages[0]);

        // An open while a measurement is already running is ignored, so the first caller's package
        // stays attributed to it.
        if (mESEPowerSuperviseThread != null && !mESEPowerSuperviseThread.mIsSupervised) {
            if (mESEPowerConsumptionEventInfo == null) {
                mESEPowerConsumptionEventInfo
                        = new EsePowerConsumptionEventInfo(EVENT_TYPE_ESE_POWER_CONSUMPTION, packages[0]);
            } else {
                mESEPowerConsumptionEventInfo.setPackage(packages[0]);
            }

            mESEPowerSuperviseThread.startSupervise();
        }
    }

    /**
     * Stop to record and calculate the eSE power consumption.
     * signal the supervise thread to stop
     */
    public void eSECloseEvent() {

        if (DBG) Log.d(TAG, "eSECloseEvent");

        // A close with no running measurement is dropped. The notify would be lost anyway, since
        // no one is waiting.
        if (mESEPowerSuperviseThread != null && mESEPowerSuperviseThread.mIsSupervised) {
            mESEPowerSuperviseThread.stopSupervise();
        }
    }

    /**
     * Loops through idle, supervised and report until cancel(). One start/stop pair times one eSE
     * session, and only sessions longer than POWER_CONSUMPTION_THRESHOLD are reported.
     */
    class SupervisedThread extends Thread {
        protected String mThreadName = null;   // Identify thread attributes

        protected int    mMessageType = MESSAGE_ESE_POWER_CONSUMPTION;

        // start signal object
        protected Object mStartWaiter = new Object();

        // stop signal object
        protected Object mStopWaiter  = new Object();

        // Whether the current state is serving or not; set by the start and stop signals, so a
        // signal sent before the thread waits for it is not lost
        public volatile boolean mIsSupervised;

        protected boolean mCanceled;

        /**
         * delay is never stored. run() reads POWER_CONSUMPTION_THRESHOLD directly.
         */
        public SupervisedThread(String name, int msgType, long delay) {
            super(name);
            mThreadName = name;
            mMessageType = msgType;
            mCanceled = false;
        }

        @Override
        public void run() {

            if (DBG) Log.d(TAG, "thread start...");

            // mCanceled is a plain field read across threads, with no volatile or shared lock.
            while (!mCanceled){
                try {
                    // idle until the next start signal
                    synchronized (mStartWaiter) {
                        // wait for start signal
                        while (!mIsSupervised) {
                            mStartWaiter.wait();
                        }
                    }

                    // Wall-clock time, so a clock change during the session skews the measured
                    // duration.
                    long ts = System.currentTimeMillis();
                    synchronized (mStopWaiter) {
                        // waiting for the stop signal
                        while (mIsSupervised) {
                            mStopWaiter.wait();
                        }
                    }

                    ts = System.currentTimeMillis() - ts;

                    if (DBG) Log.d(TAG, "power consumption mills: " + ts);

                    // Lock on the manager so cleanUp(), which is synchronized, cannot null the
                    // handler and info mid-send.
                    synchronized (OmaRecorderManager.this) {

                        // Strictly longer than the threshold. For example, a 12000 ms session is
                        // uploaded as 12000, but exactly 10000 ms is not.
                        if (ts > POWER_CONSUMPTION_THRESHOLD
                                && mHandler != null && mESEPowerConsumptionEventInfo != null) {

                            mESEPowerConsumptionEventInfo.setPowerConsumption(ts);
                            Message msg = mHandler.obtainMessage(MESSAGE_ESE_POWER_CONSUMPTION);
                            // The same info object is reused for every report, so a later
                            // setPowerConsumption or setPackage can change a message still in the
                            // queue.
                            msg.obj = mESEPowerConsumptionEventInfo;
                            mHandler.sendMessage(msg);
                        }
                    }

                } catch (InterruptedException e) {
                    Log.w(TAG, "Thread interruped.");
                }
            }
            // Thread exit
        }

        public synchronized void startSupervise() {
            synchronized (mStartWaiter) {
                mIsSupervised = true;
                mStartWaiter.notify();
            }
        }

        public synchronized void stopSupervise() {
            synchronized (mStopWaiter) {
                mIsSupervised = false;
                mStopWaiter.notify();
            }
        }

        public void cancel() {
            // Set the flag before interrupt() so the woken thread sees it at the loop test.
            mCanceled = true;
            interrupt();
        }
    }

    private abstract class BasicEventInfo {
        protected int    mEventType;
        protected String mPackageName;
        /**
         * Key/value map uploaded as-is. The constructor always fills the event type and app name.
         */
        protected HashMap<String, String> mEventMap = null;

        public BasicEventInfo(int eventType, String packageName) {
            mEventMap  = new HashMap<>();

            mEventType = eventType;
            mPackageName = packageName;

            mEventMap.put(OmaRecorderUtils.EVENT_TYPE, Integer.toString(eventType));
            mEventMap.put(OmaRecorderUtils.APP_NAME, mPackageName);
        }

        public HashMap<String, String> getEventInfoMap() {
            return mEventMap;
        }

        public void setPackage(String packageName) {
            mPackageName = packageName;
            mEventMap.put(OmaRecorderUtils.APP_NAME, packageName);
        }

        public abstract void delete();
    }

    private class ChannelEventInfo extends BasicEventInfo {
        private String mSeName;
        private String mErrorCode;
        private String mErrorAbstract;

        public ChannelEventInfo(int eventType, String packageName, String seName, int errorCode, String errorAbstract) {
            super(eventType, packageName);

            mSeName = seName;
            // Stored as lowercase hex with no prefix. For example, abnormal 255 becomes "ff".
            mErrorCode = Integer.toHexString(errorCode);
            mErrorAbstract = errorAbstract;

            mEventMap.put(OmaRecorderUtils.SE_NAME, mSeName);
            mEventMap.put(OmaRecorderUtils.ERROR_CODE, mErrorCode);
            mEventMap.put(OmaRecorderUtils.ERROR_ABSTRACT, mErrorAbstract);
        }

        public void setExtendedInfo(String key, String value) {
            if (DBG) Log.d(TAG, "setExtendedInfo, key=" + key + ", value=" + value);
            mEventMap.put(key, value);
        }

        @Override
        public void delete() {
            // Empties the map in place, so any holder of getEventInfoMap() sees the cleared data.
            mEventMap.clear();
        }
    }

    private class EsePowerConsumptionEventInfo extends BasicEventInfo {
        private String mEsePowerConsumption;

        public EsePowerConsumptionEventInfo(int eventType, String packageName) {
            super(eventType, packageName);
        }

        public void setPowerConsumption(long powerConsumption) {
            mEsePowerConsumption = Long.toString(powerConsumption);
            mEventMap.put(OmaRecorderUtils.POWER_CONSUMPTION, mEsePowerConsumption);
        }

        @Override
        public void delete() {
            mEventMap.clear();
        }
    }

    /**
     * Runs on the OmaRecord looper. Both message kinds carry a BasicEventInfo as msg.obj.
     */
    public class OmaRecordHandler extends Handler {
        public OmaRecordHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            if (DBG) Log.d(TAG, "handle message, msg = " + msg.what);

            switch(msg.what) {
                case MESSAGE_OMA_CHANNEL_FAIL:
                    doUpload((BasicEventInfo) msg.obj, USER_ACTION_EVENT_ID_CHANNEL_FAIL);
                    break;

                case MESSAGE_ESE_POWER_CONSUMPTION:
                    doUpload((BasicEventInfo) msg.obj, USER_ACTION_EVENT_ID_ESE_POWER);
                    break;

                default:
                    Log.e(TAG, "unknown recorder message");
                    break;
            }
        }
    }

    /**
     * Builds and sends its map directly on the calling thread, not through the handler.
     */
    public void uploadEseLockedEvent(byte[] cmd, byte[] rsp) {

        String cmdStr = Util.bytesToString(cmd);
        String rspStr = Util.bytesToString(rsp);
        // The literal "null" is used when the uid has no package, so the key is never missing.
        String appName = "null";

        String[] packages = mContext.getPackageManager().getPackagesForUid(Binder.getCallingUid());
        if(packages != null && packages.length > 0) {
            appName = packages[0];
        }

        if(DBG) Log.d(TAG, "uploadEseLockedEvent called, cmd = " + cmdStr + ", rsp = " + rspStr);

        HashMap<String, String> eventMap = new HashMap<>();

        eventMap.put(OmaRecorderUtils.APP_NAME, appName);
        eventMap.put(OmaRecorderUtils.ESE_LOCKED_CMD, cmdStr);
        eventMap.put(OmaRecorderUtils.ESE_LOCKED_RSP, rspStr);

        OplusTrack.onCommon(mContext, USER_ACTION_LOG_TAG_OMA,
                USER_ACTION_EVENT_ID_ESE_LOCKED, eventMap);
        if (DBG) Log.d(TAG, "[" + USER_ACTION_EVENT_ID_ESE_LOCKED + "] map = " + eventMap.toString());
    }

    private void doUpload(BasicEventInfo fInfo, String actionEventId) {
        // Messages with no info object are dropped quietly.
        if (fInfo == null)
            return;

        OplusTrack.onCommon(mContext, USER_ACTION_LOG_TAG_OMA,
                actionEventId, fInfo.getEventInfoMap());
    }
}
