/*
 * Stand-in for a secure element chip behind the HAL (an eSE or a SIM), held in memory. It holds
 * applets by AID, each with data objects by tag, and answers GET DATA (80 CA P1 P2 00) on its
 * logical channels. The Secure Element app's stand-in finds each one by name (eSE1, SIM1, ...).
 */
package android.hardware.secure_element.V1_0;

import com.android.se.internal.ByteArrayConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class InMemorySecureElement implements ISecureElement {
    private static final int MAX_CHANNELS = 20;
    private static final byte INS_GET_DATA = (byte) 0xCA;
    private static final Map<String, InMemorySecureElement> sRegistry = new TreeMap<>();

    private final Map<String, Map<Integer, byte[]>> mApplets = new HashMap<>();
    private final Map<Integer, Map<Integer, byte[]>> mChannels = new HashMap<>();

    public static synchronized void register(String name, InMemorySecureElement se) {
        sRegistry.put(name, se);
    }

    public static synchronized InMemorySecureElement get(String name) {
        return sRegistry.get(name);
    }

    /** The registered names that start with prefix, in order. */
    public static synchronized List<String> names(String prefix) {
        List<String> names = new ArrayList<>();
        for (String name : sRegistry.keySet()) {
            if (name.startsWith(prefix)) {
                names.add(name);
            }
        }
        return names;
    }

    public static synchronized void clear() {
        sRegistry.clear();
    }

    /** Installs the applet aidHex if it is missing, and sets its data object tag to valueHex. */
    public synchronized InMemorySecureElement putDataObject(String aidHex, int tag,
            String valueHex) {
        mApplets.computeIfAbsent(aidHex.toUpperCase(), k -> new HashMap<>())
                .put(tag, ByteArrayConverter.hexStringToByteArray(valueHex));
        return this;
    }

    public synchronized byte[] getDataObject(String aidHex, int tag) {
        Map<Integer, byte[]> applet = mApplets.get(aidHex.toUpperCase());
        return applet == null ? null : applet.get(tag);
    }

    /** Closes every logical channel. */
    public synchronized void reset() {
        mChannels.clear();
    }

    @Override
    public synchronized void openLogicalChannel(ArrayList<Byte> aid, byte p2,
            openLogicalChannelCallback cb) {
        LogicalChannelResponse response = new LogicalChannelResponse();
        Map<Integer, byte[]> applet =
                mApplets.get(ByteArrayConverter.byteArrayToHexString(toArray(aid)));
        if (applet == null) {
            cb.onValues(response, SecureElementStatus.NO_SUCH_ELEMENT_ERROR);
            return;
        }
        for (int channel = 1; channel < MAX_CHANNELS; channel++) {
            if (!mChannels.containsKey(channel)) {
                mChannels.put(channel, applet);
                response.channelNumber = (byte) channel;
                response.selectResponse.add((byte) 0x90);
                response.selectResponse.add((byte) 0x00);
                cb.onValues(response, SecureElementStatus.SUCCESS);
                return;
            }
        }
        cb.onValues(response, SecureElementStatus.CHANNEL_NOT_AVAILABLE);
    }

    @Override
    public synchronized ArrayList<Byte> transmit(ArrayList<Byte> data) {
        byte[] command = toArray(data);
        int cla = command[0] & 0xFF;
        // ISO 7816-4: channels 0-3 in bits 1-2, channels 4-19 in bits 1-4 with bit 7 set.
        int channel = (cla & 0x40) == 0 ? cla & 0x03 : (cla & 0x0F) + 4;
        Map<Integer, byte[]> applet = mChannels.get(channel);
        String response;
        if (applet == null) {
            response = "6881";
        } else if (command[1] != INS_GET_DATA) {
            response = "6D00";
        } else {
            byte[] value = applet.get((command[2] & 0xFF) << 8 | (command[3] & 0xFF));
            response = value == null ? "6A88"
                    : ByteArrayConverter.byteArrayToHexString(value) + "9000";
        }
        ArrayList<Byte> result = new ArrayList<>();
        for (byte b : ByteArrayConverter.hexStringToByteArray(response)) {
            result.add(b);
        }
        return result;
    }

    @Override
    public synchronized byte closeChannel(byte channelNumber) {
        mChannels.remove((int) channelNumber);
        return SecureElementStatus.SUCCESS;
    }

    private static byte[] toArray(ArrayList<Byte> list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = list.get(i);
        }
        return bytes;
    }
}
