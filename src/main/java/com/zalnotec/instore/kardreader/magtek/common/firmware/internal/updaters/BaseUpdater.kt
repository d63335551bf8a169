/*
 * Base for device updaters that fetch update commands, save them to a per-device file and then
 * apply them, so a run cut off midway can be replayed. safeUpdate drives this with caller-supplied
 * fetch and apply steps, readUpdate and writeUpdate store one JSON command per line, and getKeyId
 * looks up keys through rs2.
 */
package com.zalnotec.instore.kardreader.magtek.common.firmware.internal.updaters

import android.content.Context
import com.zalnotec.instore.kardreader.magtek.common.MTSCRAWrapper
import com.zalnotec.instore.kardreader.magtek.common.firmware.UpdateOutcome
import com.zalnotec.instore.kardreader.magtek.common.firmware.internal.exceptions.ApiException
import com.zalnotec.instore.kardreader.magtek.common.firmware.internal.exceptions.InternalException
import com.zalnotec.instore.kardreader.magtek.common.rs2.Rs2Client
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.SimpleError
import java.io.InputStream
import java.io.OutputStream
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

abstract class BaseUpdater(
  context: Context,
  val rs2: Rs2Client,
  val mtscra: MTSCRAWrapper,
  val json: Json = Json,
) {
  abstract val tag: String

  /**
   * Keeps the application context rather than the passed one, so a shorter-lived context is not
   * held.
   */
  val context: Context = context.applicationContext

  @PublishedApi
  internal fun getUpdateFile(updateTypeName: String) =
    context.filesDir.resolve("${mtscra.deviceType.name}.$updateTypeName.update")

  internal inline fun <reified CommandT> safeUpdate(
    updateTypeName: String,
    fetch: () -> UpdateCommands<CommandT>?,
    apply: (Sequence<CommandT>) -> Unit,
  ): Result<UpdateOutcome, SimpleError> {
    val updateFile = getUpdateFile(updateTypeName)
    try {
      // Read and apply previous update commands if we have any downloaded
      if (mtscra.bootloaderMode && updateFile.exists()) {
        updateFile.inputStream().use { inputStream ->
          val update = inputStream.readUpdate<CommandT>()
          // The sequence is lazy, so apply must consume it before the stream is closed.
          apply(update)
        }
        // Removed after replay so the same commands are not applied twice.
        updateFile.delete()
      }

      val update = fetch() ?: return Result.Ok(UpdateOutcome.NOTHING_TO_DO)
      // Commands and postload are saved before applying, so an interrupted run leaves a file to
      // resume from.
      updateFile.outputStream().use { outputStream ->
        outputStream.writeUpdate(update.commands.asSequence() + update.postload.asSequence())
      }
      apply(update.asSequence())
      updateFile.delete()

      return Result.Ok(UpdateOutcome.SUCCESS)
    } catch (e: InternalException) {
      // Only InternalException becomes a Result; other exceptions reach the caller.
      return e.toResult()
    }
  }

  protected inline fun <reified T> InputStream.readUpdate(): Sequence<T> =
    bufferedReader().lineSequence().map { json.decodeFromString(it) }

  protected inline fun <reified T> OutputStream.writeUpdate(update: Sequence<T>) {
    val out = writer()
    update.forEach {
      val line = json.encodeToString(it)
      // One JSON command per CRLF-ended line, which the line reader in readUpdate splits back
      // apart.
      out.write(line + "\r\n")
    }
    out.flush()
  }

  /**
   * Returns the ID of the key whose serial matches [ksi], or null if there is none.
   */
  protected suspend fun getKeyId(ksi: String): String? =
    rs2.getKeyList().getOrThrow(::ApiException).find { it.serial == ksi }?.id
}
