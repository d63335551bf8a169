// Stand-in for the PAX POSLink SDK (not served by any registry here): asking for the card to be
// taken out, which warns once and then answers that it is out.
package com.pax.poslink.fullIntegration

import android.content.Context
import com.pax.poslink.CommSetting
import com.pax.poslink.aidl.BasePOSLinkCallback

object RemoveCard {
    class RemoveCardRequest

    class RemoveCardResponse(val resultCode: String, val resultTxt: String)

    interface RemoveCardCallback {
        fun onWarnRemoveCard()
    }

    @JvmStatic
    fun removeCard(
        context: Context,
        request: RemoveCardRequest,
        setting: CommSetting,
        callback: BasePOSLinkCallback<RemoveCardResponse>,
        callbacks: RemoveCardCallback,
    ) {
        Thread {
            callbacks.onWarnRemoveCard()
            callback.onFinish(RemoveCardResponse(FullIntegrationBase.OK, "OK"))
        }.start()
    }
}
