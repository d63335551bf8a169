/*
 * Carries one history transaction record (type, approval status, amount, date, PAN, rnn, receipt
 * number, pid, CVM method and currency) between Android components as a Parcelable. Callers fill
 * it through the setters, and Android calls writeToParcel to flatten it. CREATOR rebuilds a copy
 * through the Parcel constructor, which reads the ten values back in exactly the order they were
 * written.
 */
package com.brivaro.libpositive.wrappers;

import android.os.Parcel;
import android.os.Parcelable;

public class HistoryTransResult implements Parcelable {

    /**
     * These defaults apply only to objects made with the no-argument constructor; the Parcel
     * constructor overwrites both with whatever was written, including null.
     */
    String transType = "SALE_AUTO";
    String transApproved = "APPROVED";
    long transAmount;
    String transDate;
    String transPan;
    String rnn;
    int receiptNo;
    String pid;
    String cvmMethod;
    String currency;

    /**
     * Android looks up this static CREATOR field by name to unparcel the class, and newArray lets
     * it allocate typed arrays when records travel as a list.
     */
    public static final Creator<HistoryTransResult> CREATOR = new Creator<HistoryTransResult>() {
        @Override
        public HistoryTransResult createFromParcel(Parcel in) {
            return new HistoryTransResult(in);
        }

        @Override
        public HistoryTransResult[] newArray(int size) {
            return new HistoryTransResult[size];
        }
    };

    public void setCurrency(final String currency) {
        this.currency = currency;
    }

    public void setCvmMethod(final String cvmMethod) {
        this.cvmMethod = cvmMethod;
    }

    public void setPid(final String pid) {
        this.pid = pid;
    }

    public void setReceiptNo(final int receiptNo) {
        this.receiptNo = receiptNo;
    }

    public void setRnn(final String rnn) {
        this.rnn = rnn;
    }

    public void setTransAmount(final long transAmount) {
        this.transAmount = transAmount;
    }

    public void setTransApproved(final String transApproved) {
        this.transApproved = transApproved;
    }

    public void setTransDate(final String transDate) {
        this.transDate = transDate;
    }

    public void setTransPan(final String transPan) {
        this.transPan = transPan;
    }

    public void setTransType(final String transType) {
        this.transType = transType;
    }

    public HistoryTransResult() {
    }

    /**
     * Reads must mirror writeToParcel field for field because the Parcel stores no names: swapping
     * two reads, or adding a field on only one side, shifts every later value, e.g. reading
     * receiptNo from where rnn's string sits.
     */
    public HistoryTransResult(Parcel in) {
        transType = in.readString();
        transApproved = in.readString();
        transAmount = in.readLong();
        transDate = in.readString();
        transPan = in.readString();
        rnn = in.readString();
        receiptNo = in.readInt();
        pid = in.readString();
        cvmMethod = in.readString();
        currency = in.readString();

    }

    public String getTransType() {
        return transType;
    }

    public String getTransApproved() {
        return transApproved;
    }

    public long getTransAmount() {
        return transAmount;
    }

    public String getTransDate() {
        return transDate;
    }

    public String getTransPan() {
        return transPan;
    }

    public String getRnn() {
        return rnn;
    }

    public int getReceiptNo() {
        return receiptNo;
    }

    public String getPid() {
        return pid;
    }

    public String getCvmMethod() {
        return cvmMethod;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes eight strings, a long and an int in a fixed order that the Parcel constructor
     * replays; flags is not consulted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(transType);
        dest.writeString(transApproved);
        dest.writeLong(transAmount);
        dest.writeString(transDate);
        dest.writeString(transPan);
        dest.writeString(rnn);
        dest.writeInt(receiptNo);
        dest.writeString(pid);
        dest.writeString(cvmMethod);
        dest.writeString(currency);
    }
}
