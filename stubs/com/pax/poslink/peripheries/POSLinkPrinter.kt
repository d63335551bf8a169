// Stand-in for the PAX POSLink SDK (not served by any registry here): the terminal's printer, a
// device, which keeps each bitmap it was given to print.
package com.pax.poslink.peripheries

import android.content.Context
import android.graphics.Bitmap

class POSLinkPrinter private constructor() {
    val printed = mutableListOf<Bitmap>()

    interface PrintListener {
        fun onSuccess()
        fun onError(processResult: ProcessResult)
    }

    fun print(bitmap: Bitmap, cutMode: Int, listener: PrintListener) {
        printed += bitmap
        listener.onSuccess()
    }

    companion object {
        private val instance = POSLinkPrinter()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
