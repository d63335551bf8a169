/*
 * Declares the requests the library sends to the Positive service, each of which takes the Android
 * Context to send with. The overloads of sendTransactionRequest and sendCardAcquisitionRequest
 * differ only in optional arguments a caller may leave out: languaeEncoding, lastPreauthCode and
 * isAmex.
 */
package com.brivaro.libpositive.messages;

import android.content.Context;

import com.brivaro.libpositive.events.PositiveCardAcquisitionEvent;
import com.brivaro.libpositive.events.PositiveTransEvent;

/**
 * The messages the library sends to the Positive service, as callers reach them through
 * Messages.getInstance().
 */
public interface IMessages {

    /**
     * The three report kinds in this interface. PositiveEvent.EventType has its own X_REPORT,
     * Z_REPORT and HISTORY_REPORT constants, separate from these.
     */
    enum ReportType {
        XReport,
        ZReport,
        HistoryReport,
    }

    void sendUserRequest(Context context, boolean userDelete, String userId, String userName, String pwd, boolean isSupervisor);

    void sendTransactionRequest(Context context, PositiveTransEvent positiveTransEvent, String languaeEncoding, String lastPreauthCode, boolean isAmex);

    void sendTransactionRequest(Context context, PositiveTransEvent positiveTransEvent, String languaeEncoding, String lastPreauthCode);

    void sendTransactionRequest(Context context, PositiveTransEvent positiveTransEvent);

    void sendAutoRecRequest(Context context);

    void sendAutoRecResponse(Context context);

    void sendCardAcquisitionRequest(Context context, PositiveCardAcquisitionEvent positiveCardAcquisitionEvent, String languaeEncoding);

    void sendCardAcquisitionRequest(Context context, PositiveCardAcquisitionEvent positiveTransEvent);

    void sendReprintRequest(Context context, String OriginatingAppName, String uti, String ReprintCopy);

    void sendStatusFromDbRequest(Context context, String OriginatingAppName, String uti);
}
