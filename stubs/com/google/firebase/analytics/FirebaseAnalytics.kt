// Stand-in for Firebase Analytics (not served by any registry here): a plain analytics service that
// keeps what it is told, with only the members this project calls.
package com.google.firebase.analytics

import android.content.Context

class FirebaseAnalytics private constructor() {
    val userProperties = mutableMapOf<String, String?>()
    var userId: String? = null
        private set

    fun setUserId(id: String?) {
        userId = id
    }

    fun setUserProperty(name: String, value: String?) {
        userProperties[name] = value
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
