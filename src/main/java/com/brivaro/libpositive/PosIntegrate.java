/*
 * Gives host apps a static API for requests to a separate payment service and for reading its
 * replies. Most request methods read string settings from a CONFIG_TYPE map, convert them with
 * lenient parsers that fall back to defaults, check required values, and hand an event or plain
 * strings stamped with the caller's package name to the Messages singleton. They return a
 * PositiveError that says only whether the request was accepted locally, not its outcome. Outcomes
 * arrive later as broadcast Intents, which the caller passes to the matching unpack method. That
 * method copies the extras into a wrapper object, or returns null when the action, sending package
 * or parsing does not fit.
 */
package com.brivaro.libpositive;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brivaro.libpositive.events.PositiveCardAcquisitionEvent;
import com.brivaro.libpositive.events.PositiveEvent;
import com.brivaro.libpositive.events.PositiveTransEvent;
import com.brivaro.libpositive.messages.IMessages;
import com.brivaro.libpositive.messages.Messages;
import com.brivaro.libpositive.wrappers.PositiveApacsReport;
import com.brivaro.libpositive.wrappers.PositiveCardAcquisitionAck;
import com.brivaro.libpositive.wrappers.PositiveCardAcquisitionResult;
import com.brivaro.libpositive.wrappers.PositiveError;
import com.brivaro.libpositive.wrappers.PositiveReportResult;
import com.brivaro.libpositive.wrappers.PositiveReprintAck;
import com.brivaro.libpositive.wrappers.PositiveStatusFromDbResult;
import com.brivaro.libpositive.wrappers.PositiveTransAck;
import com.brivaro.libpositive.wrappers.PositiveTransResult;
import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.util.HashMap;
import java.util.Locale;

/**
 * Holds only static members and no per-instance state; every call stands alone except for the
 * shared resultResponse field and the Messages singleton the request methods go through.
 */
public class PosIntegrate {

    /**
     * Configuration parameters used by functions in this API
     */
    public enum CONFIG_TYPE {
        CT_REFERENCE,                               /**< CT_REFERENCE - String - Reference for the transaction */
        CT_USERID,                                  /**< CT_USERID - String - Identifies the current Operator */
        CT_USERPWD,                                 /**< CT_USERPWD - String - password used for operator User ID. */
        CT_DEPARTMENTID,                            /**< CT_DEPARTMENTID  - String - Department of the transaction */
        CT_AMOUNT,                                  /**< CT_AMOUNT  - Numeric value */
        CT_AMOUNT_GRATUITY,                         /**< CT_AMOUNT_GRATUITY - Numeric value. The Gratuity amount entered - otherwise 0 */
        CT_AMOUNT_CASHBACK,                         /**< CT_AMOUNT_CASHBACK - Numeric value. The Cashback amount entered - otherwise 0 */
        CT_UTI,                                     /**< CT_UTI - String - Unique id for a transaction. Used to query a transaction or perform a transaction which requires a UTI */
        CT_RECEIPTNUMBER,                           /**< CT_RECEIPTNUMBER - Numeric value - Receipt number of the transaction. */
        CT_DISABLEPRINTING,                         /**< CT_DISABLEPRINTING - True/False */
        CT_SILENT,                                  /**< CT_SILENT - True/False */
        CT_XREPORT,                                 /**< CT_XREPORT - Set this flag to true to perform an X report function */
        CT_ZREPORT,                                 /**< CT_ZREPORT - Set this flag to true to perform an Z report function */
        CT_HISTORYREPORT,                           /**< CT_HISTORYREPORT - Set this flag to true to perform a history report function */
        CT_RRN,                                     /**< CT_RRN - String - Retrieval reference number */
        CT_CANCELLED_TIMEOUT,                       /**< CT_CANCELLED_TIMEOUT - Numeric value. How long to wait for reply after cancelling a function */
        CT_SUPERVISOR,                              /**< CT_SUPERVISOR - True/False - user is a supervisor */
        CT_USERNAME,                                /**< CT_USERNAME - String - user name */
        CT_LANGUAGE,                                /**< CT_LANGUAGE - String (default en_GB) */
        CT_RECEIPTCOPY,                             /**< CT_RECEIPTCOPY - "Cardholder" or "Merchant"  */
        CT_LAST_PREAUTH_CODE,                       /**< CT_LAST_PREAUTH_CODE - Code of the last preauth */
        CT_IS_AMEX,                                 /**< CT_IS_AMEX - True/False */
        CT_ACCESS_MODE,                             /**< CT_ACCESS_MODE - True/False - enables accessibility mode */
    }
    /**
     * Transaction types used by functions in this API
     */
    public enum TRANSACTION_TYPE {
        TRANSACTION_TYPE_SALE("SaleAuto"),                      /**< TRANSACTION_TYPE_SALE */
        TRANSACTION_TYPE_CASHBACK("CashbackAuto"),              /**< TRANSACTION_TYPE_CASHBACK - will result in a sale with cashback */
        TRANSACTION_TYPE_REFUND("RefundAuto"),                  /**< TRANSACTION_TYPE_REFUND */
        TRANSACTION_TYPE_REVERSAL("ReversalAuto"),              /**< TRANSACTION_TYPE_REVERSAL */
        /**< TRANSACTION_TYPE_PREAUTH - Use in association with the parameter #CT_LAST_PREAUTH_CODE. */
        TRANSACTION_TYPE_PREAUTH("PreAuthAuto"),
        /** < TRANSACTION_TYPE_COMPLETION */
        TRANSACTION_TYPE_COMPLETION("CompletionAuto"),
        /** < TRANSACTION_TYPE_RECONCILIATION */
        TRANSACTION_TYPE_RECONCILIATION("ReconciliationAuto"),
        TRANSACTION_TYPE_CARD_ACQUISITION("CardAcquisitionAuto"),/**<  TRANSACTION_TYPE_CARD_ACQUISITION  */
        TRANSACTION_TYPE_CARD_AUTH_ONLY("Authorisation_OnlyAuto"),/**<  TRANSACTION_TYPE_CARD_AUTH_ONLY  */
        TRANSACTION_TYPE_CARD_SETTLE_ONLY("Settlement_OnlyAuto");/**<  TRANSACTION_TYPE_CARD_SETTLE_ONLY - requires #CT_UTI */

