// Stand-in for the SumUp merchant SDK (not served by any registry here): the SDK's start.
package com.sumup.merchant.reader.api

import android.content.Context

object SumUpState {
    var context: Context? = null
        private set

    @JvmStatic
    fun init(context: Context) {
        this.context = context.applicationContext
    }
}
