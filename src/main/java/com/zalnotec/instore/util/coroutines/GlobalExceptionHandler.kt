/*
 * Supplies an Android coroutine exception handler that logs each failure to Logcat under the
 * coroutine's name, then records it in Firebase Crashlytics; AppScope and
 * AndroidPluginScopeConfigImpl use it.
 */
package com.zalnotec.instore.util.coroutines

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName

/**
 * Reports the exception as a non-fatal event through the Crashlytics singleton.
 */
fun logCrashlytics(exception: Throwable) {
  val crashlytics = FirebaseCrashlytics.getInstance()
  crashlytics.apply {
    recordException(exception)
  }
}
val GlobalExceptionHandler: CoroutineExceptionHandler = object : CoroutineExceptionHandler,
  AbstractCoroutineContextElement(CoroutineExceptionHandler) {

  /**
   * Handle an exception caught by the coroutine.
   */
  override fun handleException(context: CoroutineContext, exception: Throwable) {
    // A missing CoroutineName falls back to the APP_SCOPE log tag.
    val pluginName = context[CoroutineName]?.name ?: "APP_SCOPE"
    Log.e(pluginName, exception.message, exception)
    logCrashlytics(exception)
  }
}
