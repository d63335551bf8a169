// Stand-in for the PAXSTORE SDK (not served by any registry here), the terminal's app store: init
// answers at once (refused without a context, key or secret) and the store keeps the inquirer the
// app registers, so whether an update may be installed can be asked.
package com.pax.market.android.app.sdk

import android.content.Context
import android.os.RemoteException

class StoreSdk private constructor() {
    fun interface UpdateInquirer {
        fun isUpdateAllowed(): Boolean
    }

    var inquirer: UpdateInquirer? = null
        private set

    fun init(context: Context?, appKey: String, appSecret: String, callback: BaseApiService.Callback) {
        if (context == null || appKey.isBlank() || appSecret.isBlank()) {
            callback.initFailed(RemoteException("The store refused the app's key or secret"))
        } else {
            callback.initSuccess()
        }
    }

    fun initInquirer(inquirer: UpdateInquirer) {
        this.inquirer = inquirer
    }

    companion object {
        private val instance = StoreSdk()

        @JvmStatic
        fun getInstance() = instance
    }
}
