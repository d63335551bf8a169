// Stand-in for MagTek's mtlib SDK (not served by any registry here): hex text and bytes.
package com.magtek.mobile.android.mtlib;

public class MTParser {
    public static String getHexString(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    public static byte[] getByteArrayFromHexString(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }
}
