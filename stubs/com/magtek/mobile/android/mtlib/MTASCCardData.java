// Stand-in for MagTek's mtlib SDK (not served by any registry here): swiped card data given as
// ASCII text, the magnetic tracks as ISO/IEC 7813 writes them ("%B<PAN>^<NAME>^<YYMM><service
// code>...?" and ";<PAN>=<YYMM><service code>...?"), then, separated by '|', the KSN, the device
// serial number, the MagnePrint and its status.
package com.magtek.mobile.android.mtlib;

import java.nio.charset.StandardCharsets;

public class MTASCCardData implements IMTCardData {
    private String track1 = "";
    private String track2 = "";
    private String[] extra = new String[0];

    public void setData(byte[] data) {
        String[] parts = new String(data, StandardCharsets.US_ASCII).split("\\|", -1);
        String tracks = parts[0];
        int start2 = tracks.indexOf(';');
        track1 = start2 >= 0 ? tracks.substring(0, start2) : tracks;
        track2 = start2 >= 0 ? tracks.substring(start2) : "";
        extra = new String[parts.length - 1];
        System.arraycopy(parts, 1, extra, 0, extra.length);
    }

    private String extra(int i) { return i < extra.length ? extra[i] : ""; }

    private String[] track1Fields() {
        return track1.startsWith("%B") ? track1.substring(2).split("\\^") : new String[0];
    }

    private String pan() {
        String[] t1 = track1Fields();
        if (t1.length > 0) return t1[0];
        int end = track2.indexOf('=');
        return end > 1 ? track2.substring(1, end) : "";
    }

    private String afterName() {
        String[] t1 = track1Fields();
        if (t1.length > 2) return t1[2];
        int end = track2.indexOf('=');
        return end > 0 ? track2.substring(end + 1) : "";
    }

    public String getCardName() { String[] t1 = track1Fields(); return t1.length > 1 ? t1[1].trim() : ""; }
    public String getCardIIN() { String pan = pan(); return pan.length() >= 6 ? pan.substring(0, 6) : pan; }
    public String getCardLast4() { String pan = pan(); return pan.length() >= 4 ? pan.substring(pan.length() - 4) : pan; }
    public String getCardExpDate() { String rest = afterName(); return rest.length() >= 4 ? rest.substring(0, 4) : ""; }
    public String getCardServiceCode() { String rest = afterName(); return rest.length() >= 7 ? rest.substring(4, 7) : ""; }
    public String getKSN() { return extra(0); }
    public String getDeviceSerial() { return extra(1); }
    public String getMagnePrint() { return extra(2); }
    public String getMagnePrintStatus() { return extra(3); }
    public String getTrack1() { return track1; }
    public String getTrack2() { return track2; }
}
