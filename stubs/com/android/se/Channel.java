/*
 * Stand-in for the Secure Element app's Channel (com.android.se, the host app): one logical
 * channel of a secure element behind the HAL.
 */
package com.android.se;

import android.hardware.secure_element.V1_0.ISecureElement;
import android.os.RemoteException;
import android.util.Log;

import com.android.se.security.ChannelAccess;

import java.util.ArrayList;

public class Channel {
    private static final String TAG = "SecureElement-Channel";
    private final ISecureElement mSecureElement;
    private final byte mChannelNumber;
    /**
     * It is never consulted here, unlike the app's Channel, whose transmit refuses commands its
     * channel access forbids.
     */
    private ChannelAccess mChannelAccess;

    Channel(ISecureElement secureElement, byte channelNumber) {
        mSecureElement = secureElement;
        mChannelNumber = channelNumber;
    }

    public void setChannelAccess(ChannelAccess channelAccess) {
        mChannelAccess = channelAccess;
    }

    /** Sends command on this channel, its class byte set to the channel number (ISO 7816-4). */
    public byte[] transmit(byte[] command) throws RemoteException {
        ArrayList<Byte> data = new ArrayList<>();
        for (byte b : command) {
            data.add(b);
        }
        int cla = command[0] & 0xFF;
        data.set(0, (byte) (mChannelNumber < 4 ? (cla & 0xBC) | mChannelNumber
                : (cla & 0xB0) | 0x40 | (mChannelNumber - 4)));
        ArrayList<Byte> response = mSecureElement.transmit(data);
        byte[] bytes = new byte[response.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = response.get(i);
        }
        return bytes;
    }

    public void close() {
        try {
            mSecureElement.closeChannel(mChannelNumber);
        } catch (RemoteException e) {
            Log.e(TAG, "close failed", e);
        }
    }
}
