/*
 * Exposes card reader update operations as suspend calls that delegate to three updaters, all
 * built from the same context, Rs2Client, MTSCRAWrapper and Json. Firmware rescue, reset and
 * updates go to the firmware updater. EMV tag and CAPK loads both go to the EMV updater and differ
 * only in the command type passed. Key reinjection goes to the key updater. Each call returns a
 * Result carrying an UpdateOutcome or a SimpleError, and instances are built through the Factory
 * interface that the companion object implements.
 */
package com.zalnotec.instore.kardreader.magtek.common.firmware

import android.content.Context
import com.zalnotec.instore.kardreader.magtek.common.MTSCRAWrapper
import com.zalnotec.instore.kardreader.magtek.common.firmware.internal.updaters.EmvAndCapkUpdater
import com.zalnotec.instore.kardreader.magtek.common.firmware.internal.updaters.FirmwareUpdater
import com.zalnotec.instore.kardreader.magtek.common.firmware.internal.updaters.KeyUpdater
import com.zalnotec.instore.kardreader.magtek.common.rs2.Rs2Client
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.model.request.EmvCommandType
import com.zalnotec.instore.util.getLogTag
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.SimpleError
import java.io.InputStream
import kotlinx.serialization.json.Json

class UpdateManager internal constructor(
    context: Context,
    val rs2: Rs2Client,
    val mtscra: MTSCRAWrapper,
    val json: Json = Json,
) {

    val firmware = FirmwareUpdater(
        context = context,
        rs2 = rs2,
        mtscra = mtscra,
        json = json,
    )

    val emv = EmvAndCapkUpdater(
        context = context,
        rs2 = rs2,
        mtscra = mtscra,
        json = json,
    )

    val key = KeyUpdater(
        context = context,
        rs2 = rs2,
        mtscra = mtscra,
        json = json,
    )

    /**
     * The log tag combines the class name with the reader's device type name.
     */
    val tag = getLogTag("UpdateManager", mtscra.deviceType.name)

    suspend fun rescueFirmware(
        commands: InputStream,
    ): Result<UpdateOutcome, SimpleError> = firmware.rescue(
        updateCommands = commands,
    )

    suspend fun resetReader(): Result<UpdateOutcome, SimpleError> = firmware.reset()

    suspend fun updateFirmware(
        name: String,
        version: String,
    ): Result<UpdateOutcome, SimpleError> = firmware.update(
        updateName = name,
        updateVersion = version,
    )

    /**
     * This overload updates from a supplied image stream rather than a named, versioned update.
     */
    suspend fun updateFirmware(
        image: InputStream,
    ): Result<UpdateOutcome, SimpleError> = firmware.update(
        image = image,
    )

    suspend fun updateEmvTags(tags: InputStream): Result<UpdateOutcome, SimpleError> = emv.update(
        commands = tags,
        commandType = EmvCommandType.EMVTags,
    )

    suspend fun updateCapk(commands: InputStream): Result<UpdateOutcome, SimpleError> = emv.update(
        commands = commands,
        commandType = EmvCommandType.CAPK,
    )

    suspend fun reinjectKey(): Result<UpdateOutcome, SimpleError> = key.reinject()

    /**
     * Lets callers supply another way to build an UpdateManager; the companion object is the
     * default implementation.
     */
    interface Factory {

        fun create(
            context: Context,
            rs2: Rs2Client,
            mtscra: MTSCRAWrapper,
        ): UpdateManager
    }

    companion object : Factory {

        override fun create(
            context: Context,
            rs2: Rs2Client,
            mtscra: MTSCRAWrapper,
        ): UpdateManager = UpdateManager(
            context = context,
            rs2 = rs2,
            mtscra = mtscra,
        )
    }
}
