/*
 * Loads a key onto a card reader by fetching a two-part key-load script from the Rs2 service and
 * running it on the reader. reinject reads the reader's transaction KSI, resolves a key id from it
 * through getKeyId, and then calls inject. inject sends the reader's UIK KSN, the key id and the
 * update token to getKeyLoadCommand. It runs the first returned entry on the reader and checks the
 * reply against the second. In both methods, an InternalException is caught and turned into an
 * error result instead of being thrown.
 */
package com.zalnotec.instore.kardreader.magtek.common.firmware.internal.updaters

import android.content.Context

import com.zalnotec.instore.kardreader.magtek.common.MTSCRAWrapper
import com.zalnotec.instore.kardreader.magtek.common.firmware.UpdateOutcome
import com.zalnotec.instore.kardreader.magtek.common.firmware.internal.exceptions.ApiException
import com.zalnotec.instore.kardreader.magtek.common.firmware.internal.exceptions.CommandException
import com.zalnotec.instore.kardreader.magtek.common.firmware.internal.exceptions.InternalException
import com.zalnotec.instore.kardreader.magtek.common.firmware.internal.util.runDeviceCommand
import com.zalnotec.instore.kardreader.magtek.common.firmware.internal.util.throwIfNecessary
import com.zalnotec.instore.kardreader.magtek.common.rs2.Rs2Client
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.model.response.DeviceCommandType
import com.zalnotec.instore.util.getLogTag
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.SimpleError

import kotlinx.serialization.json.Json

class KeyUpdater(
    context: Context,
    rs2: Rs2Client,
    mtscra: MTSCRAWrapper,
    json: Json = Json.Default,
) : BaseUpdater(context, rs2, mtscra, json) {
    override val tag = getLogTag("KeyUpdater", mtscra.deviceType.name)

    suspend fun reinject(): Result<UpdateOutcome, SimpleError> {
        return try {
            val ksi = mtscra.getTransactionKsi().orEmpty()
            // If getKeyId finds nothing, the method stops here and the KSI it tried is put into
            // the error message.
            val keyId = getKeyId(ksi) ?: throw InternalException("Could not find keyId for KSI $ksi")
            inject(keyId)
        } catch (e: InternalException) {
            e.toResult()
        }
    }

    suspend fun inject(keyId: String): Result<UpdateOutcome, SimpleError> {
        return try {
            val uikKsn = mtscra.getUikKsn().orEmpty()
            val updateToken = mtscra.getUpdateToken().orEmpty()

            val commands = rs2.getKeyLoadCommand(uikKsn, keyId, updateToken)
                .getOrThrow(::ApiException)
            // The script must have exactly two entries, the key-change command and the expected
            // key check value. Any other count fails before the reader is sent anything.
            if (commands.size != 2) throw CommandException("Invalid key inject script")

            val changeKeyCommand = commands[0]
            val keyCheckValue = commands[1]

            // Timeouts are not allowed for this command, and the extended flag follows the
            // command's own type.
            mtscra.runDeviceCommand(changeKeyCommand)
                .throwIfNecessary(
                    throwUpdateErrors = false,
                    allowTimeouts = false,
                    extended = changeKeyCommand.type == DeviceCommandType.EXTENDED
                )
                .onSuccess {
                    // The reader's reply passes only if its last characters equal the expected
                    // check value.
                    if (!it.endsWith(keyCheckValue.value)) {
                        throw CommandException("Key check value didn't match after key injection")
                    }
                }
            Result.Ok(UpdateOutcome.SUCCESS)
        } catch (e: InternalException) {
            e.toResult()
        }
    }
}
