// Stand-in for MagTek's mtlib SDK (not served by any registry here): a card's swiped data.
package com.magtek.mobile.android.mtlib;

public interface IMTCardData {
    String getCardName();
    String getCardIIN();
    String getCardLast4();
    String getCardExpDate();
    String getCardServiceCode();
    String getKSN();
    String getDeviceSerial();
    String getMagnePrint();
    String getMagnePrintStatus();
    String getTrack1();
    String getTrack2();
}
