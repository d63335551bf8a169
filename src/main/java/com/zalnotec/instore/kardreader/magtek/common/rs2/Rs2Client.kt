/*
 * Sends Rs2Command objects to a SOAP web service and returns each command's typed result or an
 * Rs2Error. Each command supplies its URI, its SOAPAction header and an XML body rendered from
 * accountInfo, and it parses its own XML reply. execute does the network work on the io
 * dispatcher. It turns a non-success HTTP status into HttpError and a failed parse into
 * ValidationError. Each helper method below only builds one command and hands it to execute.
 */
package com.zalnotec.instore.kardreader.magtek.common.rs2

import android.util.Log
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.GetEMVCommands
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.GetFirmwareByMUT
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.GetFirmwareCommands
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.GetFirmwareList
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.GetKeyList
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.GetKeyLoadCommand
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.model.request.EmvCommandType
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.model.response.DeviceCommand
import com.zalnotec.instore.kardreader.magtek.common.rs2.commands.model.response.FirmwareCommand
import com.zalnotec.instore.kardreader.model.message.CardReaderDevice
import com.zalnotec.instore.util.coroutines.IDispatchers
import com.zalnotec.instore.util.coroutines.SystemDispatchers
import com.zalnotec.instore.util.result.Result
import io.ktor.client.HttpClient
import io.ktor.client.call.receive
import io.ktor.client.features.logging.LogLevel
import io.ktor.client.features.logging.Logging
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.isSuccess
import io.ktor.http.content.TextContent
import io.ktor.http.takeFrom
import java.io.InputStream
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class Rs2Client(
    accountInfo: Rs2AccountInfo? = null,
    http: HttpClient? = null,
    dispatchers: IDispatchers<out CoroutineDispatcher> = SystemDispatchers
) {
    companion object {
        const val TAG = "Rs2Client"
        const val HTTP_HEADER_SOAP_ACTION = "SOAPAction"
    }

    /**
     * A null argument falls back to TestAccount, so requests carry those credentials unless the
     * caller passes its own.
     */
    val accountInfo = accountInfo ?: TestAccount
    private val dispatchers = dispatchers
    val http = http ?: HttpClient {
        install(Logging) {
            // HEADERS level logs request and response headers but not the XML bodies.
            level = LogLevel.HEADERS
        }
        // With this off, Ktor returns non-2xx responses instead of throwing, which lets the status
        // check in execute map them to HttpError.
        expectSuccess = false
    }

    /**
     * The generic bounds tie ResponseT to the command, so each helper's return type follows from
     * its command class. Exceptions thrown by the request itself, such as a failed connection, are
     * not caught here and reach the caller.
     */
    suspend fun <ResponseT, CommandT: Rs2Command<ResponseT>> execute(command: CommandT): Result<ResponseT, Rs2Error> = withContext(dispatchers.io) {
        Log.d(TAG, "Starting request: $command")

        val response = http.post<HttpResponse>() {
            url.takeFrom(command.uri)
            headers {
                // The command's soapAction tells the SOAP endpoint which operation the XML body is
                // for.
                append(HTTP_HEADER_SOAP_ACTION, command.soapAction)
            }
            body = TextContent(
                command.render(accountInfo),
                ContentType.Text.Xml
            )
        }

        // For example, a 500 reply gives Result.Error(HttpError(500)), and its body is never
        // parsed.
        if (!response.status.isSuccess()) {
            Result.Error(Rs2Error.HttpError(response.status.value))
        } else {
            // The body is handed to the command as a stream, and the command's packageResponse
            // does all the XML parsing.
            val responseXml: InputStream = response.receive()
            // The command's own error keeps only its message inside ValidationError. The Ok value
            // is rewrapped because the error type parameter changes.
            when (val result = command.packageResponse(responseXml)) {
                is Result.Error -> Result.Error(Rs2Error.ValidationError(result.error.message))
                is Result.Ok -> Result.Ok(result.value)
            }
        }
    }

    suspend fun getKeyList(): Result<List<GetKeyList.Key>, Rs2Error> = execute(
        GetKeyList()
    )

    suspend fun getEMVCommands(
        commandType: EmvCommandType,
        ksn: String,
        keyName: String,
        serialNumber: String,
        deviceType: CardReaderDevice,
        xmlPayload: InputStream
    ): Result<GetEMVCommands.EMVCommands, Rs2Error> = execute(
        GetEMVCommands(
            commandType,
            ksn,
            keyName,
            serialNumber,
            deviceType,
            xmlPayload
        )
    )

    suspend fun getFirmwareCommands(
        image: InputStream,
        ksn: String,
        keyId: String,
        serialNumber: String,
        deviceType: CardReaderDevice
    ): Result<GetFirmwareCommands.Commands, Rs2Error> = execute(
        GetFirmwareCommands(image, ksn, keyId, serialNumber, deviceType)
    )

    suspend fun getFirmwareList(): Result<List<GetFirmwareList.FirmwareInfo>, Rs2Error> = execute(
        GetFirmwareList()
    )

    suspend fun getFirmwareByMUT(
        firmwareId: String,
        ksn: String,
        updateToken: String,
        localUpdate: List<FirmwareCommand>? = null
    ): Result<GetFirmwareByMUT.FirmwareInfo, Rs2Error> = execute(
        GetFirmwareByMUT(firmwareId, ksn, updateToken, localUpdate)
    )

    suspend fun getKeyLoadCommand(ksn: String, keyId: String, updateToken: String): Result<List<DeviceCommand>, Rs2Error> = execute(
        GetKeyLoadCommand(ksn, keyId, updateToken)
    )
}
