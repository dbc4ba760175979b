/*
 * Stand-in for the eSE HAL (android.hardware.secure_element@1.0): the calls the Secure Element
 * app and the extension make.
 */
package android.hardware.secure_element.V1_0;

import android.os.RemoteException;

import java.util.ArrayList;

public interface ISecureElement {

    @FunctionalInterface
    interface openLogicalChannelCallback {
        void onValues(LogicalChannelResponse response, byte status);
    }

    void openLogicalChannel(ArrayList<Byte> aid, byte p2, openLogicalChannelCallback cb)
            throws RemoteException;

    ArrayList<Byte> transmit(ArrayList<Byte> data) throws RemoteException;

    byte closeChannel(byte channelNumber) throws RemoteException;
}
