/*
 * Carries a card acquisition request in a Parcel so it can be passed between processes. The three
 * public constructors choose the kind of request by whether they set amount, uti or neither, and
 * all of them go through the private constructor. cancelTime is the only field set after
 * construction. writeToParcel and the Parcel constructor handle the four fields in one fixed
 * order, and Android rebuilds the event through CREATOR.
 */
package com.brivaro.libpositive.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A card acquisition request: with an amount to start one, with a UTI to query one, or with
 * neither to cancel the one running.
 */
public class PositiveCardAcquisitionEvent implements Parcelable {
    private final String originatingAppName;
    private final long amount;
    private final String uti;
    /**
     * Not final because setCancelTime sets it after construction; until then it is 0, and it is
     * sent in the parcel either way.
     */
    private int cancelTime;

    public PositiveCardAcquisitionEvent(String originatingAppName, long amount) {
        this(originatingAppName, amount, null);
    }

    public PositiveCardAcquisitionEvent(String originatingAppName, String uti) {
        this(originatingAppName, 0, uti);
    }

    public PositiveCardAcquisitionEvent(String originatingAppName) {
        this(originatingAppName, 0, null);
    }

    private PositiveCardAcquisitionEvent(String originatingAppName, long amount, String uti) {
        this.originatingAppName = originatingAppName;
        this.amount = amount;
        this.uti = uti;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so any change to one order
     * must also be made to the other.
     */
    protected PositiveCardAcquisitionEvent(Parcel in) {
        originatingAppName = in.readString();
        amount = in.readLong();
        uti = in.readString();
        cancelTime = in.readInt();
    }

    public String getOriginatingAppName() { return originatingAppName; }
    public void setCancelTime(int cancelTime) { this.cancelTime = cancelTime; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(originatingAppName);
        dest.writeLong(amount);
        dest.writeString(uti);
        dest.writeInt(cancelTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PositiveCardAcquisitionEvent> CREATOR = new Creator<PositiveCardAcquisitionEvent>() {
        @Override
        public PositiveCardAcquisitionEvent createFromParcel(Parcel in) {
            return new PositiveCardAcquisitionEvent(in);
        }

        @Override
        public PositiveCardAcquisitionEvent[] newArray(int size) {
            return new PositiveCardAcquisitionEvent[size];
        }
    };
}