        /**
         * Wire name sent to the service for this type, taken from the constant's constructor
         * argument; executeTransaction and executeReport copy it into the outgoing event.
         */
        private String shortName;
        TRANSACTION_TYPE(String name) {
            this.shortName = name;
        }
        /**
         * Finds a type by case-insensitive substring match on the wire name and returns the first
         * hit in declaration order, or null if none contains the text. For example "refund" lowers
         * to a substring of "refundauto" and returns TRANSACTION_TYPE_REFUND, while "Auto" is
         * found first in "SaleAuto" and so returns TRANSACTION_TYPE_SALE.
         */
        public static TRANSACTION_TYPE getTransType(String tType){
            for (TRANSACTION_TYPE t: TRANSACTION_TYPE.values()) {
                // Uses contains rather than equals, so a partial name such as "only" matches, and
                // the earliest constant that holds it wins; "only" returns
                // TRANSACTION_TYPE_CARD_AUTH_ONLY, not TRANSACTION_TYPE_CARD_SETTLE_ONLY.
                if (t.shortName.toLowerCase().contains(tType.toLowerCase()))
                    return t;
            }
            return null;
        }
    }

    /**
     * Result response of the service, RES_NOT_SET until set
     */
    public static ResultResponse resultResponse = ResultResponse.RES_NOT_SET;

    /**
     * Execute a Transaction

     * @param context Application context
     * @param transType See enum #TRANSACTION_TYPE
     * @param configData See enum #CONFIG_TYPE
     * @return PositiveError
     */
    public static PositiveError executeTransaction(Context context, TRANSACTION_TYPE transType, HashMap<CONFIG_TYPE,String> configData) {
        // Context is checked first because its package name stamps the event and it is passed on
        // to Messages when the request is sent.
        if (context==null){
            Log.i(TAG,"Invalid context");
            return PositiveError.INVALID_ARG;
        }

        // Amount is required: a missing, blank or non-integer value becomes -1 and is refused. A
        // literal "-1" is refused the same way, and "12.50" fails Integer parsing and is refused
        // too.
        int amt=getIntString(configData.get(CONFIG_TYPE.CT_AMOUNT),-1);
        if (amt==-1)
            return PositiveError.INVALID_ARG;

        // RRN and UTI default to null rather than empty, so a later check can tell "not given"
        // apart from a value; the other text fields default to empty strings.
        String rrn       =getString     (configData.get(CONFIG_TYPE.CT_RRN),null);
        String departmentId=getString(configData.get(CONFIG_TYPE.CT_DEPARTMENTID),"");
        String userId      =getString     (configData.get(CONFIG_TYPE.CT_USERID),"");
        String userPwd     =getString     (configData.get(CONFIG_TYPE.CT_USERPWD),"");
        String reference   =getString     (configData.get(CONFIG_TYPE.CT_REFERENCE),"");
        String language     =getString   (configData.get(CONFIG_TYPE.CT_LANGUAGE),"en_GB");
        // Cancel timeout defaults to 0, meaning no cancel timeout and a RUN_TRANS event, unless a
        // positive number is given.
        int cancelTimeout=getIntString(configData.get(CONFIG_TYPE.CT_CANCELLED_TIMEOUT),0);
        boolean disablePrinting=getBooleanString(configData.get(CONFIG_TYPE.CT_DISABLEPRINTING),false);
        String uti        =getString   (configData.get(CONFIG_TYPE.CT_UTI),null);
        String lastPreauthCode = getString   (configData.get(CONFIG_TYPE.CT_LAST_PREAUTH_CODE), null);

        // Only authorisation-only and settlement-only requests take the card-acquisition path; of
        // these, only settlement-only must carry a UTI.
        boolean isCardAcquistionRelated = transType == TRANSACTION_TYPE.TRANSACTION_TYPE_CARD_AUTH_ONLY
                || transType == TRANSACTION_TYPE.TRANSACTION_TYPE_CARD_SETTLE_ONLY;
        boolean isUtiRequired = transType == TRANSACTION_TYPE.TRANSACTION_TYPE_CARD_SETTLE_ONLY;

        if (isCardAcquistionRelated) {
            cancelTimeout  = 0; // no cancel timeout for card acquisition related transactions
        }
        PositiveEvent.EventType eventType = PositiveEvent.EventType.RUN_TRANS;
        if (cancelTimeout > 0) {
            eventType = PositiveEvent.EventType.CANCEL_TRANS; // a cancel timeout sends the transaction as CANCEL_TRANS
        }
        boolean accessibilityMode = getBooleanString(configData.get(CONFIG_TYPE.CT_ACCESS_MODE), false);
        // The boolean true and the 0L are fixed for every transaction request, and the amount goes
        // in as an int parsed above; the three empty strings are filled the same way on each call.
        PositiveTransEvent ptEvent = new PositiveTransEvent(eventType, true, amt, transType.shortName, 0L, context.getApplicationInfo().packageName,"","","", rrn);
        ptEvent.setDepartmentId(departmentId);
        ptEvent.setUserId(userId);
        ptEvent.setUserPwd(userPwd);
        ptEvent.setReference(reference);
        ptEvent.setCancelTime(cancelTimeout);
        // Cashback and gratuity are optional and fall back to 0 when missing or not a whole
        // number, unlike the main amount, which must be present.
        ptEvent.setCbAmount(getIntString(configData.get(CONFIG_TYPE.CT_AMOUNT_CASHBACK),0));
        ptEvent.setGratuityAmount(getIntString(configData.get(CONFIG_TYPE.CT_AMOUNT_GRATUITY),0));
        ptEvent.setDisablePrinting(disablePrinting);
        ptEvent.setAccessibilityMode(accessibilityMode);

        // This check runs after the event is built but before anything is sent, so a
        // settlement-only request without a UTI returns INVALID_ARG and no message goes out.
        if (isUtiRequired && isNullOrEmpty(uti)) {
            Log.i(TAG,"UTI mandatory, but not present");
            return PositiveError.INVALID_ARG;
        }
        Log.i(TAG,"UTI optional, present=" + (!isNullOrEmpty(uti)));
        // For types other than settlement-only, the UTI is passed on even when null.
        ptEvent.setUti(uti);

        // The preauth code is set on the event only when present, but it is also passed to
        // sendTransactionRequest as it stands, null included.
        if (!isNullOrEmpty(lastPreauthCode)) {
            ptEvent.setLastPreauthCode(lastPreauthCode);
        }
        ptEvent.setAmex(getBooleanString (configData.get(CONFIG_TYPE.CT_IS_AMEX),false));
        // Language travels as its own argument to Messages, not on the event; the language default
        // en_GB applies when none is given.
        Messages.getInstance().sendTransactionRequest(context, ptEvent, language, lastPreauthCode);
        return PositiveError.NO_ERROR;
    }

