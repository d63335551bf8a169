package com.zalnotec.instore.kardreader.magtek.common

import android.content.Context
import android.os.Message
import android.util.Log
import com.zalnotec.instore.util.result.Result
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.math.min
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking

class MTSCRAWrapper @Inject constructor(
  @ApplicationContext val context: Context
)  {

  /**
   * Blocks the calling thread until the command returns.
   */
  fun blockingRunCommand(command: String, extended: Boolean): Result<String, CommandError> = runBlocking {
    val runner = if (extended) ::runExtendedCommand else ::runCommand
    runner(command)
  }

  // Runs the command up to maxRetries - 1 times with a doubling delay (capped at maxDelay),
  // stopping at the first result that is not a Busy error.
  suspend fun retryCommand(
    baseDelayMs: Long,
    maxRetries: Int,
    maxDelay: Long,
    message: CommandMsg
  ): Result<String, CommandError> = flow<Result<String, CommandError>> {
    var currentDelay = baseDelayMs
    (0 until maxRetries - 1).forEach {
      // first {} cancels this flow at the first non-Busy result, so no delay follows it. If every
      // attempt is Busy, or maxRetries is below 2, first throws NoSuchElementException.
      emit(doRunCommand(message.command, message.extended))

      delay(currentDelay)

      // With base 100 and max 1000, the waits run 100, 200, 400, 800, then 1000 ms.
      currentDelay = min(currentDelay shl 1, maxDelay)
    }
  }.first { shouldRetry(it) }

  // True when the result is final, i.e. anything but a Busy error.
  private fun shouldRetry(it: Result<String, CommandError>): Boolean
  = it !is Result.Error || it.error != CommandError.Busy

  /**
   * Waits before each check and stops at the first connected reading. Returns false when no check
   * sees the device or connectAttempts is below 2.
   */
  suspend fun pollForDevice(connectAttempts: Int, connectPollIntervalMs: Long): Boolean = flow {
    (0 until connectAttempts - 1)
      .forEach { attempt ->
        Log.d(tag, "Polling for device (attempt $attempt)...")
        delay(connectPollIntervalMs)
        emit(isDeviceConnected())
      }
  }.firstOrNull { detectedFilter(it) } ?: false

  private suspend fun detectedFilter(value: Boolean): Boolean {
    return value
  }

  private fun commandSender(extended: Boolean): (String) -> Int {
    return when {
      extended -> ::sendExtendedCommand
      else -> ::sendCommandToDevice
    }
  }

  private fun cancelHandler(cancelCommand: () -> Unit): (Throwable) -> Unit =
    { cancelCommand() }

  private fun messageHandler(
    command: String,
    cont: CancellableContinuation<Result<String, CommandError>>
  ) = { msg: Message ->
    logCommand("Received response for command $command: $msg")
    val response = msg.obj as String
    cont.resume(Result.Ok(response))
    true
  }
}
