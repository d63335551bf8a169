/*
 * Supplies a PluginScopeConfig whose defaults are SystemDispatchers, its default dispatcher for
 * plugin work, and GlobalExceptionHandler, which logs to Logcat and Crashlytics; each default can
 * be overridden.
 */
package com.zalnotec.instore.util.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler

class AndroidPluginScopeConfigImpl(
  override val dispatchers: IDispatchers<CoroutineDispatcher> = SystemDispatchers,
  override val pluginDispatcher: CoroutineDispatcher = SystemDispatchers.default,
  override val exceptionHandler: CoroutineExceptionHandler = GlobalExceptionHandler
) : PluginScopeConfig
