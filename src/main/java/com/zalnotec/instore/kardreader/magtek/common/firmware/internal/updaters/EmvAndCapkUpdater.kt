/*
 * Applies EMV tag or CAPK command sets to a card reader by fetching them from the RS2 service and
 * running each one on the reader. The command and postload lists are first written to a local file
 * that acts as a recovery journal. If the reader is in bootloader mode and that file still exists,
 * its commands are replayed before a new fetch. Any InternalException raised along the way becomes
 * an error Result.
 */
package com.zalnotec.instore.kardreader.magtek.common.firmware.internal.updaters

import android.content.Context
import com.zalnotec.instore.kardreader.magtek.common.MTSCRAWrapper
import com.zalnotec.instore.kardreader.magtek.common.firmware.UpdateOutcome
import com.zalnotec.instore.kardreader.magtek.common.firmware.internal.exceptions.ApiException
import com.zalnotec.instore.kardreader.magtek.common.firmware.internal.exceptions.InternalException
import com.zalnotec.instore.kardreader.magtek.common.firmware.internal.util.DeviceInfo
import com.zalnotec.instore.kardreader.magtek.common.firmware.internal.util.getDeviceInfo
import com.zalnotec.instore.kardreader.magtek.common.firmware.internal.util.runDeviceCommand
import com.zalnotec.instore.kardreader.magtek.common.firmware.internal.util.throwIfNecessary
import com.zalnotec.instore.kardreader.magtek.common.rs2.Rs2Client
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.model.request.EmvCommandType
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.model.response.DeviceCommand
import com.zalnotec.instore.util.getLogTag
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.Result.Ok
import com.zalnotec.instore.util.result.SimpleError
import java.io.InputStream
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class EmvAndCapkUpdater(
    context: Context,
    rs2: Rs2Client,
    mtscra: MTSCRAWrapper,
    json: Json = Json,
) : BaseUpdater(context, rs2, mtscra, json) {
    override val tag = getLogTag("EmvAndCapkUpdater", mtscra.deviceType.name)

    suspend fun update(
        commands: InputStream,
        commandType: EmvCommandType = EmvCommandType.EMVTags,
    ): Result<UpdateOutcome, SimpleError> = try {
        // The file is looked up by the lowercased type name, e.g. "emvtags" for EMVTags, so each
        // command type keeps its own journal.
        val updateFile = getUpdateFile(commandType.name.lowercase())

        // A leftover update file in bootloader mode means a previous update was interrupted; replay it first.
        if (mtscra.bootloaderMode && updateFile.exists()) {
            // Each line is decoded as one JSON DeviceCommand, lazily as apply consumes the
            // sequence, which matches the line format written below.
            updateFile.inputStream().use { stream ->
                stream
                    .bufferedReader()
                    .lineSequence()
                    .map { json.decodeFromString<DeviceCommand>(it) }
                    .let { apply(it) }
            }

            // This is reached only when every replayed command ran without throwing; otherwise the
            // journal stays for the next attempt.
            updateFile.delete()
        }

        val update = fetch(commands, commandType) ?: return Ok(UpdateOutcome.NOTHING_TO_DO)

        // Only the main and postload commands are journaled, so a replay skips the preload
        // commands.
        updateFile.writer().use { writer ->
            (update.commands.asSequence() + update.postload.asSequence()).forEach {
                // A CRLF ends each record, so lineSequence splits the file back into one command
                // per line.
                writer.write(json.encodeToString(it) + "\r\n")
            }

            writer.flush()
        }

        // The journal is fully written before any command runs, so an interruption here leaves it
        // ready for replay.
        apply(update.asSequence())
        updateFile.delete()
        Ok(UpdateOutcome.SUCCESS)
    } catch (e: InternalException) {
        e.toResult()
    }

    private suspend fun fetch(
        commands: InputStream,
        commandType: EmvCommandType,
    ): UpdateCommands<DeviceCommand>? {
        // The reader's KSN, key name and serial number identify it in the getEMVCommands request.
        val deviceInfo: DeviceInfo = mtscra.getDeviceInfo()

        return rs2
            .getEMVCommands(
                commandType,
                deviceInfo.ksn,
                deviceInfo.keyName,
                deviceInfo.serialNumber,
                mtscra.deviceType,
                commands,
            )
            .getOrThrow { ApiException(it) }
            .let {
                // A failed API result throws ApiException; a successful one is repackaged as
                // preload, main and postload lists.
                UpdateCommands(it.preloadCommands, it.commands, it.postloadCommands)
            }
    }

    /**
     * Commands run in sequence order, and any exception from throwIfNecessary stops the remaining
     * ones.
     */
    private suspend fun apply(commands: Sequence<DeviceCommand>) =
        commands.forEach { command ->
            mtscra.runDeviceCommand(command).throwIfNecessary()
        }
}
