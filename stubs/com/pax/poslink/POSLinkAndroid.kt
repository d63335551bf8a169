// Stand-in for the PAX POSLink SDK (not served by any registry here): binding to the terminal's
// service, which only keeps the settings it was started with.
package com.pax.poslink

import android.content.Context

object POSLinkAndroid {
    var commSetting: CommSetting? = null
        private set

    @JvmStatic
    fun init(context: Context, setting: CommSetting) {
        commSetting = setting
    }
}
