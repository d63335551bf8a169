/*
 * Receives the terminal app's transaction broadcasts and forwards them to the PositiveProvider
 * that registered it. Only result broadcasts drive completion: the library unpacks them, and the
 * TransResponse extra decides between handleResult and handleUnknownError, with found results
 * first logged field by field.
 */
package com.zalnotec.instore.payments.providers.positive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.brivaro.libpositive.PosIntegrate
import com.brivaro.libpositive.wrappers.PositiveTransResult

class PositiveProviderResultReceiver(private val positiveProvider: PositiveProvider) : BroadcastReceiver() {

    /**
     * A null intent is ignored, and any exception thrown while handling is caught and discarded,
     * so nothing propagates out of onReceive.
     */
    override fun onReceive(context: Context, intent: Intent?) = try {
        if (intent != null) {
            handleIntent(context, intent)
        } else Unit
    } catch (e: Exception) {
    }

    private fun handleIntent(context: Context, intent: Intent) {
        // Pass this Intent to the library receiver for parsing to see if it is a result from the
        // module and return in a wrapper class.
        if ("com.brivaro.TRANSACTION_RESULT" == intent.action) {
            // If the library cannot unpack the intent, this returns without calling the provider,
            // so the receiver stays registered and this broadcast does not complete the pending
            // operation.
            val result = PosIntegrate.unpackResult(context, intent) ?: return
            // The extra defaults to false when it is absent, so a result intent without it takes
            // the unknown-error path.
            val transactionFound: Boolean = intent.getBooleanExtra("TransResponse", false)
            if (transactionFound) {
                printDebugLog(result)
                positiveProvider.handleResult(result)
            } else {
                Log.i("PositiveProvider", "Transaction not found. Sending error...")
                positiveProvider.handleUnknownError()
            }
        }
        if ("com.brivaro.TRANSACTION_STATUS" == intent.action) {
            intent.getStringExtra("StatusEvent")
        }
    }

    /**
     * The general fields (type, amount, flags, error data, terminal and merchant IDs, version) are
     * always logged.
     */
    private fun printDebugLog(result: PositiveTransResult) {
        Log.i("PositiveProvider", "Transaction Type " + result.transType)
        Log.i("PositiveProvider", "UTI " + result.uti)
        Log.i("PositiveProvider", "Amount " + result.amountTrans)
        Log.i("PositiveProvider", "Approved " + result.isTransApproved)
        Log.i("PositiveProvider", "Cancelled " + result.isTransCancelled)
        Log.i("PositiveProvider", "Error " + result.error)
        Log.i("PositiveProvider", "Error Code " + result.errorCode)
        Log.i("PositiveProvider", "Error Text " + result.errorText)
        Log.i("PositiveProvider", "SigRequired " + result.isCvmSigRequired)
        Log.i("PositiveProvider", "PINVerified " + result.isCvmPinVerified)
        Log.i("PositiveProvider", "Currency " + result.transCurrencyCode)
        Log.i("PositiveProvider", "Tid " + result.terminalId)
        Log.i("PositiveProvider", "Mid " + result.merchantId)
        Log.i("PositiveProvider", "Version " + result.softwareVersion)

        // Receipt, reference, code and card fields are logged only when the result carries
        // transaction details.
        if (result.isTransDetails) {
            Log.i("PositiveProvider", "Transaction Details:")
            Log.i("PositiveProvider", "ReceiptNumber " + result.receiptNumber)
            Log.i("PositiveProvider", "RRN " + result.retrievalReferenceNumber)
            Log.i("PositiveProvider", "ResponseCode " + result.responseCode)
            Log.i("PositiveProvider", "Stan " + result.stan)
            Log.i("PositiveProvider", "AuthCode " + result.authorisationCode)
            Log.i("PositiveProvider", "MerchantTokenId " + result.merchantTokenId)
            val cardType = result.cardType
            Log.i("PositiveProvider", "CardType = $cardType")
            // EMV data is logged only for the "EMV" and "CTLS" card types.
            if (cardType == "EMV" || cardType == "CTLS") {
                Log.i("PositiveProvider", "AID " + result.emvAid)
                Log.i("PositiveProvider", "TSI " + result.emvTsi)
                Log.i("PositiveProvider", "TVR " + result.emvTvr)
                Log.i("PositiveProvider", "CryptogramType " + result.emvCryptogramType)
            }
            Log.i("PositiveProvider", "StartDate " + result.cardStartDate)
            Log.i("PositiveProvider", "Scheme " + result.cardScheme)
            Log.i("PositiveProvider", "PSN " + result.cardPanSequenceNumber)
        }
    }
}
