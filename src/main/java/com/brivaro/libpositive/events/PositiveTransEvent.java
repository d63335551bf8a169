/*
 * Extends PositiveEvent with the fields of a card transaction and carries all of them in a Parcel.
 * The constructors set the type, request flag, amount, identifiers and rrn. The remaining fields
 * are filled by setters before the event is sent; otherwise they keep their defaults of empty
 * string, null, 0 or false. writeToParcel appends these fields after the base type and request
 * flag, and the Parcel constructor reads them back in the same order, so both lists must change
 * together.
 */
package com.brivaro.libpositive.events;

import android.os.Parcel;

/**
 * A transaction request or its echo in the result: the amounts, the transaction type and the app
 * that asked for it.
 */
public class PositiveTransEvent extends PositiveEvent {
    private long amount;
    /**
     * Fields that start as "" stay non-null unless a constructor or setter passes null.
     * writeString and readString carry a null across the parcel as null.
     */
    private String transType = "";
    private long receiptNumber;
    private String originatingAppName;
    private String terminalId = "";
    private String merchantId = "";
    private String appName = "";
    /**
     * rrn, uti and lastPreauthCode have no default, so they stay null until they are set.
     */
    private String rrn;
    private String departmentId = "";
    private String userId = "";
    private String userPwd = "";
    private String reference = "";
    private String uti;
    private String lastPreauthCode;
    private int cancelTime;
    private int cbAmount;
    private int gratuityAmount;
    private boolean disablePrinting;
    private boolean accessibilityMode;
    private boolean amex;

    /**
     * Request form: every transaction field keeps its default until the setters fill it in.
     */
    public PositiveTransEvent(EventType type) {
        super(type, true);
    }

    /**
     * Passes rrn as null, so the ten-argument constructor is the only place these fields get
     * assigned.
     */
    public PositiveTransEvent(EventType type, boolean request, long amount, String transType, long receiptNumber,
                              String originatingAppName, String terminalId, String merchantId, String appName) {
        this(type, request, amount, transType, receiptNumber, originatingAppName, terminalId, merchantId, appName, null);
    }

    public PositiveTransEvent(EventType type, boolean request, long amount, String transType, long receiptNumber,
                              String originatingAppName, String terminalId, String merchantId, String appName, String rrn) {
        super(type, request);
        this.amount = amount;
        this.transType = transType;
        this.receiptNumber = receiptNumber;
        this.originatingAppName = originatingAppName;
        this.terminalId = terminalId;
        this.merchantId = merchantId;
        this.appName = appName;
        this.rrn = rrn;
    }

    /**
     * super(in) reads type and request first, matching super.writeToParcel. Each field is then
     * read with the same kind of call (long, string or int) and in the same order that
     * writeToParcel uses. Booleans arrive as ints, and any nonzero value means true.
     */
    protected PositiveTransEvent(Parcel in) {
        super(in);
        amount = in.readLong();
        transType = in.readString();
        receiptNumber = in.readLong();
        originatingAppName = in.readString();
        terminalId = in.readString();
        merchantId = in.readString();
        appName = in.readString();
        rrn = in.readString();
        departmentId = in.readString();
        userId = in.readString();
        userPwd = in.readString();
        reference = in.readString();
        uti = in.readString();
        lastPreauthCode = in.readString();
        cancelTime = in.readInt();
        cbAmount = in.readInt();
        gratuityAmount = in.readInt();
        disablePrinting = in.readInt() != 0;
        accessibilityMode = in.readInt() != 0;
        amex = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay first, because PositiveEvent's Parcel constructor reads its two ints before
        // this class reads amount.
        super.writeToParcel(dest, flags);
        dest.writeLong(amount);
        dest.writeString(transType);
        dest.writeLong(receiptNumber);
        dest.writeString(originatingAppName);
        dest.writeString(terminalId);
        dest.writeString(merchantId);
        dest.writeString(appName);
        dest.writeString(rrn);
        dest.writeString(departmentId);
        dest.writeString(userId);
        dest.writeString(userPwd);
        dest.writeString(reference);
        dest.writeString(uti);
        dest.writeString(lastPreauthCode);
        // cancelTime, cbAmount and gratuityAmount are ints, unlike the long amount, so they go in
        // with writeInt.
        dest.writeInt(cancelTime);
        dest.writeInt(cbAmount);
        dest.writeInt(gratuityAmount);
        dest.writeInt(disablePrinting ? 1 : 0);
        dest.writeInt(accessibilityMode ? 1 : 0);
        dest.writeInt(amex ? 1 : 0);
    }

    /**
     * Rebuilds the event through the Parcel constructor. It hides PositiveEvent.CREATOR, so a
     * parcel holding this class comes back as a PositiveTransEvent with its transaction fields.
     */
    public static final Creator<PositiveTransEvent> CREATOR = new Creator<PositiveTransEvent>() {
        @Override
        public PositiveTransEvent createFromParcel(Parcel in) {
            return new PositiveTransEvent(in);
        }

        @Override
        public PositiveTransEvent[] newArray(int size) {
            return new PositiveTransEvent[size];
        }
    };

    public long getAmount() { return amount; }
    public String getTransType() { return transType; }
    public void setTransType(String transType) { this.transType = transType; }
    public String getOriginatingAppName() { return originatingAppName; }
    public void setOriginatingAppName(String originatingAppName) { this.originatingAppName = originatingAppName; }
    public void setDepartmentId(String departmentId) { this.departmentId = departmentId; }
    public void setUserId(String userId) { this.userId = userId; }
    public void setUserPwd(String userPwd) { this.userPwd = userPwd; }
    public void setReference(String reference) { this.reference = reference; }
    public void setUti(String uti) { this.uti = uti; }
    public void setLastPreauthCode(String lastPreauthCode) { this.lastPreauthCode = lastPreauthCode; }
    public void setCancelTime(int cancelTime) { this.cancelTime = cancelTime; }
    public void setCbAmount(int cbAmount) { this.cbAmount = cbAmount; }
    public void setGratuityAmount(int gratuityAmount) { this.gratuityAmount = gratuityAmount; }
    public void setDisablePrinting(boolean disablePrinting) { this.disablePrinting = disablePrinting; }
    public boolean isAccessibilityMode() { return accessibilityMode; }
    public void setAccessibilityMode(boolean accessibilityMode) { this.accessibilityMode = accessibilityMode; }
    public void setAmex(boolean amex) { this.amex = amex; }
}
