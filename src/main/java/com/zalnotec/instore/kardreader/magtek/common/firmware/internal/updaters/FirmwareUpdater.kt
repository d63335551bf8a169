/*
 * Applies firmware updates to a card reader through the MTSCRA wrapper, using command sets fetched
 * from the Rs2 service either by listing name and version or by uploading an image. Both update
 * paths first replay a command file left from an earlier run if the reader is still in bootloader
 * mode. They then fetch a new set, write its commands and postload lines to that file, run the
 * set, and delete the file. apply interprets each command by its operation, and each public method
 * turns an InternalException into an error Result.
 */
package com.zalnotec.instore.kardreader.magtek.common.firmware.internal.updaters

import android.content.Context
import android.util.Log
import com.zalnotec.instore.kardreader.magtek.common.CommandError
import com.zalnotec.instore.kardreader.magtek.common.MTSCRAWrapper
import com.zalnotec.instore.kardreader.magtek.common.firmware.UpdateOutcome
import com.zalnotec.instore.kardreader.magtek.common.firmware.internal.exceptions.ApiException
import com.zalnotec.instore.kardreader.magtek.common.firmware.internal.exceptions.DeviceNotDetectedException
import com.zalnotec.instore.kardreader.magtek.common.firmware.internal.exceptions.InternalException
import com.zalnotec.instore.kardreader.magtek.common.firmware.internal.exceptions.RebootTabletException
import com.zalnotec.instore.kardreader.magtek.common.firmware.internal.util.getDeviceInfo
import com.zalnotec.instore.kardreader.magtek.common.firmware.internal.util.throwIfNecessary
import com.zalnotec.instore.kardreader.magtek.common.getKsi
import com.zalnotec.instore.kardreader.magtek.common.rs2.Rs2Client
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.model.response.FirmwareCommand
import com.zalnotec.instore.util.getLogTag
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.SimpleError
import kotlinx.coroutines.delay
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.InputStream
import kotlin.text.Charsets

