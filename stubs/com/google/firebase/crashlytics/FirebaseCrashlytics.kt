// Stand-in for Firebase Crashlytics (not served by any registry here): a plain crash-report service
// that keeps what it is told, with only the members this project calls.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    val recordedExceptions = mutableListOf<Throwable>()
    val customKeys = mutableMapOf<String, String>()
    var userId: String? = null
        private set

    fun recordException(throwable: Throwable) {
        recordedExceptions += throwable
    }

    fun setUserId(identifier: String) {
        userId = identifier
    }

    fun setCustomKey(key: String, value: String) {
        customKeys[key] = value
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
