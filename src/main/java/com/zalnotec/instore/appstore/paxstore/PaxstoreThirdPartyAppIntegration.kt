/*
 * Connects the app to the store SDK: initialize passes the key and secret to storeSdk.init, and
 * only on success registers the inquirer and then calls onSuccess. On failure the RemoteException
 * goes to onFailure and no inquirer is registered. Both callbacks run before their log line.
 */
package com.zalnotec.instore.appstore.paxstore

import android.content.Context
import android.os.RemoteException
import android.util.Log
import com.zalnotec.instore.appstore.model.paxstore.PaxstoreCredentials
import com.pax.market.android.app.sdk.BaseApiService
import com.pax.market.android.app.sdk.StoreSdk
import java.lang.ref.WeakReference

class PaxstoreThirdPartyAppIntegration(context: Context, private val storeSdk: StoreSdk) {

    private val context: WeakReference<Context> = WeakReference(context.applicationContext)

    // Answered to the store's inquirer when it asks whether an update may be installed.
    var isUpdatingAllowed = true

    internal companion object {
        const val TAG = "PaxstoreIntegration"
    }

    fun initialize(
        credentials: PaxstoreCredentials,
        onSuccess: () -> Unit,
        onFailure: (failureException: RemoteException) -> Unit
    ) {
        storeSdk.init(context.get(), credentials.appKey, credentials.appSecret, object : BaseApiService.Callback {

            override fun initSuccess() {
                initInquirer()
                onSuccess.invoke()
                Log.i(TAG, "init success!")
            }

            override fun initFailed(e: RemoteException) {
                onFailure.invoke(e)
                Log.i(TAG, "init failed with exception: $e")
            }
        })
    }

    private fun initInquirer() {
        // The lambda reads isUpdatingAllowed each time it is asked, so later changes take effect
        // without registering again.
        storeSdk.initInquirer { isUpdatingAllowed }
    }
}
