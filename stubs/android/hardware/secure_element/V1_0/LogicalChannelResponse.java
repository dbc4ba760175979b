/*
 * Stand-in for the eSE HAL (android.hardware.secure_element@1.0): the answer to opening a
 * logical channel.
 */
package android.hardware.secure_element.V1_0;

import java.util.ArrayList;

public final class LogicalChannelResponse {
    public byte channelNumber = 0;
    public ArrayList<Byte> selectResponse = new ArrayList<Byte>();
}
