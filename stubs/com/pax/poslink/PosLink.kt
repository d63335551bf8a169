// Stand-in for the PAX POSLink SDK (not served by any registry here): the payment terminal. It is a
// payment service, so it answers every request unpaid (declined) unless the terminal behaviour is
// replaced, which only tests do.
package com.pax.poslink

import android.content.Context

class PosLink(private val context: Context) {
    @JvmField var PaymentRequest: PaymentRequest? = null
    @JvmField var PaymentResponse = PaymentResponse()
    var commSetting: CommSetting? = null
        private set
    var cancelled = false
        private set

    fun SetCommSetting(setting: CommSetting) {
        commSetting = setting
    }

    fun ProcessTrans(): ProcessTransResult {
        val request = PaymentRequest ?: return ProcessTransResult(ProcessTransResult.ProcessTransResultCode.ERROR, "No request")
        cancelled = false
        PaymentResponse = terminal(request)
        return ProcessTransResult()
    }

    fun CancelTrans() {
        cancelled = true
    }

    companion object {
        /** The terminal's answer to a request; by default every request is declined. */
        @JvmStatic
        var terminal: (PaymentRequest) -> PaymentResponse = ::decline

        @JvmStatic
        fun decline(request: PaymentRequest) = PaymentResponse().apply {
            ResultCode = "000100"
            ResultTxt = "DECLINED"
        }
    }
}
