// Stand-in for the PAXSTORE SDK (not served by any registry here): the answer to the store's init.
package com.pax.market.android.app.sdk

import android.os.RemoteException

object BaseApiService {
    interface Callback {
        fun initSuccess()
        fun initFailed(e: RemoteException)
    }
}
