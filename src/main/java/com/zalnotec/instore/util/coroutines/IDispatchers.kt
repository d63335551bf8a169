package com.zalnotec.instore.util.coroutines

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Interface for coroutine dispatchers to use the application
 */
interface IDispatchers<out DispatcherT : CoroutineDispatcher> {
  /** Interact with the UI */
  val main: DispatcherT

  /** Run CPU-intensive operations on background threads taking advantage of multiple cores */
  val default: DispatcherT

  /** Perform blocking IO operations */
  val io: DispatcherT

  /** Not confined to any specific thread */
  val unconfined: DispatcherT
}
