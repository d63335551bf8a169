// Stand-in for the PAX POSLink SDK (not served by any registry here): reading a card's account. The
// reader waits for the card a caller presents, passes on the card events that come with it and
// answers with the card's data.
package com.pax.poslink.fullIntegration

import android.content.Context
import com.pax.poslink.CommSetting
import com.pax.poslink.ProcessTransResult
import com.pax.poslink.aidl.BasePOSLinkCallback
import java.util.concurrent.LinkedBlockingQueue

class InputAccount private constructor() : FullIntegrationBase() {
    class InputAccountRequest {
        val fields = mutableMapOf<String, String>()

        fun setAmount(value: String) { fields["amount"] = value }
        fun setEdcType(value: String) { fields["edcType"] = value }
        fun setTransType(value: String) { fields["transType"] = value }
        fun setMagneticSwipeEntryFlag(value: String) { fields["magneticSwipeEntry"] = value }
        fun setManualEntryFlag(value: String) { fields["manualEntry"] = value }
        fun setContactlessEntryFlag(value: String) { fields["contactlessEntry"] = value }
        fun setContactEMVEntryFlag(value: String) { fields["contactEMVEntry"] = value }
        fun setFallbackSwipeEntryFlag(value: String) { fields["fallbackSwipeEntry"] = value }
        fun setFallbackInsertEntryFlag(value: String) { fields["fallbackInsertEntry"] = value }
        fun setExpiryDatePrompt(value: String) { fields["expiryDatePrompt"] = value }
        fun setCVVPrompt(value: String) { fields["cvvPrompt"] = value }
        fun setZipPrompt(value: String) { fields["zipPrompt"] = value }
        fun setEncryptionFlag(value: String) { fields["encryption"] = value }
        fun setKeySLot(value: String) { fields["keySlot"] = value }
        fun setTagList(value: String) { fields["tagList"] = value }
    }

    class InputAccountResponse(
        val resultCode: String = OK,
        val resultTxt: String = "OK",
        val processTransResult: ProcessTransResult = ProcessTransResult(),
        val entryMode: String? = null,
        val cardholder: String = "",
        val expiry: String = "",
        val serviceCode: String = "",
        val maskedPAN: String = "",
        val ksn: String = "",
        val emvData: String = "",
        val encryptedSensitiveTLVData: String = "",
        val track2Data: String = "",
    )

    interface CardEventListener {
        fun onEvent(event: String)
    }

    abstract class InputAccountCallbackCompat {
        open fun onInputAccountStart() {}
        open fun onEnterExpiryDate() {}
        open fun onEnterZip() {}
        open fun onEnterCVV() {}
        open fun onSelectEMVApp(emvApps: List<String>?) {}
        open fun onProcessing(code: String?, message: String?) {}
        open fun onWarnRemoveCard() {}
    }

    /** A card as the reader sees it: its data, and the card events that come before the answer. */
    class PresentedCard(val response: InputAccountResponse, val events: List<String>)

    private var cardEventListener: CardEventListener? = null

    /** What was keyed in at the reader's prompts, by prompt. */
    val entered = mutableMapOf<String, String>()

    var lastRequest: InputAccountRequest? = null
        private set

    fun handleInputAccount(param: Any?, listener: CardEventListener?) {
        cardEventListener = listener
    }

    private fun enter(prompt: String, value: String, callback: CurrentStepCallback?) {
        entered[prompt] = value
        callback?.onSuccess()
    }

    fun handleInputExpiry(value: String, callback: CurrentStepCallback?) = enter("expiry", value, callback)
    fun handleInputZip(value: String, callback: CurrentStepCallback?) = enter("zip", value, callback)
    fun handleInputCVV(value: String, callback: CurrentStepCallback?) = enter("cvv", value, callback)
    fun handleSelectEMVApp(value: String, callback: CurrentStepCallback?) = enter("emvApp", value, callback)

    private fun read(
        setting: CommSetting,
        callback: BasePOSLinkCallback<InputAccountResponse>,
        callbacks: InputAccountCallbackCompat,
    ) = onReaderThread { aborted ->
        callbacks.onInputAccountStart()
        val timeoutMs = setting.timeOut.toLongOrNull() ?: DEFAULT_TIMEOUT_MS
        val end = System.currentTimeMillis() + timeoutMs
        var card: PresentedCard? = null
        // The abort state is checked before each take, so a read that was aborted takes no card.
        while (card == null && !aborted() && System.currentTimeMillis() < end) {
            card = cards.poll()
            if (card == null) Thread.sleep(POLL_MS)
        }
        when {
            card != null -> {
                card.events.forEach { cardEventListener?.onEvent(it) }
                presented = card.response
                callback.onFinish(card.response)
            }
            aborted() -> callback.onFinish(InputAccountResponse(ABORTED, "ABORTED"))
            else -> callback.onFinish(InputAccountResponse(TIMEOUT, "TIMEOUT"))
        }
    }

    companion object {
        private const val DEFAULT_TIMEOUT_MS = 60000L
        private const val POLL_MS = 20L
        private val instance = InputAccount()
        private val cards = LinkedBlockingQueue<PresentedCard>()

        /** The card most recently read, whose EMV data the later commands answer with. */
        @Volatile
        var presented: InputAccountResponse? = null
            private set

        @JvmStatic
        fun getInstance() = instance

        /** Presents a card to the reader, as a person would dip, tap or swipe it. */
        @JvmStatic
        fun presentCard(response: InputAccountResponse, vararg events: String) {
            cards.add(PresentedCard(response, events.toList()))
        }

        @JvmStatic
        fun inputAccountWithEMV(
            context: Context,
            request: InputAccountRequest,
            setting: CommSetting,
            callback: BasePOSLinkCallback<InputAccountResponse>,
            callbacks: InputAccountCallbackCompat,
        ) {
            instance.lastRequest = request
            instance.read(setting, callback, callbacks)
        }
    }
}
