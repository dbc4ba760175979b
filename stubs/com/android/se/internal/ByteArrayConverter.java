/*
 * Stand-in for the Secure Element app's ByteArrayConverter (com.android.se, the host app).
 */
package com.android.se.internal;

public class ByteArrayConverter {

    /** Two hex digits a byte, either case. */
    public static byte[] hexStringToByteArray(String str) {
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** The bytes as a big-endian number. */
    public static int byteArrayToInt(byte[] bytes) {
        int number = 0;
        for (byte b : bytes) {
            number = (number << 8) | (b & 0xFF);
        }
        return number;
    }

    public static String byteArrayToHexString(byte[] bytes) {
        return byteArrayToHexString(bytes, 0, bytes.length);
    }

    /** Upper-case hex, two digits a byte. */
    public static String byteArrayToHexString(byte[] bytes, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }
}
