// Stand-in for the PAX POSLink SDK (not served by any registry here): authorizing the card that was
// read, which asks for the PIN and answers with that card's EMV data.
package com.pax.poslink.fullIntegration

import android.content.Context
import com.pax.poslink.CommSetting
import com.pax.poslink.ProcessTransResult
import com.pax.poslink.aidl.BasePOSLinkCallback

class AuthorizeCard private constructor() : FullIntegrationBase() {
    class AuthorizeRequest {
        val fields = mutableMapOf<String, String>()

        fun setAmount(value: String) { fields["amount"] = value }
        fun setTagList(value: String) { fields["tagList"] = value }
        fun setKeySlot(value: String) { fields["keySlot"] = value }
        fun setPinBypassFlag(value: String) { fields["pinBypass"] = value }
    }

    class AuthorizeResponse(
        val resultCode: String,
        val resultTxt: String,
        val processTransResult: ProcessTransResult,
        val emvData: String,
    )

    fun interface AuthorizeCallback {
        fun onEnterPinStart()
    }

    companion object {
        private val instance = AuthorizeCard()

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun authorize(
            context: Context,
            request: AuthorizeRequest,
            setting: CommSetting,
            callback: BasePOSLinkCallback<AuthorizeResponse>,
            callbacks: AuthorizeCallback,
        ) = instance.onReaderThread {
            // The request, the setting and the abort state go unused here, and no PIN is taken:
            // onEnterPinStart is only signalled before answering with the EMV data of the card
            // InputAccount last read, whereas in the PAX SDK the terminal takes the PIN.
            val card = InputAccount.presented
            if (card == null) {
                callback.onFinish(AuthorizeResponse("100003", "NO CARD", ProcessTransResult(), ""))
            } else {
                callbacks.onEnterPinStart()
                callback.onFinish(AuthorizeResponse(OK, "OK", ProcessTransResult(), card.emvData))
            }
        }
    }
}
