/*
 * Builds explicit intents that open one fixed external app's main activity with a "command" extra
 * (SALE, VOID, REFUND or TAX_LIST) plus amounts and identifiers as further extras. Each method
 * starts its intent for result on the given activity, using one of JaltatraHandler's request
 * codes. The reply then reaches that activity's onActivityResult, so the caller is expected to be
 * JaltatraHandler. The class holds no state between calls.
 */
package com.zalnotec.instore.payments.providers.jaltatra

import android.app.Activity
import android.content.Intent
import com.zalnotec.instore.payments.model.Payment
import com.zalnotec.instore.payments.model.Refund

class MPosInvocationManager {

    fun processPayment(
        payment: Payment,
        taxList: String?,
        activity: Activity
    ) {
        val intent = Intent().apply {
            setClassName(PACKAGE_NAME, ACTIVITY)
            action = Intent.ACTION_VIEW
            putExtra("command", "SALE")
            // The amount is sent as a Long, while a null taxList is still put as a null extra.
            putExtra("baseAmount", payment.amount.toLong())

            putExtra("tokenECR", payment.foreignTransactionId)
            putExtra("taxList", taxList)
            // The tip extra is added only when the payment has a tip, so the external app sees no
            // key rather than zero.
            payment.tipAmount?.let { putExtra("tipAmount", it) }
            putExtra("isoNumCode", "0340")
            // With CLEAR_TOP and SINGLE_TOP, if the target activity already runs in the task, the
            // activities above it are cleared and it receives this intent instead of being started
            // again.
            flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The result returns to this activity's onActivityResult, where JaltatraHandler routes this
        // code.
        activity.startActivityForResult(intent, JaltatraHandler.PROCESS_CHECKOUT_RESULT)
    }

    fun processRefund(
        refund: Refund,
        activity: Activity,
        isSecondAttempt: Boolean = false
    ) {
        // The first attempt voids the original transaction by its token. A second attempt sends a
        // plain REFUND for the amount instead, and a null refund.amount there throws
        // NullPointerException.
        val intent = if (isSecondAttempt) {
            Intent().apply {
                setClassName(PACKAGE_NAME, ACTIVITY)
                action = Intent.ACTION_VIEW
                putExtra("command", "REFUND")
                putExtra("baseAmount", refund.amount!!.toLong())
                flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
        } else {
            Intent().apply {
                setClassName(PACKAGE_NAME, ACTIVITY)
                action = Intent.ACTION_VIEW
                putExtra("command", "VOID")
                putExtra("tokenId", refund.foreignTransactionId)
                flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
        }
        activity.startActivityForResult(intent, JaltatraHandler.PROCESS_REFUND_RESULT)
    }

    fun getTaxList(activity: Activity) {
        // Unlike the sale and refund intents, this one carries only the command, with no action
        // and no flags.
        val intent = Intent().apply {
            setClassName(PACKAGE_NAME, ACTIVITY)
            putExtra("command", "TAX_LIST")
        }
        activity.startActivityForResult(intent, JaltatraHandler.PROCESS_TAX_LIST_RESULT)
    }

    companion object {
        const val PACKAGE_NAME = "com.jaltatra.posmultiplatform.pr_hn"
        const val ACTIVITY = "com.jaltatra.kinposconnect.MainActivity"
    }
}
