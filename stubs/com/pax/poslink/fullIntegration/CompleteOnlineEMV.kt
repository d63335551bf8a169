// Stand-in for the PAX POSLink SDK (not served by any registry here): giving the card the host's
// answer, after which the card's EMV data is answered again.
package com.pax.poslink.fullIntegration

import android.content.Context
import com.pax.poslink.CommSetting
import com.pax.poslink.ProcessTransResult

object CompleteOnlineEMV {
    class CompleteOnlineEMVRequest {
        val fields = mutableMapOf<String, String>()

        fun setOnlineAuthorizationResult(value: String) { fields["onlineAuthorizationResult"] = value }
        fun setResponseCode(value: String) { fields["responseCode"] = value }
    }

    class CompleteOnlineEMVResponse(
        val resultCode: String,
        val resultTxt: String,
        val processTransResult: ProcessTransResult,
        val emvData: String,
    )

    @JvmStatic
    fun completeOnlineEMV(context: Context, request: CompleteOnlineEMVRequest, setting: CommSetting): CompleteOnlineEMVResponse {
        val card = InputAccount.presented
            ?: return CompleteOnlineEMVResponse("100003", "NO CARD", ProcessTransResult(), "")
        return CompleteOnlineEMVResponse(FullIntegrationBase.OK, "OK", ProcessTransResult(), card.emvData)
    }
}