    /**
     * Cancel a Transaction
     */
    public static PositiveError cancelTransaction(Context context) {
        // Builds a CANCEL_TRANS event with amount 0 and an empty type, so cancelling needs nothing
        // but the caller's package name to mark whose transaction it is.
        if (context == null) {
            Log.i(TAG, "Invalid context");
            return PositiveError.INVALID_ARG;
        }
        PositiveTransEvent ptEvent = new PositiveTransEvent(PositiveEvent.EventType.CANCEL_TRANS, false, 0, "", 0L, context.getApplicationInfo().packageName, "", "", "");
        Messages.getInstance().sendTransactionRequest(context, ptEvent);
        return PositiveError.NO_ERROR;
    }

    /**
     * Asks the service for the result of one transaction, named by UTI; the answer comes back
     * later as an Intent for unpackResult.
     */
    public static PositiveError queryTransaction(Context context, HashMap<CONFIG_TYPE, String> configData) {
        // Reads the UTI straight from the map instead of through getString, so only null and empty
        // strings are refused; a UTI made only of spaces passes this check.
        String uti = configData.get(CONFIG_TYPE.CT_UTI);
        if (uti == null || uti.isEmpty())
            return PositiveError.INVALID_ARG;

        if (context == null) {
            Log.i(TAG, "Invalid context");
            return PositiveError.INVALID_ARG;
        }
        // The one-argument event form carries just QUERY_TRANS; the package name and UTI are added
        // with setters instead of through the constructor.
        PositiveTransEvent ptEvent = new PositiveTransEvent(PositiveEvent.EventType.QUERY_TRANS);
        ptEvent.setOriginatingAppName(context.getApplicationInfo().packageName);
        ptEvent.setUti(uti);
        Messages.getInstance().sendTransactionRequest(context, ptEvent);
        return PositiveError.NO_ERROR;
    }

    /**
     * Unlike the other request methods, this one hands the reversal to PositiveLib.runReversal
     * rather than building an event here, and maps a false return to INVALID_ARG.
     */
    public static PositiveError executeReversal(Context context, HashMap<CONFIG_TYPE, String> configData) {
        // A null or empty map is refused before any field is read, since the amount below is
        // required.
        if (configData == null || configData.isEmpty()) {
            return PositiveError.INVALID_ARG;
        }

        int amt = getIntString(configData.get(CONFIG_TYPE.CT_AMOUNT), -1);
        if (amt == -1)
            return PositiveError.INVALID_ARG;

        // UTI and receipt number are optional here: the UTI stays null and the receipt number
        // becomes 0 when not given, and both are passed on as they are.
        String uti = getString(configData.get(CONFIG_TYPE.CT_UTI), null);
        int receiptNumber = getIntString(configData.get(CONFIG_TYPE.CT_RECEIPTNUMBER), 0);
        boolean disablePrinting = getBooleanString(configData.get(CONFIG_TYPE.CT_DISABLEPRINTING), false);
        boolean silent = getBooleanString(configData.get(CONFIG_TYPE.CT_SILENT), false);

        if (!PositiveLib.runReversal(context, amt, receiptNumber, uti, disablePrinting, silent)) {
            return PositiveError.INVALID_ARG;
        }

        return PositiveError.NO_ERROR;
    }

