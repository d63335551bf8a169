package com.zalnotec.instore.kardreader.magtek.common.reader

import android.content.Context
import android.util.Log
import com.zalnotec.instore.kardreader.common.IPluginListener
import com.zalnotec.instore.kardreader.magtek.common.MTSCRAWrapper
import com.zalnotec.instore.kardreader.magtek.common.firmware.UpdateManager
import com.zalnotec.instore.kardreader.magtek.common.firmware.UpdateOutcome
import com.zalnotec.instore.kardreader.magtek.common.rs2.Rs2Client
import com.zalnotec.instore.kardreader.model.message.CardReaderDevice
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.SimpleError

/**
 * A MagTek reader: its connection through the MTSCRA wrapper and its updates through the
 * remote-services client. Subclasses say how each kind of reader updates.
 */
abstract class MagtekReader(
    context: Context,
    private val listener: IPluginListener,
    private val tag: String,
    rs2: Rs2Client,
    val deviceType: CardReaderDevice,
    mtscra: MTSCRAWrapper?,
    updateManagerFactory: UpdateManager.Factory,
) {
    val magTek: MTSCRAWrapper = mtscra ?: MTSCRAWrapper(context, deviceType)
    protected val updateManager: UpdateManager = updateManagerFactory.create(context, rs2, magTek)

    protected abstract suspend fun doUpdateFirmware(): Result<UpdateOutcome, SimpleError>
    protected abstract suspend fun doUpdateEmvTags(): Result<UpdateOutcome, SimpleError>
    protected abstract suspend fun doUpdateCapk(): Result<UpdateOutcome, SimpleError>

    /** Every update the reader needs, in its order. */
    abstract suspend fun applyUpdates(): Result<UpdateOutcome, SimpleError>

    /**
     * Connects to the reader, waiting for it to show up. True when the app must restart before it
     * can use the reader.
     */
    suspend fun openDeviceConnection(): Boolean =
        magTek.connectToDevice(waitForDevice = true) == MTSCRAWrapper.DetectDeviceResult.RESTART_NEEDED

    fun closeDeviceConnection() = magTek.closeDevice()

    /** Stops reporting the reader's events. */
    fun shutdown(context: Context) {
        magTek.listener = null
    }

    /** A reader left in its bootloader by a failed update is reset into its firmware. */
    suspend fun tryExitBootloader(): Result<UpdateOutcome, SimpleError> =
        if (magTek.bootloaderMode) guarded("exit bootloader") { updateManager.resetReader() }
        else Result.Ok(UpdateOutcome.NOTHING_TO_DO)

    suspend fun updateFirmware() = guarded("firmware update") { doUpdateFirmware() }
    suspend fun updateEmvTags() = guarded("EMV tags update") { doUpdateEmvTags() }
    suspend fun updateCapk() = guarded("CA public keys update") { doUpdateCapk() }
    suspend fun reinjectKey() = guarded("key reinjection") { updateManager.reinjectKey() }

    /** An exception from an update step is its error result, reported to the plugin. */
    private suspend fun guarded(
        step: String,
        block: suspend () -> Result<UpdateOutcome, SimpleError>,
    ): Result<UpdateOutcome, SimpleError> = try {
        block()
    } catch (e: Exception) {
        Log.e(tag, "The $step failed", e)
        listener.onError(e)
        Result.Error("The $step failed: ${e.message}")
    }
}
