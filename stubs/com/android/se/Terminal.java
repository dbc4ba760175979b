/*
 * Stand-in for the Secure Element app's Terminal (com.android.se, the host app): one secure
 * element, here the in-memory one registered under the terminal's name. It creates its
 * OplusTerminal and tells it when the secure element connects.
 */
package com.android.se;

import android.content.Context;
import android.hardware.secure_element.V1_0.ISecureElement;
import android.hardware.secure_element.V1_0.InMemorySecureElement;
import android.hardware.secure_element.V1_0.LogicalChannelResponse;
import android.hardware.secure_element.V1_0.SecureElementStatus;
import android.os.RemoteException;
import android.se.omapi.ISecureElementReader;
import android.se.omapi.ISecureElementSession;
import android.util.Log;

import com.oplus.se.OplusTerminal;

import java.util.ArrayList;

public class Terminal {
    private static final String TAG = "SecureElement-Terminal";
    private final Context mContext;
    private final String mName;
    private final ISecureElement mSecureElement;
    public OplusTerminal mOplusTerminal;

    public Terminal(String name, Context context) {
        mContext = context;
        mName = name;
        mSecureElement = InMemorySecureElement.get(name);
        mOplusTerminal = new OplusTerminal(this);
    }

    public String getName() {
        return mName;
    }

    /** The HAL reports the secure element connected. */
    void onConnected() {
        mOplusTerminal.onStateChange();
    }

    private void initializeAccessControl() {
        Log.i(TAG, mName + ": access control started, no rules to load");
    }

    /** A channel to the applet aid, or null when the secure element refuses it. */
    private Channel openLogicalChannelWithoutChannelAccess(byte[] aid) throws RemoteException {
        ArrayList<Byte> aidList = new ArrayList<>();
        for (byte b : aid) {
            aidList.add(b);
        }
        LogicalChannelResponse[] response = new LogicalChannelResponse[1];
        byte[] status = new byte[1];
        mSecureElement.openLogicalChannel(aidList, (byte) 0x00, (rsp, s) -> {
            response[0] = rsp;
            status[0] = s;
        });
        if (status[0] != SecureElementStatus.SUCCESS) {
            return null;
        }
        return new Channel(mSecureElement, response[0].channelNumber);
    }

    class SecureElementReader extends ISecureElementReader.Stub {

        SecureElementReader(SecureElementService service) {
        }

        @Override
        public boolean isSecureElementPresent() {
            // This is true whenever an element is registered under the name, whereas the app's
            // reader asks the HAL whether the card is present.
            return mSecureElement != null;
        }

        @Override
        public ISecureElementSession openSession() {
            // This throws here, where the app's reader opens and returns a session.
            throw new UnsupportedOperationException("sessions are not part of this stand-in");
        }

        @Override
        public void closeSessions() {
        }

        @Override
        public boolean reset() {
            // This always gives false here, where the app's reader can reset the secure element.
            return false;
        }

        @Override
        public int getInterfaceVersion() {
            return VERSION;
        }

        @Override
        public String getInterfaceHash() {
            return HASH;
        }
    }
}