class FirmwareUpdater(
    context: Context,
    rs2: Rs2Client,
    mtscra: MTSCRAWrapper,
    json: Json = Json,
    logCommands: Boolean = false,
) : BaseUpdater(context, rs2, mtscra, json) {
    override val tag: String = getLogTag("FirmwareUpdater", mtscra.deviceType.name)
    /**
     * Chosen once at construction: with logCommands false, per-command messages are discarded
     * rather than logged.
     */
    private val logCommand: (String) -> Any = when (logCommands) {
        false -> { _ -> }
        true -> { message -> Log.d(tag, message) }
    }

    companion object {
        const val UPDATE_TYPE_NAME = "firmware"
        /**
         * Passed to connectToDevice when a DETECTDEVICE command runs: a 2 s delay after close,
         * then up to 6 connection attempts polled 10 s apart.
         */
        const val DEVICE_RESTART_WAIT_MS = 2_000L
        const val DEVICE_RESTART_POLL_INTERVAL_MS = 10_000L
        const val DEVICE_RESTART_POLL_ATTEMPTS = 6

        /**
         * Both values filter the firmware listing in fetch(name, version), so only production
         * images for this target are matched.
         */
        const val FIRMWARE_TARGETID_MAIN = "1"
        const val FIRMWARE_TYPE_PRODUCTION = "Production"
    }

    suspend fun update(
        updateName: String,
        updateVersion: String,
    ): Result<UpdateOutcome, SimpleError> = try {
        val updateFile = getUpdateFile(UPDATE_TYPE_NAME)
        // finish a previously stored update while the reader is still in bootloader mode
        if (mtscra.bootloaderMode && updateFile.exists()) {
            // Each line of the stored file holds one JSON-encoded command. lineSequence is lazy,
            // so lines are decoded as apply consumes them, inside use, while the stream is still
            // open.
            updateFile.inputStream().use { stream ->
                apply(stream.bufferedReader().lineSequence().map { json.decodeFromString<FirmwareCommand>(it) })
            }
            // Reached only if apply returned normally; a thrown exception skips this delete, so
            // the file is replayed on a later call.
            updateFile.delete()
        }

        // nothing to fetch when the reader already runs the requested version
        val update = if (updateVersion.length >= 2
            && updateVersion[0].toString() == mtscra.getFirmwareVersionMajor()
            && (updateVersion.substring(1).toIntOrNull() ?: -1) == mtscra.getFirmwareVersionMinor()) {
                // For example, with updateVersion "12", a major version of "1" and a minor of 2
                // match, so nothing is fetched. A version shorter than two characters, or a
                // non-numeric tail (read as -1), always goes to fetch.
                null
            } else {
                // Returns null when no listing entry matches, which yields NOTHING_TO_DO below.
                fetch(updateName, updateVersion)
            }

        when (update) {
            null -> {
                Result.Ok(UpdateOutcome.NOTHING_TO_DO)
            }
            else -> {
                // The file is written and closed before apply starts, so a reader left in
                // bootloader mode can be resumed. Preload commands are not stored, so a resumed
                // run replays only commands and postload. Lines end in "\r\n", which lineSequence
                // splits on.
                val file = updateFile.outputStream().writer()
                (update.commands.asSequence() + update.postload.asSequence()).forEach {
                    file.write(json.encodeToString(it) + "\r\n")
                }
                file.close()
                apply(update.asSequence())
                updateFile.delete()
                Result.Ok(UpdateOutcome.SUCCESS)
            }
        }
    } catch (e: InternalException) {
        // Only InternalException and its subclasses become an error Result; any other exception
        // propagates to the caller.
        e.toResult()
    }

    suspend fun update(image: InputStream): Result<UpdateOutcome, SimpleError> = try {
        val updateFile = getUpdateFile(UPDATE_TYPE_NAME)
        if (mtscra.bootloaderMode && updateFile.exists()) {
            updateFile.inputStream().use { stream ->
                apply(stream.bufferedReader().lineSequence().map { json.decodeFromString<FirmwareCommand>(it) })
            }
            updateFile.delete()
        }

        val update = fetch(image)
            ?: return Result.Ok(UpdateOutcome.NOTHING_TO_DO)

        // The image path stores and applies commands exactly as the named update does.
        val writer = updateFile.outputStream().writer()
        (update.commands.asSequence() + update.postload.asSequence()).forEach { command ->
            writer.write(json.encodeToString(command) + "\r\n")
        }
        // Same ordering as the named update: persist, close, apply, then delete.
        writer.close()
        apply(update.asSequence())
        updateFile.delete()
        Result.Ok(UpdateOutcome.SUCCESS)
    } catch (e: InternalException) {
        e.toResult()
    }

    /**
     * Parses plain-text commands with FirmwareCommand.parseFrom rather than JSON, applies them
     * without storing a file, and returns reset's result as its own.
     */
    @Suppress("unused")
    suspend fun rescue(updateCommands: InputStream): Result<UpdateOutcome, SimpleError> = try {
        Log.d(tag, "rescueFirmware")
        apply(commands = updateCommands.readCommands())
        reset()
    } catch (e: InternalException) {
        e.toResult()
    }

    suspend fun reset(): Result<UpdateOutcome, SimpleError> = try {
        // Sends a NOMAC command, waits 5000 ms, then reconnects. A reconnect failure throws from
        // apply and is converted below.
        apply(sequenceOf(
            FirmwareCommand("NOMAC", "9600"),
            FirmwareCommand("WAIT", "5000"),
            FirmwareCommand("DETECTDEVICE", ""),
        ))
        when (mtscra.bootloaderMode) {
            // Success requires the reader to have left bootloader mode after reconnecting.
            true -> Result.Error("Card reader remains in bootloader after reset")
            false -> Result.Ok(UpdateOutcome.SUCCESS)
        }
    } catch (e: InternalException) {
        e.toResult()
    }

    /**
     * Picks the first listing entry matching target, type, exact version and name, then requests
     * its commands using the reader's UIK KSN and update token, each replaced by an empty string
     * when null.
     */
    private suspend fun fetch(
        name: String,
        version: String,
        localUpdate: List<FirmwareCommand>? = null,
    ): UpdateCommands<FirmwareCommand>? {
        // getOrThrow wraps a service error in ApiException, which the public methods convert to a
        // Result.
        val update = rs2.getFirmwareList()
            .getOrThrow(::ApiException)
            .firstOrNull {
                it.targetId == FIRMWARE_TARGETID_MAIN &&
                    it.type == FIRMWARE_TYPE_PRODUCTION &&
                    it.version == version &&
                    it.name == name
            }
            ?: return null

        return rs2.getFirmwareByMUT(
            firmwareId = update.id,
            ksn = mtscra.getUikKsn().orEmpty(),
            updateToken = mtscra.getUpdateToken().orEmpty(),
            localUpdate = localUpdate,
        )
            .getOrThrow(::ApiException)
            ?.run {
                UpdateCommands(
                    preload = preloadCommands,
                    commands = commands,
                    postload = postloadCommands,
                )
            }
    }

    /**
     * Reads KSN and serial number from the device, then looks up the key id for the KSI derived
     * from the KSN. A missing key id throws InternalException before the image is sent.
     */
    private suspend fun fetch(image: InputStream): UpdateCommands<FirmwareCommand> {
        val (ksn, _, serialNumber) = mtscra.getDeviceInfo()
        Log.d(tag, "getting key ID")
        val keyId = try {
            getKeyId(getKsi(ksn))
                ?: throw InternalException("Could not fetch key id for KSI ${getKsi(ksn)}")
        } finally {
            // Runs in finally, so this is logged even when the key id lookup throws.
            Log.d(tag, "got key id, calling getFirwmareCommands")
        }

        return rs2.getFirmwareCommands(
            image = image,
            ksn = ksn,
            keyId = keyId,
            serialNumber = serialNumber,
            deviceType = mtscra.deviceType,
        )
            .getOrThrow(::ApiException)
            .run {
                UpdateCommands(
                    preload = preloadCommands,
                    commands = commands,
                    postload = postloadCommands,
                )
            }
    }

    /**
     * isRunningFwUpdate only gates the "Applying" log, so it prints once per run of consecutive
     * MAC/NOMAC commands. WAIT and DETECTDEVICE clear it, so the next MAC/NOMAC run logs again.
     * Operations are matched case-insensitively through uppercase.
     */
    private suspend fun apply(commands: Sequence<FirmwareCommand>) {
        var isRunningFwUpdate = false
        commands.forEach { command ->
            when (command.operation.uppercase()) {
                "MAC", "NOMAC" -> {
                    if (!isRunningFwUpdate) {
                        isRunningFwUpdate = true
                        Log.d(tag, "Applying firmware update...")
                    }
                    // Of the errors reaching onError, only a timeout is logged; processing moves
                    // on to the next command in every case that does not throw.
                    logCommand("Executing firmware update command ${command.value}")
                    // ignore result
                    mtscra.runCommand(command.value)
                        .throwIfNecessary(extended = false)
                        .onError {
                            // timeouts are only logged
                            if (it == CommandError.Timeout) {
                                Log.w(tag, "Timed out running command ${command.value}; continuing")
                            }
                        }
                    logCommand("Finished executing firmware command")
                }
                "WAIT" -> {
                    isRunningFwUpdate = false
                    Log.d(tag, "Waiting for ${command.value} ms")
                    // The value must parse as a Long. Otherwise toLong throws
                    // NumberFormatException, which is not an InternalException and so escapes the
                    // public methods.
                    delay(command.value.toLong())
                    Log.d(tag, "Finished waiting")
                }
                "DETECTDEVICE" -> {
                    isRunningFwUpdate = false
                    Log.d(tag, "Waiting for device to come back up")
                    when (mtscra.connectToDevice(
                        waitForDevice = true,
                        delayAfterClose = true,
                        delayAfterCloseMs = DEVICE_RESTART_WAIT_MS,
                        connectAttempts = DEVICE_RESTART_POLL_ATTEMPTS,
                        connectPollIntervalMs = DEVICE_RESTART_POLL_INTERVAL_MS,
                    )) {
                        // These throws abort the remaining commands, and the stored update file is
                        // left in place.
                        MTSCRAWrapper.DetectDeviceResult.NOT_DETECTED -> throw DeviceNotDetectedException()
                        MTSCRAWrapper.DetectDeviceResult.RESTART_NEEDED -> throw RebootTabletException()
                        MTSCRAWrapper.DetectDeviceResult.DETECTED -> {
                            Log.d(tag, "Device is back up!")
                        }
                        else -> {
                            // no-op
                        }
                    }
                }
                else -> {
                    // Unknown operations are logged and skipped, and the rest of the sequence
                    // still runs.
                    Log.w(tag, "Unexpected command operation ${command.operation}")
                }
            }
        }
    }

    /**
     * Reads US-ASCII lines lazily, so each line is parsed only when apply reaches it.
     */
    private fun InputStream.readCommands(): Sequence<FirmwareCommand> = bufferedReader(Charsets.US_ASCII)
        .lineSequence()
        .map { line -> FirmwareCommand.parseFrom(line) }
}
