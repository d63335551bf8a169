/*
 * Maps the IDispatchers slots onto the kotlinx Dispatchers singletons; PluginScopeConfigImpl uses
 * it as its default.
 */
package com.zalnotec.instore.util.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object DefaultSystemDispatchers : IDispatchers<CoroutineDispatcher> {
  /**
   * This getter reads Dispatchers.Main on every access, not once at object initialization.
   */
  override val main: CoroutineDispatcher get() = Dispatchers.Main
  override val default: CoroutineDispatcher = Dispatchers.Default
  override val io: CoroutineDispatcher = Dispatchers.IO
  override val unconfined: CoroutineDispatcher = Dispatchers.Unconfined
}
