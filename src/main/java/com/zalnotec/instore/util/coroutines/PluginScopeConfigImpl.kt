/*
 * Supplies a PluginScopeConfig whose defaults are DefaultSystemDispatchers, its default dispatcher
 * for plugin work, and DefaultGlobalExceptionHandler, which prints to stdout; each default can be
 * overridden.
 */
package com.zalnotec.instore.util.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler

class PluginScopeConfigImpl(
  override val dispatchers: IDispatchers<CoroutineDispatcher> = DefaultSystemDispatchers,
  override val pluginDispatcher: CoroutineDispatcher = DefaultSystemDispatchers.default,
  override val exceptionHandler: CoroutineExceptionHandler = DefaultGlobalExceptionHandler
) : PluginScopeConfig
