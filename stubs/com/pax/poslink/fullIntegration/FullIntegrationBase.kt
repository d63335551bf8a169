// Stand-in for the PAX POSLink SDK (not served by any registry here): the terminal's card reader, a
// device. Its commands run on a thread of their own and answer through callbacks; the card that is
// read is the one a caller presents with InputAccount.presentCard.
package com.pax.poslink.fullIntegration

open class FullIntegrationBase {
    interface CurrentStepCallback {
        fun onSuccess()
        fun onFail(code: String?, msg: String?)
    }

    @Volatile
    protected var aborted = false

    fun abort() {
        aborted = true
    }

    internal fun onReaderThread(block: () -> Unit) {
        aborted = false
        Thread(block).start()
    }

    companion object {
        const val OK = "000000"
        const val TIMEOUT = "100001"
        const val ABORTED = "100002"
    }
}
