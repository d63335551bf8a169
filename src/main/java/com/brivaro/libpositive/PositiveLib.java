package com.brivaro.libpositive;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brivaro.libpositive.events.PositiveEvent;
import com.brivaro.libpositive.events.PositiveTransEvent;
import com.brivaro.libpositive.messages.Messages;
import com.brivaro.libpositive.wrappers.PositiveTransResult;

import java.util.HashMap;

public class PositiveLib
{
    private static final String TAG = "com.brivaro.positivesvc.lib";

    /**
     * Version of library
     * @return the library version string
     */
    public static String getVersion() {
        return "1.0.0";
    }

    public static final String QUERY_LAST_TRANSCATION_UTI = "LLLLLLLL-LLLL-LLLL-LLLL-LLLLLLLLLLLL";

    public static final String TRANSACTION_TYPE_SALE = "SaleAuto";
    public static final String TRANSACTION_TYPE_REFUND = "RefundAuto";
    public static final String TRANSACTION_TYPE_CASHBACK = "CashbackAuto";
    public static final String TRANSACTION_TYPE_CARD_AUTH = "CardAuthAuto";
    public static final String TRANSACTION_TYPE_CARD_SETTLEMENT = "CardSettlementAuto";
    public static final String TRANSACTION_TYPE_REVERSAL = "ReversalAuto";

    /**
     * Launches Positive terminal to perform the transaction. If the transaction is authorised the
     * service will notify the calling application using broadcast intent "com.brivaro.TRANSACTION_RESULT". To
     * receive these intents your application must register class similar to the example
     * <br>
     * <br>
     * private BroadcastReceiver receiver = new BroadcastReceiver() <br>
     * { <br>
     &nbsp;&nbsp;&nbsp;public void onReceive(Context context, Intent intent)<br>
     {<br>
        &nbsp;&nbsp;&nbsp;PositiveTransResult pr = PositiveLib.unpackResult(context,intent);<br>
        &nbsp;&nbsp;&nbsp;if(pr != null) {<br>
            &nbsp;&nbsp;&nbsp;int amount = pr.getAmountTrans(); int receipt = pr.getReceiptNumber();<br>
            &nbsp;&nbsp;&nbsp;...<br>
         &nbsp;&nbsp;&nbsp;}<br>
        &nbsp;&nbsp;&nbsp;String s = intent.getAction();<br>
        &nbsp;&nbsp;&nbsp;if(s != null)<br>
        &nbsp;&nbsp;&nbsp;{<br>
            &nbsp;&nbsp;&nbsp;...<br>
        &nbsp;&nbsp;&nbsp;}<br>
     &nbsp;&nbsp;&nbsp;}<br>
 } ;<br>
 <br>
 IntentFilter filter = new IntentFilter() ;<br>
 <br>
 filter.addAction("com.brivaro.TRANSACTION_RESULT");<br>
 <br>
 registerReceiver(receiver, filter); // Register for above intents.<br>
 * @param context - context
 * @param amountMinorCurrency - amount
 * @param transType - one of TRANSACTION_TYPE_SALE, TRANSACTION_TYPE_REFUND,
 * TRANSACTION_TYPE_CARD_SETTLEMENT or TRANSACTION_TYPE_CARD_AUTH
 * @param parameters - a HashMap<String,String> of addition optional parameters which can include one or more of the following.
 * TID - The ID of the terminal to route the transaction to
 * MID - The Merchant ID to route the transaction to
 * APPNAME - The name of the application
 * DEPARTMETID - Identifies a department
 * USERID - Identifies the user
 * USERPWD - Password for USERID
 * REFERENCE - A string used to identify the transaction (sent in upper case)
 * @return true if arguments OK
 */
    public static boolean runTrans(Context context, int amountMinorCurrency,String transType,HashMap<String,String> parameters)
    {
        if(context == null)
        {
            Log.i(TAG,"Invalid context");
            return false;
        }
        if(amountMinorCurrency < 0)
        {
            Log.i(TAG,"Invalid amount");
            return false;
        }
        if(transType.length() < 0
                ||
                (transType.equals(TRANSACTION_TYPE_SALE) == false &&
                        transType.equals(TRANSACTION_TYPE_REFUND) == false &&
                        transType.equals(TRANSACTION_TYPE_CARD_AUTH) == false &&
                        transType.equals(TRANSACTION_TYPE_CARD_SETTLEMENT) == false))
        {
            Log.i(TAG, "Invalid transType");
            return false;
        }
        String TID = "";
        String MID = "";
        String APPNAME = "";
        String DEPARTMETID = "";
        String USERID = "";
        String USERPWD = "";
        String REFERENCE = "";

        if(parameters != null)
        {
            TID = parameters.get("TID");
            MID = parameters.get("MID");
            APPNAME = parameters.get("APPNAME");
            DEPARTMETID = parameters.get("DEPARTMETID");
            USERID = parameters.get("USERID");
            USERPWD = parameters.get("USERPWD");
            REFERENCE = parameters.get("REFERENCE");
        }
        PositiveTransEvent event = new PositiveTransEvent(PositiveEvent.EventType.RUN_TRANS,true,amountMinorCurrency,transType,
                                                    0,
                                                context.getApplicationInfo().packageName,
                                                TID,
                                                MID,
                                                APPNAME);
        event.setDepartmentId(DEPARTMETID);
        event.setUserId(USERID);
        event.setUserPwd(USERPWD);
        event.setReference(REFERENCE != null ? REFERENCE.toUpperCase() : "");
        Messages.getInstance().sendTransactionRequest(context,event);

        return true;
    }
    /**
     * Launches Positive terminal to perform the transaction. If the transaction is authorised the
     * service will notify the calling application using broadcast intent "com.brivaro.TRANSACTION_RESULT".  To
     * receive these intents your application must register the specific broadcast intent "com.brivaro.TRANSACTION_RESULT"
     *
     * @param context - context
     * @param amountMinorCurrency - amount
     * @param transType - one of TRANSACTION_TYPE_SALE, TRANSACTION_TYPE_REFUND,
     * TRANSACTION_TYPE_CARD_SETTLEMENT or TRANSACTION_TYPE_CARD_AUTH
     * @return - true if arguments OK
     */
    public static boolean runTrans(Context context, int amountMinorCurrency,String transType)
    {
        return runTrans(context,amountMinorCurrency,transType,null);
    }



