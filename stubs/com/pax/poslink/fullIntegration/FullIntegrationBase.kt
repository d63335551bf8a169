// Stand-in for the PAX POSLink SDK (not served by any registry here): the terminal's card reader, a
// device. Its commands run on a thread of their own and answer through callbacks; the card that is
// read is the one a caller presents with InputAccount.presentCard.
package com.pax.poslink.fullIntegration

import java.util.concurrent.atomic.AtomicInteger

open class FullIntegrationBase {
    interface CurrentStepCallback {
        fun onSuccess()
        fun onFail(code: String?, msg: String?)
    }

    /** Reads are numbered as they start; abort() ends every read started up to its call. */
    private val started = AtomicInteger()

    private val abortedUpTo = AtomicInteger()

    fun abort() {
        abortedUpTo.accumulateAndGet(started.get(), ::maxOf)
    }

    /** Runs a read on a thread of its own, handing it that read's own abort state. */
    internal fun onReaderThread(block: (aborted: () -> Boolean) -> Unit) {
        val read = started.incrementAndGet()
        Thread { block { read <= abortedUpTo.get() } }.start()
    }

    companion object {
        const val OK = "000000"
        const val TIMEOUT = "100001"
        const val ABORTED = "100002"
    }
}
