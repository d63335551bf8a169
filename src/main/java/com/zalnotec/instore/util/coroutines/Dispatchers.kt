/*
 * Runs a block once per dispatcher, in the order main, default, io, unconfined.
 */
package com.zalnotec.instore.util.coroutines

import kotlinx.coroutines.CoroutineDispatcher

inline fun <DispatcherT : CoroutineDispatcher> IDispatchers<DispatcherT>.forEach(block: (DispatcherT) -> Unit) {
  block(main)
  block(default)
  block(io)
  block(unconfined)
}