    /**
     * Cancel transaction currently running in the Positive service. This will cause the
     * Positive service to send an intent of type "com.brivaro.TRANSACTION_RESULT" with the
     * appropriate error message.
     * @param context - context - pass this to library to ensure service knows intent source
     * @return - true if arguments OK
     */
    public static boolean cancelTrans(Context context)
    {
       if(context == null)
       {
           Log.i(TAG,"Invalid context");
           return false;
       }
        PositiveTransEvent event = new PositiveTransEvent(PositiveEvent.EventType.CANCEL_TRANS,false,0,"",0,
                context.getApplicationInfo().packageName,
                "",
                "",
                "");
        Messages.getInstance().sendTransactionRequest(context,event);
        return true ;
    }

    /**
     * Makes an enquiry of a stored transaction.  The enquiry results are sent as an intent of type
     * "com.brivaro.TRANSACTION_RESULT".
     * A UTI may be queried using the constant PositiveLib.QUERY_LAST_TRANSCATION_UTI to deliver
     * the last transaction by the caller.
     * @param context - caller's context
     * @param uti - uti in the format for example A50F8CB6-2E8B-4060-AF78-0D5B1IOB4D14 or alternatively use
     * the constant PositiveLib.QUERY_LAST_TRANSCATION_UTI to deliver the last transaction by the caller.
     * @return - true if enquiry request sent to Positive terminal service
     */
    public static boolean queryTrans(Context context,String uti)
    {
        if(context == null)
        {
            Log.i(TAG,"Invalid context");
            return false;
        }

        PositiveTransEvent transEvent = new PositiveTransEvent(PositiveEvent.EventType.QUERY_TRANS);
        transEvent.setOriginatingAppName(context.getApplicationInfo().packageName);
        transEvent.setUti(uti);

        Messages.getInstance().sendTransactionRequest(context,transEvent);
        return true;
    }

    /**
     * Issues a reversal of a previous transaction.
     * @param context - context of caller
     * @param amountMinorCurrency - This must match the amount of the original transaction
     * @param receiptNumber - the receipt number returned from the original transaction in "com.brivaro.TRANSACTION_RESULT"
     * @param uti -  If a value other than null this parameter must have the UTI value obtained from the
     * transaction's enquiry. Leave as a null to use the receiptNumber
     * @param disablePrinting - true to disable printing of the reversal receipt
     * @param silent - true to send the reversal as a silent transaction
     * @return - true if request ok false otherwise
     */
    public static boolean runReversal(Context context,
            int amountMinorCurrency, int receiptNumber, String uti,
            boolean disablePrinting, boolean silent) {
        if (context == null) {
            Log.i(TAG, "Invalid context");
            return false;
        }
        if (amountMinorCurrency < 0) {
            Log.i(TAG, "Invalid amount");
            return false;
        }
        PositiveTransEvent event = null;
        if (silent) {
            event = new PositiveTransEvent(
                    PositiveEvent.EventType.RUN_TRANS_SILENT, true,
                    amountMinorCurrency, TRANSACTION_TYPE_REVERSAL,
                    receiptNumber, context.getApplicationInfo().packageName, "",
                    "", "");
        } else {
            event = new PositiveTransEvent(PositiveEvent.EventType.RUN_TRANS,
                    true, amountMinorCurrency, TRANSACTION_TYPE_REVERSAL,
                    receiptNumber, context.getApplicationInfo().packageName, "",
                    "", "");
        }
        event.setDisablePrinting(disablePrinting);
        if (uti != null)
            event.setUti(uti);
        Messages.getInstance().sendTransactionRequest(context, event);
        return true;
    }

