/*
 * Supplies a coroutine exception handler that prints each uncaught failure to standard output,
 * tagged with the coroutine's name.
 */
package com.zalnotec.instore.util.coroutines

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName

val DefaultGlobalExceptionHandler: CoroutineExceptionHandler = object : CoroutineExceptionHandler,
  AbstractCoroutineContextElement(CoroutineExceptionHandler) {

  /**
   * Handle an exception caught by the coroutine.
   */
  override fun handleException(context: CoroutineContext, exception: Throwable) {
    // Coroutines without a CoroutineName in their context get the APP_SCOPE tag.
    val pluginName = context[CoroutineName]?.name ?: "APP_SCOPE"
    // The message part prints as null when the exception has none.
    println("${pluginName}, ${exception.message}, $exception")
  }
}
