/*
 * Base Parcelable event that holds an EventType and a request flag. PositiveTransEvent's Parcel
 * constructor and writeToParcel call these first, so these two ints come at the start of its
 * parcel as well.
 */
package com.brivaro.libpositive.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An event sent to or from the Positive service in an intent's "ServiceEvent" extra.
 */
public class PositiveEvent implements Parcelable {

    /**
     * Constants are sent by ordinal, so reordering, inserting or removing one changes what
     * existing parcels mean. A reader built with a different order decodes the wrong type, or
     * throws ArrayIndexOutOfBoundsException when the ordinal is out of range.
     */
    public enum EventType {
        RUN_TRANS,
        RUN_TRANS_SILENT,
        CANCEL_TRANS,
        QUERY_TRANS,
        X_REPORT,
        Z_REPORT,
        HISTORY_REPORT,
        CYCLE_KEYS,
        BATCH_UPLOAD,
        AUTO_REBOOT,
        AUTO_REC,
        AUTO_START,
        CLEAR_DATABASE,
    }

    private final EventType type;
    private final boolean request;

    public PositiveEvent(EventType type, boolean request) {
        this.type = type;
        this.request = request;
    }

    protected PositiveEvent(Parcel in) {
        type = EventType.values()[in.readInt()];
        request = in.readInt() != 0;
    }

    public EventType getType() {
        return type;
    }

    public boolean isRequest() {
        return request;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type.ordinal());
        // A boolean goes into the parcel as 1 or 0; the reader treats any nonzero int as true.
        dest.writeInt(request ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PositiveEvent> CREATOR = new Creator<PositiveEvent>() {
        @Override
        public PositiveEvent createFromParcel(Parcel in) {
            return new PositiveEvent(in);
        }

        @Override
        public PositiveEvent[] newArray(int size) {
            return new PositiveEvent[size];
        }
    };
}