    /**
     *
     * @param context Application context
     * @param intent Intent received by Transaction broadcast receiver
     * @return PositiveTransAck object
     */
    public static PositiveTransAck unpackAck(Context context, Intent intent) {
        // Returns null for any Intent whose action is not the transaction acknowledgement. Any
        // exception while reading it, such as a missing TransType extra that makes replace run on
        // null, is swallowed and also gives null.
        PositiveTransAck positiveTransAck;

        try {
            String action = intent.getAction();
            if ("com.brivaro.TRANSACTION_ACK".equals(action)) {
                positiveTransAck = new PositiveTransAck();
                // Strips every "Auto" from the wire name and uppercases it with Locale.ROOT, so
                // "SaleAuto" becomes "SALE" and "Authorisation_OnlyAuto" becomes
                // "AUTHORISATION_ONLY"; the result is not a TRANSACTION_TYPE constant name.
                positiveTransAck.setTransType(intent.getStringExtra("TransType").replace("Auto","").toUpperCase(Locale.ROOT));
                positiveTransAck.setUti(intent.getStringExtra("UTI"));
                // Amounts are read as long extras with 0 when absent, so a missing tip or cashback
                // reads as zero.
                positiveTransAck.setAmountTrans(intent.getLongExtra("Amount", 0));
                positiveTransAck.setAmountGratuity(intent.getLongExtra("Tip", 0));
                positiveTransAck.setAmountCashback(intent.getLongExtra("Cashback", 0));
                positiveTransAck.setResponseOverride(intent.getStringExtra("ResponseOverride"));
                Log.i(TAG, "unpackAck responseOverride:" + positiveTransAck.getResponseOverride());
                return positiveTransAck;
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Sends an add, update or delete request for an operator account; delete is chosen by the
     * flag, not by the map.
     */
    public static PositiveError editUser(Context context, boolean delete, HashMap <CONFIG_TYPE, String> configData) {
        if (configData == null || configData.isEmpty()) {
            return PositiveError.INVALID_ARG;
        }
        // Name and password default to null; the password is never checked and may be passed on as
        // null.
        String userId = getString(configData.get(CONFIG_TYPE.CT_USERID),null);
        String userName = getString(configData.get(CONFIG_TYPE.CT_USERNAME),null);
        String userPwd = getString(configData.get(CONFIG_TYPE.CT_USERPWD),null);
        boolean isSupervisor = getBooleanString(configData.get(CONFIG_TYPE.CT_SUPERVISOR),false);

        if (context == null) {
            Log.i(TAG,"Invalid context");
            return PositiveError.INVALID_ARG;
        }

        // A user ID is always required. A name is required too unless deleting, so a delete needs
        // only the ID; for example ID "7" with no name passes when delete is true and fails when
        // it is false.
        if (userId != null && userId.length() > 0) {
            if ((userName != null && userName.length() > 0) || delete) {
                Messages.getInstance().sendUserRequest(context, delete, userId, userName, userPwd, isSupervisor);
                return PositiveError.NO_ERROR;
            } else {
                Log.i(TAG,"Invalid userName");
                return PositiveError.INVALID_ARG;
            }
        } else {
            Log.i(TAG,"Invalid userId");
            return PositiveError.INVALID_ARG;
        }
    }

    /**
     * Turns a transaction result broadcast into a PositiveTransResult, but only when the action
     * matches and the ServiceEvent parcel names this app's package as its sender; otherwise, or on
     * any exception such as a missing parcel, it returns null.
     */
    public static PositiveTransResult unpackResult(Context context, Intent intent) {
        PositiveTransResult transResult;

        try {
            String action = intent.getAction();
            if ("com.brivaro.TRANSACTION_RESULT".equals(action)) {
                PositiveTransEvent dataObject = intent.getExtras().getParcelable("ServiceEvent");

                String fromAppName = dataObject.getOriginatingAppName();
                // This package match keeps one app from reading results of transactions another
                // app started on the same device.
                if (fromAppName != null && fromAppName.equals(context.getApplicationInfo().packageName)) {
                    transResult = new PositiveTransResult();
                    transResult.setTransType(intent.getStringExtra("TransType"));
                    // Date fields are read before the response check and in their own try, so a
                    // bad date extra leaves the dates unset without dropping the rest of the
                    // result.
                    try {
                        if (intent.hasExtra("TransDateTimeEpoch"))
                            transResult.setTransDateTimeEpoch(intent.getLongExtra("TransDateTimeEpoch", 0));
                        if (intent.hasExtra("TransDateTime"))
                            transResult.setTransDateTime(intent.getStringExtra("TransDateTime"));
                    } catch (Exception ex){}
                    transResult.setTransResponse(intent.getBooleanExtra("TransResponse", false));
                    transResult.setTransDetails(intent.getBooleanExtra("TransactionDetails", false));
                    // Card, amount, EMV and receipt fields are copied only when TransResponse is
                    // true; otherwise the result carries just the type, dates and two flags, and
                    // the log below reports it as Declined.
                    if (transResult.isTransResponse()) {
                        transResult.setTransApproved(intent.getBooleanExtra("Approved", false));
                        transResult.setTransPartiallyApproved(intent.getBooleanExtra("PartiallyApproved", false));
                        transResult.setTransCancelled(intent.getBooleanExtra("Cancelled", false));
                        transResult.setUTI(intent.getStringExtra("UTI"));
                        transResult.setAmountTrans(intent.getLongExtra("Amount", 0));
                        transResult.setPenniesAmount(intent.getLongExtra("PenniesAmount", 0));
                        transResult.setAmountDiscount(intent.getLongExtra("Discount", 0));
                        transResult.setAmountGratuity(intent.getLongExtra("Tip", 0));
                        transResult.setAmountCashback(intent.getLongExtra("Cashback", 0));
                        transResult.setAmountSurcharge(intent.getLongExtra("SurchargeAmount", 0));
                        transResult.setSurchargeRate(intent.getFloatExtra("SurchargeRate", 0));
                        transResult.setCvmSigRequired(intent.getBooleanExtra("SigRequired", false));
                        transResult.setCvmPinVerified(intent.getBooleanExtra("PINVerified", false));
                        transResult.setTransCurrencyCode(intent.getStringExtra("Currency"));
                        transResult.setTerminalId(intent.getStringExtra("Tid"));
                        transResult.setMerchantId(intent.getStringExtra("Mid"));
                        transResult.setSoftwareVersion(intent.getStringExtra("Version"));
                        transResult.setMerchantReference(intent.getStringExtra("merchantReference"));
                        transResult.setReceiptNumber(intent.getIntExtra("ReceiptNumber", 0));
                        transResult.setRetrievalReferenceNumber(intent.getStringExtra("RRN"));
                        transResult.setPaymentId(intent.getStringExtra("PaymentId"));
                        transResult.setShortPaymentId(intent.getStringExtra("ShortPaymentId"));
                        transResult.setFingerPrint(intent.getStringExtra("FingerPrint"));
                        transResult.setResponseCode(intent.getStringExtra("ResponseCode"));
                        // Stan is an int extra turned into text, so a missing value becomes "0".
                        transResult.setStan(String.valueOf(intent.getIntExtra("Stan", 0)));
                        transResult.setAuthorisationCode(intent.getStringExtra("AuthCode"));
                        transResult.setMerchantTokenId(intent.getStringExtra("MerchantTokenId"));
                        transResult.setCardPan(intent.getStringExtra("PAN"));
                        transResult.setCardExpiryDate(intent.getStringExtra("ExpiryDate"));
                        transResult.setCardStartDate(intent.getStringExtra("StartDate"));
                        transResult.setCardScheme(intent.getStringExtra("Scheme"));
                        // Pads the pan sequence number to three digits with Locale.US, so 1
                        // becomes "001" and a missing value becomes "000".
                        transResult.setCardPanSequenceNumber(String.format(Locale.US, "%03d", intent.getIntExtra("PSN", 0)));
                        transResult.setCardType(intent.getStringExtra("CardType"));
                        transResult.setEmvAid(intent.getStringExtra("AID"));
                        transResult.setEmvTsi(intent.getStringExtra("TSI"));
                        transResult.setEmvTvr(intent.getStringExtra("TVR"));
                        transResult.setEmvCardholderName(intent.getStringExtra("CardHolder"));
                        transResult.setEmvCryptogram(intent.getByteArrayExtra("Cryptogram"));
                        transResult.setEmvCryptogramType(intent.getStringExtra("CryptogramType"));
                        transResult.setErrorText(intent.getStringExtra("ErrorText"));
                        transResult.setErrorCode(intent.getStringExtra("ErrorCode"));
                        // Receipts arrive as one newline-separated string and are stored as an
                        // array of lines; a null or empty receipt leaves the field unset rather
                        // than an empty array.
                        String rcpt = intent.getStringExtra("CardholderReceipt");
                        if (!isNullOrEmpty(rcpt)) {
                            String[] cards = rcpt.split("\n");
                            transResult.setCardholderReceipt(cards);
                        }
                        rcpt = intent.getStringExtra("MerchantReceipt");
                        if (!isNullOrEmpty(rcpt)) {
                            String[] cards = rcpt.split("\n");
                            transResult.setMerchantReceipt(cards);
                        }
                        // These optional text fields are set only when non-empty, so a wrapper's
                        // default stays in place when the service omits them.
                        String txt = intent.getStringExtra("CardTypeExtra");
                        if (!isNullOrEmpty(txt)) {
                            transResult.setCardTypeExtra(txt);
                        }
                        txt = intent.getStringExtra("CardToken");
                        if (!isNullOrEmpty(txt)) {
                            transResult.setCardToken(txt);
                        }
                        txt = intent.getStringExtra("MerchantName");
                        if (!isNullOrEmpty(txt)) {
                            transResult.setMerchantName(txt);
                        }
                        // Merchant location is set only when both lines are present and non-empty;
                        // one line alone is dropped.
                        String[] loc = new String[]{intent.getStringExtra("MerchantLoc1"), intent.getStringExtra("MerchantLoc2")};
                        if (!isNullOrEmpty(loc[0]) && !isNullOrEmpty(loc[1])) {
                            transResult.setMerchantLocation(loc);
                        }
                        txt=intent.getStringExtra("TransDateTime");
                        if (!isNullOrEmpty(txt))
                            transResult.setTransDateTime(txt);
                        txt = intent.getStringExtra("L4PTokenId");
                        if (!isNullOrEmpty(txt)) {
                            transResult.setL4PTokenId(txt);
                        }
                        txt = intent.getStringExtra("messageNo");
                        if (!isNullOrEmpty(txt)) {
                            transResult.setMessageNo(txt);
                        }
                        // Unlike the optional text fields around it, the signature is set even
                        // when the extra is absent, so it may be null.
                        byte[] bTxt = intent.getByteArrayExtra("digitalSignature");
                        transResult.setDigitalSignature(bTxt);
                        txt = intent.getStringExtra("cardDataEntryModeCode");
                        if (!isNullOrEmpty(txt)) {
                            transResult.setCardDataEntryModeCode(txt);
                        }
                        txt = intent.getStringExtra("cvmCode");
                        if (!isNullOrEmpty(txt)) {
                            transResult.setCvmCode(txt);
                        }
                        txt = intent.getStringExtra("authorizationTypeCode");
                        if (!isNullOrEmpty(txt)) {
                            transResult.setAuthorizationTypeCode(txt);
                        }
                        txt = intent.getStringExtra("externalMerchantId");
                        if (!isNullOrEmpty(txt)) {
                            transResult.setExternalMerchantId(txt);
                        }
                        txt = intent.getStringExtra("selectedAcquirerId");
                        if (!isNullOrEmpty(txt)) {
                            transResult.setSelectedAcquirerId(txt);
                        }

                    }
                    Log.i(TAG, transResult.getTransType() +
                            "(" + transResult.getAmountTrans() + ") " +
                            "Result: " + (!transResult.isTransApproved() ? "Declined" : "Approved") +
                            " RRN:" + transResult.getRetrievalReferenceNumber() +
                            " receipt number:" + transResult.getReceiptNumber() +
                            " discount:" + transResult.getAmountDiscount());
                    return transResult;
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Unlike isValidString it does not trim, so a string of spaces counts as non-empty here.
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Turns a report broadcast into a PositiveReportResult. It checks neither the action nor the
     * sending package; only a null Intent gives null, and every other Intent yields a result with
     * counts and amounts that default to 0.
     */
    public static PositiveReportResult unpackReport(Context context, Intent intent) {
        PositiveReportResult reportResult;

        if (intent != null) {
            reportResult = new PositiveReportResult();
            reportResult.setReportResponse(intent.getBooleanExtra("TransResponse", false));
            reportResult.setResultType(intent.getStringExtra("ResultType"));
            reportResult.setReportType(intent.getStringExtra("ReportType"));
            reportResult.setSaleCount(intent.getLongExtra("SaleCount", 0));
            reportResult.setSaleAmount(intent.getLongExtra("SaleAmount", 0));
            reportResult.setRefundCount(intent.getLongExtra("RefundCount", 0));
            reportResult.setRefundAmount(intent.getLongExtra("RefundAmount", 0));
            reportResult.setCompletionCount(intent.getLongExtra("CompletionCount", 0));
            reportResult.setCompletionAmount(intent.getLongExtra("CompletionAmount", 0));
            reportResult.setCashbackAmount(intent.getLongExtra("CashbackAmount", 0));
            reportResult.setCashbackCount(intent.getLongExtra("CashbackCount", 0));
            reportResult.setGratuityAmount(intent.getLongExtra("GratuityAmount", 0));
            reportResult.setGratuityCount(intent.getLongExtra("GratuityCount", 0));
            reportResult.setPenniesAmount(intent.getLongExtra("PenniesAmount", 0));
            reportResult.setPenniesCount(intent.getLongExtra("PenniesCount", 0));
            reportResult.setReportTotals(intent.getStringExtra("ReportTotals"));
            reportResult.setSurchargeCount(intent.getLongExtra("SurchargeCount", 0));
            reportResult.setSurchargeAmount(intent.getLongExtra("SurchargeAmount", 0));

            String receipt = intent.getStringExtra("ReportReceipt");

            Log.i(TAG,"Formatted Receipt:" + receipt);

            // Splits the report receipt into lines as unpackResult does for receipts; an empty or
            // missing receipt leaves it unset.
            if (!isNullOrEmpty(receipt)) {
                String[] cards = receipt.split("\n");
                reportResult.setReceipt(cards);
            }

            reportResult.setApacsReport(intent.getBooleanExtra("IsApacsReport", false));

            // Reconciliation figures are read only for APACS reports; each is a JSON string that
            // Gson maps onto PositiveApacsReport.
            if (reportResult.isApacsReport()) {
                Gson gson = new Gson();
                if (intent.hasExtra("PreviousReconciliationFigures")) {
                    String prevRec = intent.getStringExtra("PreviousReconciliationFigures");
                    // Gson returns null for a null string, which the next check skips; malformed
                    // JSON throws a Gson exception that this method does not catch, so it reaches
                    // the caller.
                    PositiveApacsReport report = gson.fromJson(prevRec, PositiveApacsReport.class);
                    if (report != null) {
                        reportResult.setPreviousReconciliationFigures(report);
                    }
                }
                if (intent.hasExtra("CurrentReconciliationFigures")) {
                    String currRec = intent.getStringExtra("CurrentReconciliationFigures");
                    PositiveApacsReport report = gson.fromJson(currRec, PositiveApacsReport.class);
                    if (report != null) {
                        reportResult.setCurrentReconciliationFigures(report);
                    }
                }
            }

            return reportResult;
        }

        return null;
    }

    /**
     * Asks for an X, Z or history report; the flag, not transactionType, chooses the report, and
     * transactionType only fills the event's type field.
     */
    public static PositiveError executeReport(Context context, TRANSACTION_TYPE transactionType, HashMap<CONFIG_TYPE,String> configData) {
        PositiveEvent.EventType eventType;
        // These starting values never reach the event: every branch that goes on sets both, and
        // the last branch returns.
        IMessages.ReportType reportType = IMessages.ReportType.XReport;
        eventType = PositiveEvent.EventType.Z_REPORT;
        // Flags are tested in order X, then Z, then history, so if several are "true" the first
        // wins; for example X and Z both true sends an X report. If none is true the request is
        // refused.
        if (getBooleanString(configData.get(CONFIG_TYPE.CT_XREPORT),false)) {
            reportType = IMessages.ReportType.XReport;
            eventType = PositiveEvent.EventType.X_REPORT;
        } else if (getBooleanString(configData.get(CONFIG_TYPE.CT_ZREPORT),false)) {
            reportType = IMessages.ReportType.ZReport;
            eventType = PositiveEvent.EventType.Z_REPORT;
        } else if (getBooleanString(configData.get(CONFIG_TYPE.CT_HISTORYREPORT),false)) {
            reportType = IMessages.ReportType.HistoryReport;
            eventType = PositiveEvent.EventType.HISTORY_REPORT;
        } else {
            return PositiveError.INVALID_ARG;
        }

        PositiveTransEvent ptEvent = new PositiveTransEvent(eventType);
        ptEvent.setOriginatingAppName(context.getApplicationInfo().packageName);
        ptEvent.setTransType(transactionType.shortName);
        // The report type's enum name, such as "ZReport", is sent in the reference field.
        ptEvent.setReference(reportType.name());
        ptEvent.setDisablePrinting(getBooleanString(configData.get(CONFIG_TYPE.CT_DISABLEPRINTING),false));

        // Language and preauth code are sent as null for reports; the AMEX flag, default false, is
        // passed as an extra argument.
        Messages.getInstance().sendTransactionRequest(context, ptEvent,null,null,
                getBooleanString(configData.get(CONFIG_TYPE.CT_IS_AMEX),false));
        return PositiveError.NO_ERROR;
    }

    /**
     * Returns the value unchanged when it has any non-space character, else the default;
     * surrounding spaces are kept, so " abc " stays " abc ".
     */
    private static String getString (String str, String defaultValue) {
        return isValidString(str) ? str : defaultValue;
    }

    /**
     * Parses with Integer.valueOf and returns the default on any failure. Spaces are not trimmed
     * before parsing, so " 42 " passes isValidString but fails to parse and gives the default.
     */
    private static int getIntString(String str, int defaultValue) {
        if (isValidString(str)) {
            try {
                return Integer.valueOf(str);
            } catch (Exception e) { }
        }
        return defaultValue;
    }

    /**
     * Same rules as getIntString but for long values, so amounts above the int range, such as
     * "3000000000", still parse.
     */
    private static long getLongString(String str, long defaultValue) {
        if (isValidString(str)) {
            try {
                return Long.valueOf(str);
            } catch (Exception e) { }
        }
        return defaultValue;
    }

    /**
     * The ternary binds after the &&, so the result is true only for a case-insensitive "TRUE";
     * any other value, including "false", returns the default.
     */
    private static boolean getBooleanString (String str, boolean defaultValue) {
        return isValidString(str) && (str.compareToIgnoreCase("TRUE")==0) ? true : defaultValue;
    }

    /**
     * A value that is null, empty or only whitespace counts as absent, so such map entries fall
     * back to defaults in the getters above.
     */
    private static boolean isValidString(String str) {
        return str != null && !str.trim().isEmpty();
    }

    /**
     * Asks the service to read a card; the answer comes back through unpackCardAcquisitionAck and
     * unpackCardAcquisitionResult.
     */
    public static PositiveError executeCardAcquisition(Context context, HashMap<CONFIG_TYPE, String> configData) {
        Log.i(TAG,"executeCardAcquisition");
        if (context == null) {
            Log.i(TAG,"Invalid context");
            return PositiveError.INVALID_ARG;
        }
        // Amount is parsed as a long and falls back to 500 when missing or not a number, so unlike
        // executeTransaction an absent amount is not an error.
        long mandatoryAmt = getLongString(configData.get(CONFIG_TYPE.CT_AMOUNT),500);
        String language = getString(configData.get(CONFIG_TYPE.CT_LANGUAGE),"en_GB");
        int cancelTimeout = getIntString(configData.get(CONFIG_TYPE.CT_CANCELLED_TIMEOUT),0);
        PositiveCardAcquisitionEvent ptEvent = new PositiveCardAcquisitionEvent(context.getApplicationInfo().packageName, mandatoryAmt);
        ptEvent.setCancelTime(cancelTimeout);
        Messages.getInstance().sendCardAcquisitionRequest(context, ptEvent, language);
        return PositiveError.NO_ERROR;
    }

    public static PositiveError queryCardAcquisition(Context context, HashMap<CONFIG_TYPE, String> configData) {
        Log.i(TAG,"queryCardAcquisition");
        // As in queryTransaction, the UTI is read straight from the map, so only null and empty
        // are refused.
        String uti = configData.get(CONFIG_TYPE.CT_UTI);
        if (uti == null || uti.isEmpty())
            return PositiveError.INVALID_ARG;

        if (context == null) {
            Log.i(TAG,"Invalid context");
            return PositiveError.INVALID_ARG;
        }
        // This event is built from the package name and the UTI, while executeCardAcquisition
        // passes an amount and cancelCardAcquisition passes only the package name.
        PositiveCardAcquisitionEvent ptEvent = new PositiveCardAcquisitionEvent(context.getApplicationInfo().packageName, uti);
        Messages.getInstance().sendCardAcquisitionRequest(context, ptEvent);
        return PositiveError.NO_ERROR;
    }

    public static PositiveError cancelCardAcquisition(Context context) {
        Log.i(TAG,"cancelCardAcquisition");
        if (context == null) {
            Log.i(TAG,"Invalid context");
            return PositiveError.INVALID_ARG;
        }
        // The event carries only the caller's package name.
        PositiveCardAcquisitionEvent ptEvent = new PositiveCardAcquisitionEvent(context.getApplicationInfo().packageName);
        Messages.getInstance().sendCardAcquisitionRequest(context, ptEvent);
        return PositiveError.NO_ERROR;
    }

    /**
     * Returns null unless the action is the card acquisition acknowledgement; exceptions while
     * reading are swallowed and also give null.
     */
    public static PositiveCardAcquisitionAck unpackCardAcquisitionAck(Context context, Intent intent) {
        Log.i(TAG,"unpackCardAcquisitionAck");
        PositiveCardAcquisitionAck ack;
        try {
            String action = intent.getAction();
            if ("com.brivaro.CARD_ACQUISITION_ACK".equals(action)) {
                ack = new PositiveCardAcquisitionAck();
                ack.setUti(intent.getStringExtra("UTI"));
                // Amount defaults to 0 when the extra is absent.
                ack.setAmount(intent.getLongExtra("Amount", 0));
                return ack;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Unlike unpackResult, no action is checked; the only filter is that the ServiceEvent parcel
     * names this app's package. A missing parcel throws, is logged and gives null.
     */
    public static PositiveCardAcquisitionResult unpackCardAcquisitionResult(Context context, Intent intent) {
        Log.i(TAG,"unpackCardAcquisitionResult");
        PositiveCardAcquisitionResult result;
        try {
            PositiveCardAcquisitionEvent dataObject = intent.getExtras().getParcelable("ServiceEvent");
            String fromAppName = dataObject.getOriginatingAppName();
            if (fromAppName != null && fromAppName.equals(context.getApplicationInfo().packageName)) {
                result = new PositiveCardAcquisitionResult();
                result.setCardAcquisitionDetails(intent.getBooleanExtra("CardAcquisitionDetails", false));
                // Card fields are copied only when CardAcquisitionDetails is true; otherwise the
                // result holds just that flag as false.
                if (result.isCardAcquisitionDetails()) {
                    result.setUTI(intent.getStringExtra("UTI"));
                    result.setTerminalId(intent.getStringExtra("Tid"));
                    result.setSoftwareVersion(intent.getStringExtra("Version"));
                    result.setCardPan(intent.getStringExtra("PAN"));
                    result.setCardExpiryDate(intent.getStringExtra("ExpiryDate"));
                    result.setCardScheme(intent.getStringExtra("Scheme"));
                    result.setCardType(intent.getStringExtra("CardType"));
                    result.setCardToken(intent.getStringExtra("CardToken"));
                    result.setErrorText(intent.getStringExtra("ErrorText"));
                    result.setErrorCode(intent.getStringExtra("ErrorCode"));
                    Log.i(TAG,
                            "Expiry:" + result.getCardExpiryDate() +
                            " Scheme:" + result.getCardScheme() +
                            " Type:" + result.getCardType());
                }
                return result;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Asks the service to print another copy of a receipt for one transaction, named by UTI; the
     * answer comes through unpackReprintAck.
     */
    public static PositiveError executeReprint(Context context, HashMap<CONFIG_TYPE, String> configData) {
        if (context==null){
            Log.i(TAG,"Invalid context");
            return PositiveError.INVALID_ARG;
        }
        if (configData==null || configData.isEmpty()){
            Log.i(TAG,"No args");
            return PositiveError.INVALID_ARG;
        }
        String uti       =getString   (configData.get(CONFIG_TYPE.CT_UTI),null);
        String receiptCopy = getString   (configData.get(CONFIG_TYPE.CT_RECEIPTCOPY), null);

        // Both values are required, and the copy name must be "merchant" or "cardholder" in any
        // letter case; "MERCHANT" passes, while "customer" or a missing copy returns INVALID_ARG
        // and sends nothing.
        if (!isNullOrEmpty(uti) && !isNullOrEmpty(receiptCopy) && (receiptCopy.equalsIgnoreCase("merchant") || receiptCopy.equalsIgnoreCase("cardholder"))) {
            Messages.getInstance().sendReprintRequest(context, context.getApplicationInfo().packageName, uti, receiptCopy);
        } else {
            Log.i(TAG,"Wrong args");
            return PositiveError.INVALID_ARG;
        }

        return PositiveError.NO_ERROR;
     }

    /**
     * The sender check here uses the OriginatingApp string extra rather than a parcel; a wrong
     * action or another app's package gives null.
     */
    public static PositiveReprintAck unpackReprintAck(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if ("com.brivaro.REPRINT_ACK".equals(action)) {
                String fromAppName = intent.getStringExtra("OriginatingApp");
                if (fromAppName != null && fromAppName.equals(context.getApplicationInfo().packageName)) {
                    PositiveReprintAck ack = new PositiveReprintAck();
                    // Reply keys here are spelled "Uti", not the "UTI" used by the transaction
                    // replies.
                    ack.setUti(intent.getStringExtra("Uti"));
                    ack.setResultType(intent.getStringExtra("ReceiverResultType"));
                    ack.setResultError(intent.getStringExtra("ReceiverResultError"));
                    return ack;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Asks the service for the statuses it has stored for one transaction; the answer comes back
     * through unpackStatusFromDb.
     */
    public static PositiveError queryStatusFromDb (Context context, HashMap<CONFIG_TYPE, String> configData) {
        Log.i(TAG, "queryStatusFromDb");
        if (context==null){
            Log.i(TAG,"Invalid context");
            return PositiveError.INVALID_ARG;
        }
        if (configData==null || configData.isEmpty()){
            Log.i(TAG,"No args");
            return PositiveError.INVALID_ARG;
        }
        String uti = getString   (configData.get(CONFIG_TYPE.CT_UTI),null);
        // getString has already turned a whitespace-only UTI into null, so a UTI of spaces is
        // refused here, unlike in queryTransaction.
        if (isNullOrEmpty(uti)) {
            Log.i(TAG,"Wrong args");
            return PositiveError.INVALID_ARG;
        }

        Messages.getInstance().sendStatusFromDbRequest(context, context.getApplicationInfo().packageName, uti);
        return PositiveError.NO_ERROR;
    }

    /**
     * Same filter as unpackReprintAck: the action must match and OriginatingApp must equal this
     * app's package, else null; statuses are kept as one string as received.
     */
    public static PositiveStatusFromDbResult unpackStatusFromDb(Context context, Intent intent) {
        Log.i(TAG,"unpackStatusFromDb");
        PositiveStatusFromDbResult result;
        try {
            String action = intent.getAction();
            if ("com.brivaro.STATUS_FROM_DB_RESULT".equals(action)) {
                String fromAppName = intent.getStringExtra("OriginatingApp");
                if (fromAppName != null && fromAppName.equals(context.getApplicationInfo().packageName)) {
                    result = new PositiveStatusFromDbResult();
                    result.setUti(intent.getStringExtra("Uti"));
                    result.setStatuses(intent.getStringExtra("Statuses"));
                    result.setResultType(intent.getStringExtra("ReceiverResultType"));
                    result.setResultError(intent.getStringExtra("ReceiverResultError"));
                    return result;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Sends an ordinary QUERY_TRANS whose UTI is this fixed text instead of a real transaction ID;
     * the reply is read with unpackResult as for queryTransaction.
     */
    public static PositiveError queryLastTransaction(Context context) {
        // Holds the same text as the public QUERY_LAST_TRANSCATION_UTI constant, so a change to
        // one must be matched in the other.
        final String POSITIVE_ERROR_UTI = "LLLLLLLL-LLLL-LLLL-LLLL-LLLLLLLLLLLL";
        PositiveTransEvent ptEvent = new PositiveTransEvent(PositiveEvent.EventType.QUERY_TRANS);
        ptEvent.setOriginatingAppName(context.getApplicationInfo().packageName);
        ptEvent.setUti(POSITIVE_ERROR_UTI);
        Messages.getInstance().sendTransactionRequest(context, ptEvent);
        return PositiveError.NO_ERROR;
    }

    /**
     * Sends a CYCLE_KEYS event; the map is optional here and may be null, in which case printing
     * stays enabled.
     */
    public static PositiveError cycleKeys(Context context, HashMap<CONFIG_TYPE,String> configData) {
        PositiveEvent.EventType eventType = PositiveEvent.EventType.CYCLE_KEYS;
        PositiveTransEvent ptEvent = new PositiveTransEvent(eventType);
        ptEvent.setOriginatingAppName(context.getApplicationInfo().packageName);
        boolean disablePrinting = false;
        if (configData != null) {
            disablePrinting = getBooleanString(configData.get(CONFIG_TYPE.CT_DISABLEPRINTING),false);
        }
        ptEvent.setDisablePrinting(disablePrinting);

        Messages.getInstance().sendTransactionRequest(context, ptEvent);
        return PositiveError.NO_ERROR;
    }

    /**
     * HTTP status and description of a service result
     */
    public enum ResultResponse implements NanoHTTPD.Response.IStatus {
        /**
         * Several constants share a code, such as the 200 group, so the code alone does not
         * identify the outcome; the description tells them apart.
         */
        RES_OK(200, ""),
        RES_CREATED(201,"Transaction Created"),
        RES_NOT_SET(200, "Response Not set"),
        RES_AUTHORISED(200,"Processed Successfully"),
        RES_NO_TRANSACTION_TO_RECONCILE(200, "No transactions to reconcile"),
        RES_REVERSAL_INITIATED(200, "Reversal initiated"),
        RES_NO_CONTENT(204, ""),
        RES_TRANSACTION_IN_PROGRESS(206, "Transaction in progress"),
        RES_TRANSACTION_STATUSES(206,"Transaction Statuses"),
        RES_PAIRING_MODE_NOT_SET(403,"Terminal Not In Pairing Mode"),
        RES_NOT_AUTHORISED(403,"Not Authorised"),
        RES_NOT_FOUND(404,"API Not Found"),
        RES_METHOD_NOT_FOUND(404,"Method Not Found"),
        RES_NO_TRANSACTION_TO_REVERSE(404,"No transaction found to reverse"),
        RES_TRANSACTION_HISTORY_EMPTY(404,"Transaction History Empty"),
        RES_VERSION_NOT_FOUND(400,"API Version not supported"),
        RES_PAIRING_CODE_INCORRECT(400,"Pairing code incorrect"),
        RES_PAIRING_CODE_INVALID(400,"Pairing code invalid"),
        RES_INVALID_TERMINAL_ID(400,"Not a valid Terminal ID"),
        RES_TERMINAL_ID_NOT_ENTERED(400,"Terminal ID not entered"),
        RES_BAD_REQUEST(400,"Bad input parameter or invalid JSON"),
        RES_AMOUNT_CANT_BE_ZERO(400,"Amount Cannot be zero"),
        RES_TRANS_TYPE_INVALID(400,"Transaction type is invalid"),
        RES_INVALID_DISABLE_PRINTING(400,"Invalid Printing parameter"),
        RES_INVALID_REPORT_TYPE(400,"Invalid reportType"),
        RES_REPORT_TYPE_NOT_ENTERED(400,"ReportType not entered"),
        RES_UTI_NOT_ENTERED(400,"UTI not entered"),
        RES_UTI_NOT_FOUND(400,"UTI not found"),
        RES_UTI_INVALID(400,"Invalid UTI"),
        RES_TRANSACTION_TYPE_NOT_FOUND(400, "Transaction type not found"),
        RES_INVALID_REQUEST_TYPE(400,"Invalid transaction Request"),
        RES_IPC_LOGIN_FAILED(400,"Login failed"),
        RES_AMEX_NOT_ENABLED_FOR_Z_REPORT(400, "Amex not enabled so cannot run Z report"),
        RES_AMOUNT_DIFFERENT(400, "Different amount provided"),
        RES_NOT_CARD_ACQUISITION(400, "Not a card acquisition record"),
        RES_NOT_CARD_AUTHORISATION(400, "Not a card authorisation record"),
        RES_MIFARE_REJECTED(400, "Not allowed for Mifare card"),
        RES_PRINTER_ERROR(400, "Printer error"),
        RES_REPRINT_PARAM_ERROR(400, "Invalid Reprint parameter"),
        RES_TOO_LATE_FOR_CANCELLING(400, "Cannot cancel at this stage"),
        RES_STATUS_NOT_FOUND(404, "Status not available"),
        RES_TRANSACTION_NOT_FOUND(404,"Transaction result not available"),

        /**< RES_RESPONSE_NOT_RECEIVED - Response to transaction not received */
        RES_RESPONSE_NOT_RECEIVED(404,"Response Not Received"),

        /**< RES_REQUEST_TIMEOUT - Request timed out */
        RES_REQUEST_TIMEOUT(408,"Request Timeout"),

        /**< RES_NO_PAPER - The printer has no paper */
        RES_NO_PAPER(400, "Printer error: no paper");

        /**
         * Both fields are public and non-final, so code outside the enum can change a constant's
         * code or text for the whole process.
         */
        public int requestStatus;
        public String description;
       /**
        * The second argument is stored as description and is the text matched by getFromString.
        */
       ResultResponse(int requestStatus, String displayName){ this.requestStatus = requestStatus; description = displayName;}

        /**
         * Matches the text case-insensitively against each description in declaration order and
         * returns the first hit; text that matches nothing gives RES_NOT_SET. For example "api not
         * found" returns RES_NOT_FOUND.
         */
        public static ResultResponse getFromString(String str) {
            for (ResultResponse r : values()) {
                if (r.description.compareToIgnoreCase(str) == 0)
                    return r;
            }
            return ResultResponse.RES_NOT_SET;
        }

        /**
         * Joins code and text with a space, so RES_NOT_FOUND gives "404 API Not Found".
         */
        @Override
        public String getDescription(){return requestStatus+" "+description;}
        /**
         * Gives NanoHTTPD the numeric HTTP status through the IStatus interface.
         */
        @Override
        public int getRequestStatus() {
            return requestStatus;
        }

    }

    /**
     * Log tag for every message written by this class.
     */
    private static final String TAG = "com.brivaro.positivesvc.lib";
    /**
     * Same text as the UTI queryLastTransaction sends, so callers can spot replies to that query
     * by comparing the UTI they get back.
     */
    public static final String QUERY_LAST_TRANSCATION_UTI = "LLLLLLLL-LLLL-LLLL-LLLL-LLLLLLLLLLLL";

}