    /**
     * Issues a reversal of the transaction referred to by the receipt number on the paper thermal printed
     * receipt.
     * @param context - context of caller
     * @param amountMinorCurrency - the amount paid
     * @param receiptNumber - the receipt number of the original transaction
     * @return - true if request ok false otherwise
     */

    public static boolean runReversal(Context context,int amountMinorCurrency,int receiptNumber)
    {
        if(receiptNumber < 0)
        {
            Log.i(TAG, "Invalid receipt number");
            return false;
        }
        return  runReversal(context,amountMinorCurrency,receiptNumber,null,false,false);
    }

    /**
     * Issues a reversal of the transaction referred to by the previously supplied UTI.
     * @param context - context of caller
     * @param amountMinorCurrency - the amount paid
     * @param uti - the UTI of the original transaction
     * @param disablePrinting - true to disable printing of the reversal receipt
     * @param silent - true to send the reversal as a silent transaction
     * @return - true if request ok false otherwise
     */
    public static boolean runReversal(Context context,int amountMinorCurrency,String uti,boolean disablePrinting, boolean silent)
    {
        if (uti == null || uti.length() == 0) {
            Log.i(TAG, "Invalid receipt UTI");
            return false;
        }
        return runReversal(context,amountMinorCurrency,0,uti,disablePrinting,silent);
    }

    /**
     * Unpacks the parcelled results plus receipt number from the intent send by the Positive service to
     * the caller.
     * @param context - caller context
     * @param intent - intent received from "com.brivaro.TRANSACTION_RESULT"
     * @return (if calling application's packageName does not match the originating app name of the
     * PositiveTransEvent in the intent then the function returns null)
     */
    public static PositiveTransResult unpackResult(Context context,Intent intent)
    {
        try {
            if ("com.brivaro.TRANSACTION_RESULT".equals(intent.getAction())) {
                PositiveTransEvent transEvent = intent.getExtras().<PositiveTransEvent>getParcelable("ServiceEvent");
                if(transEvent.getOriginatingAppName() != null && transEvent.getOriginatingAppName().equals(context.getApplicationInfo().packageName)) {
                    PositiveTransResult result = new PositiveTransResult();
                    result.setAmountTrans((int) transEvent.getAmount());
                    result.setTransType(transEvent.getTransType());
                    result.setTransApproved(intent.getBooleanExtra("Approved", false));
                    result.setReceiptNumber(intent.getIntExtra("ReceiptNumber", 0));
                    result.setRetrievalReferenceNumber(intent.getStringExtra("RRN"));
                    Log.i(TAG, result.getTransType() +
                            "(" + result.getAmountTrans() + ")" + " Result: " + (result.isTransApproved() == true ? "Approved" : "Declined") +
                            " RRN:" + result.getRetrievalReferenceNumber() + " receipt number:" + result.getReceiptNumber());
                    return result ;
                }
             }
        }
        catch (Exception e)
        {
            // malformed or foreign intents yield no result
        }
        return null ;
    }

    /**
     * Request a transaction query from the Positive service for the last transaction
     * by the caller, using the constant PositiveLib.QUERY_LAST_TRANSCATION_UTI.
     * The service response is to post an intent of type "com.brivaro.TRANSACTION_RESULT".
     * @param context - caller's context
     * @return - true if query request sent to Positice terminal service
     */
    public static boolean queryLastTrans(Context context)
    {
        if(context == null)
        {
            Log.i(TAG,"Invalid context");
            return false;
        }
        PositiveTransEvent transEvent = new PositiveTransEvent(PositiveEvent.EventType.QUERY_TRANS);
        transEvent.setOriginatingAppName(context.getApplicationInfo().packageName);
        transEvent.setUti(PositiveLib.QUERY_LAST_TRANSCATION_UTI);
        Messages.getInstance().sendTransactionRequest(context,transEvent);
        return true;
    }
}
