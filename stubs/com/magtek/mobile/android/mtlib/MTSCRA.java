// Stand-in for MagTek's mtlib SDK (not served by any registry here): a MagTek card reader, a
// device. It answers as the SDK does, through messages to the Handler it was given (what: 0
// connection state, 3 command reply, 206 extended command reply); what a card does at the reader
// (transaction status 200, ARQC 203, ...) is reported by whoever plays the card, through report().
// Command replies come from a table the reader is given; a command not in it answers "0000".
package com.magtek.mobile.android.mtlib;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MTSCRA implements IMTSCRA, IMTEMV, MTDeviceAdapter {
    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 9;

    /** The reader made last, for whoever plays the device. */
    public static volatile MTSCRA last;

    private final Handler handler;
    private MTConnectionType connectionType;
    private boolean connectionRetry;
    private String address;
    private volatile boolean connected;

    public final Map<String, String> replies = new HashMap<>();
    public final Map<String, String> extendedReplies = new HashMap<>();
    public final List<String> commands = new ArrayList<>();
    public IMTCardData card = new MTASCCardData();
    public String ksn = "";
    public String firmware = "";
    public String serial = "";
    public long batteryLevel = 100;
    public byte[] transactionStarted;
    public byte[] acquirerResponse;
    public int cancelledTransactions;
    public byte[] userSelection;

    public MTSCRA(Context context, Handler handler) {
        this.handler = handler;
        last = this;
    }

    /** Reports to the app as the reader does. */
    public void report(int what, Object obj) {
        handler.sendMessage(handler.obtainMessage(what, obj));
    }

    public void setConnectionType(MTConnectionType type) { connectionType = type; }
    public void setConnectionRetry(boolean retry) { connectionRetry = retry; }
    public void setAddress(String address) { this.address = address; }

    public void openDevice() {
        if (address == null || connectionType == null) return;
        report(0, MTConnectionState.Connecting);
        connected = true;
        report(0, MTConnectionState.Connected);
    }

    public void closeDevice() {
        if (!connected) return;
        connected = false;
        report(0, MTConnectionState.Disconnected);
    }

    public boolean isDeviceConnected() { return connected; }

    public int sendCommandToDevice(String command) {
        if (!connected) return RESULT_ERROR;
        commands.add(command);
        String reply = replies.get(command);
        report(3, reply != null ? reply : "0000");
        return RESULT_OK;
    }

    public int sendExtendedCommand(String command) {
        if (!connected) return RESULT_ERROR;
        commands.add(command);
        String reply = extendedReplies.get(command);
        report(206, reply != null ? reply : "0000");
        return RESULT_OK;
    }

    public int startTransaction(byte timeLimit, byte cardType, byte option, byte[] amount, byte transactionType,
                                byte[] cashBack, byte[] currencyCode, byte reportingOption) {
        if (!connected) return RESULT_ERROR;
        transactionStarted = new byte[] { timeLimit, cardType, option, transactionType, reportingOption };
        return RESULT_OK;
    }

    public int cancelTransaction() {
        cancelledTransactions++;
        transactionStarted = null;
        return RESULT_OK;
    }

    public int setAcquirerResponse(byte[] response) {
        acquirerResponse = response;
        return RESULT_OK;
    }

    public int setUserSelectionResult(byte status, byte selection) {
        userSelection = new byte[] { status, selection };
        return RESULT_OK;
    }

    public String getFirmware() { return firmware; }
    public long getBatteryLevel() { return batteryLevel; }
    public String getKSN() { return ksn.isEmpty() ? card.getKSN() : ksn; }
    public String getDeviceSerial() { return serial.isEmpty() ? card.getDeviceSerial() : serial; }
    public String getCardName() { return card.getCardName(); }
    public String getCardIIN() { return card.getCardIIN(); }
    public String getCardLast4() { return card.getCardLast4(); }
    public String getCardExpDate() { return card.getCardExpDate(); }
    public String getCardServiceCode() { return card.getCardServiceCode(); }
    public String getMagnePrint() { return card.getMagnePrint(); }
    public String getMagnePrintStatus() { return card.getMagnePrintStatus(); }
    public String getTrack1() { return card.getTrack1(); }
    public String getTrack2() { return card.getTrack2(); }

    public void OnMessage(int what, int arg1, int arg2, Object obj) {
        report(what, obj);
    }
}
