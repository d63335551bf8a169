// Stand-in for the PAX POSLink SDK (not served by any registry here): the card slot's light, a
// device part, which keeps whether it is lit.
package com.pax.poslink.peripheries

import android.content.Context

class POSLinkIcc private constructor() {
    var lit = false
        private set

    fun light(on: Boolean) {
        lit = on
    }

    companion object {
        private val instance = POSLinkIcc()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
