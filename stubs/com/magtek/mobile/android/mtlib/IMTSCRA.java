// Stand-in for MagTek's mtlib SDK (not served by any registry here): the reader's connection,
// commands and last card data.
package com.magtek.mobile.android.mtlib;

public interface IMTSCRA extends IMTCardData {
    void setConnectionType(MTConnectionType type);
    void setConnectionRetry(boolean retry);
    void setAddress(String address);
    void openDevice();
    void closeDevice();
    boolean isDeviceConnected();
    int sendCommandToDevice(String command);
    int sendExtendedCommand(String command);
    String getFirmware();
    long getBatteryLevel();
}
