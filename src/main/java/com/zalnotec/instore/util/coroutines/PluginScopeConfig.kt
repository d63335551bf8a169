package com.zalnotec.instore.util.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * A list of required configuration values for application scopes using a shared [IDispatchers] container and [CoroutineExceptionHandler].
 */
interface PluginScopeConfig {
  /** Shared container for the main, default, IO and unconfined dispatchers */
  val dispatchers: IDispatchers<CoroutineDispatcher>
  /** Plugin specific [CoroutineDispatcher] */
  val pluginDispatcher: CoroutineDispatcher
  /** Plugin specific [CoroutineExceptionHandler] */
  val exceptionHandler: CoroutineExceptionHandler
}
