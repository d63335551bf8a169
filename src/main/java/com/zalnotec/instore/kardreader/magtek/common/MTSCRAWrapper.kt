/*
 * Wraps a MagTek MTSCRA reader so card-reader code can connect over USB, run text commands one at
 * a time, and turn swipe and EMV ARQC data into response models. IMTEMV and IMTSCRA calls are
 * delegated to the wrapped object. A Receiver is installed as the Handler callback on the main
 * looper; it gets every reader event and either hands it to a single pending command expectation
 * or forwards it to the listener. Commands go through an actor on the wrapper's scope:
 * doRunCommand registers an expectation, sends the command, and suspends until the matching
 * response message arrives or the timeout ends it. closeDevice tears down the actor, the
 * expectation and the field cache, and openDevice rebuilds the actor.
 */
package com.zalnotec.instore.kardreader.magtek.common

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Message
import android.util.Log
import com.zalnotec.instore.kardreader.common.util.parsing.EMVHelper
import com.zalnotec.instore.kardreader.common.util.parsing.EMVMap
import com.zalnotec.instore.kardreader.common.util.parsing.TLVParser
import com.zalnotec.instore.kardreader.common.util.permission.setUsbDefaultAppIfRequired
import com.zalnotec.instore.kardreader.magtek.common.model.CardHolderInfo
import com.zalnotec.instore.kardreader.magtek.common.util.device.DeviceUtil
import com.zalnotec.instore.kardreader.model.common.ArqcResponse
import com.zalnotec.instore.kardreader.model.common.CardSwipeResponse
import com.zalnotec.instore.kardreader.model.common.CardType
import com.zalnotec.instore.kardreader.model.message.CardReaderDevice
import com.zalnotec.instore.kardreader.model.message.TransactionStatusEventMessage
import com.zalnotec.instore.util.coroutines.IDispatchers
import com.zalnotec.instore.util.coroutines.SystemDispatchers
import com.zalnotec.instore.util.result.Result
import com.zalnotec.instore.util.result.SimpleError
import com.magtek.mobile.android.mtlib.IMTEMV
import com.magtek.mobile.android.mtlib.IMTSCRA
import com.magtek.mobile.android.mtlib.MTConnectionState
import com.magtek.mobile.android.mtlib.MTConnectionType
import com.magtek.mobile.android.mtlib.MTDeviceAdapter
import com.magtek.mobile.android.mtlib.MTSCRA
import java.util.Calendar
import kotlin.math.min
import kotlinx.coroutines.CancellableContinuation
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json

class MTSCRAWrapper
/**
 * mtscra must be built with a Handler whose callback is receiver; otherwise command responses
 * never reach the expectations that doRunCommand registers, and every command waits until the
 * timeout.
 */
constructor(
    private val context: Context,
    private val mtscra: MTSCRA,
    private val receiver: Receiver,
    val deviceType: CardReaderDevice,
    private val dispatchers: IDispatchers<CoroutineDispatcher>,
    logCommands: Boolean,
) : IMTEMV by mtscra, IMTSCRA by mtscra, MTDeviceAdapter {
    // Outcome of the suspending connectToDevice: DETECTED once isDeviceConnected is true,
    // RESTART_NEEDED when setUsbDefaultAppIfRequired returns true, NOT_DETECTED otherwise.
    enum class DetectDeviceResult { DETECTED, NOT_DETECTED, RESTART_NEEDED }

    // Command replies keyed by command string and filled by getField; closeDevice clears it so a
    // reconnected reader is queried again.
    val cachedFields: MutableMap<String, String> = mutableMapOf()
    private val json = Json
    // SupervisorJob keeps the scope alive when a child fails or is cancelled, so closeDevice can
    // cancel its children and openDevice can later start a new actor on the same scope.
    private val scope = CoroutineScope(dispatchers.default + SupervisorJob())
    // Built at construction, so commands can be queued before openDevice; it is null only between
    // closeDevice and the next openDevice.
    private var commandRunner: SendChannel<CommandMsg>? = commandRunner(scope)
    val tag: String = getTag(deviceType)
    // Set by the private connectToDevice: true only when the device type has a bootloader product
    // ID and the opened USB device's product ID equals it.
    var bootloaderMode: Boolean = false
        private set

    val usbManager: UsbManager =
        context.getSystemService(Context.USB_SERVICE) as UsbManager

    // Public entry point: creates the Receiver for the device and hands it to the private
    // constructor.
    constructor(
        context: Context,
        device: CardReaderDevice,
        dispatchers: IDispatchers<CoroutineDispatcher> = SystemDispatchers,
        logCommands: Boolean = false,
    ) : this(context, Receiver(device), device, dispatchers, logCommands)

    // Lets one Receiver instance be both the callback of the MTSCRA Handler on the main looper and
    // the receiver field used for command expectations.
    private constructor (
        context: Context,
        receiver: Receiver,
        device: CardReaderDevice,
        dispatchers: IDispatchers<CoroutineDispatcher>,
        logCommands: Boolean
    ) : this(
        context,
        MTSCRA(context, Handler(context.mainLooper, receiver)),
        receiver,
        device,
        dispatchers,
        logCommands
    )

    // The lambda is chosen once here, so call sites need no flag check; when logging is off it
    // does nothing.
    private val logCommand: (String) -> Any =
        if (!logCommands) { _: String -> Unit } else { msg: String -> Log.d(tag, msg) }

    // Stored on the Receiver, which calls it on the main looper; a null listener drops events, but
    // command responses still reach their expectations.
    var listener: CardReaderDeviceListener?
        get() = receiver.listener
        set(newVal) {
            receiver.listener = newVal
        }

    // Blocks the calling thread until the actor finishes the command. Responses are delivered by a
    // Handler on the main looper, so calling this on the main thread keeps the reply from being
    // handled, and the command ends with the Timeout error after CMD_TIMEOUT.
    fun blockingRunCommand(command: String, extended: Boolean = false): Result<String, CommandError> =
        runBlocking {
            if (extended) runExtendedCommand(command) else runCommand(command)
        }

    // Not cached, so each call queries the reader. The first COMMAND_RESULT_OFFSET characters of
    // the reply are dropped, e.g. "0000ABCD" becomes "ABCD".
    suspend fun getUpdateToken(): String? {
        return getField(COMMAND_UPDATE_TOKEN, "update token", useCache = false)?.drop(COMMAND_RESULT_OFFSET)
    }

    // Cached after the first successful reply until closeDevice clears cachedFields.
    suspend fun getUik(): String? {
        return getField(COMMAND_GET_UIK, "uik")?.drop(COMMAND_RESULT_OFFSET)
    }
    suspend fun getInitialTransactionKsn(): String? {
        return getField(COMMAND_GET_KSN, "initial transaction ksn")?.drop(COMMAND_RESULT_OFFSET)
    }

    // Takes the third character from the end of the firmware string, e.g. "ABC-102" gives "1". A
    // string shorter than 3 characters gives null because getOrNull rejects the negative index.
    fun getFirmwareVersionMajor(): String? {
        val firmware = getFirmware()
        return firmware.getOrNull(firmware.length - 3)?.toString()
    }

    // Parses the last two characters, e.g. "ABC-102" gives 2; the result is null when they are not
    // digits.
    fun getFirmwareVersionMinor(): Int? {
        val firmware = getFirmware()
        return firmware.takeLast(2).toIntOrNull()
    }

    // Prefers the KSN the reader reports through getKSN, and falls back to querying it with
    // COMMAND_GET_KSN when that value is empty.
    suspend fun getTransactionKsn(): String? {
        return if (getKSN() != "") getKSN() else getInitialTransactionKsn()
    }

    // These chain lookups and stop at the first null: no UIK means no UIK KSN, and no UIK KSN
    // means no KSI.
    suspend fun getUikKsn(): String? = getUik()?.let { getUikKsn(it) }

    suspend fun getUikKsi(): String? = getUikKsn()?.let { getKsi(it) }

    // Both start from the transaction KSN, so they follow the same preference for getKSN over the
    // queried KSN.
    suspend fun getDukptCounter(): Int? = getTransactionKsn()?.let { getDukptCounter(it) }
    suspend fun getTransactionKsi(): String? = getTransactionKsn()?.let { getKsi(it) }


    // Restores the command actor after a closeDevice, before opening the reader, so runCommand
    // works again.
    override fun openDevice() {
        Log.d(tag, "Opening Device")
        if (commandRunner == null) {
            commandRunner = commandRunner(scope)
        }
        mtscra.openDevice()
    }

    // Order matters. The actor is closed and nulled first, so runCommand returns NotReady and
    // runExtendedCommand throws. Children are cancelled so a running command and its timeout stop.
    // The expectation is cleared so the next command can register. The cache is emptied before the
    // reader itself is closed.
    override fun closeDevice() {
        Log.d(tag, "Closing Device")
        commandRunner?.close()
        commandRunner = null
        scope.coroutineContext.cancelChildren()
        receiver.cancelExpect()
        cachedFields.clear()
        mtscra.closeDevice()
    }

    // The amount, cash back, currency, option and reporting bytes are fixed; only the timeout and
    // the card type vary between calls.
    fun startEmvTransaction(cardType: CardType, timeoutSeconds: Int) {
        Log.i(tag, "Starting transaction of type: $cardType")
        val option : Byte = 0x00
        val amount = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x15, 0x00)
        val transactionType : Byte = 0x00
        val cashBack = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
        val currencyCode = byteArrayOf(0x08, 0x40)
        val reportingOption : Byte = 0x02

        // timeoutSeconds is narrowed to a byte, which keeps its low 8 bits, so values above 127
        // become negative, e.g. 200 becomes -56.
        val status =
            startTransaction(
                timeoutSeconds.toByte(),
                cardType.cardType,
                option,
                amount,
                transactionType,
                cashBack,
                currencyCode,
                reportingOption)
        // Any nonzero status from startTransaction becomes a StartTransactionException carrying
        // that status.
        if (status != 0) {
            throw StartTransactionException(status)
        }

    }

    // Sends straight through sendCommandToDevice, outside the command actor and without
    // registering an expectation, so no reply is awaited.
    fun resetDevice() {
        sendCommandToDevice("0200")
    }

    // sends the current date and time to the device
    fun sendSetDateTimeCommand() {
        // Like resetDevice, this bypasses the command actor and ignores the response.
        sendCommandToDevice(getDateTimeString())
    }

    // Each field is written as two lowercase hex digits. The month is made 1-based because
    // Calendar.MONTH starts at 0, and the year is sent as its difference from 2008. For example, 9
    // March 2025 at 14:05:30 gives 03 09 0e 05 1e 00 11, joined without spaces.
    private fun getDateTimeString(): String {
        val now = Calendar.getInstance()
        val currentMonth: Int = now.get(Calendar.MONTH) + 1
        val currentDate: Int = now.get(Calendar.DAY_OF_MONTH)
        val h: Int = now.get(Calendar.HOUR_OF_DAY)
        val m: Int = now.get(Calendar.MINUTE)
        val s: Int = now.get(Calendar.SECOND)
        val y: Int = now.get(Calendar.YEAR) - 2008

        val dateTimeString =
            String.format("%1\$02x%2\$02x%3\$02x%4\$02x%5\$02x00%6\$02x", currentMonth, currentDate, h, m, s, y)
        val buildingBlock = "0000000000000000000000000000000000"
        val footer = "00000000"

        // The fixed prefix, zero block and footer wrap the date-time fields into the command
        // string sent to the reader.
        return "49220000030C001C$buildingBlock$dateTimeString$footer"
    }

    // Connection type, retry and address are set before openDevice so the open targets this USB
    // device; openDevice also rebuilds the command actor.
    private fun connectToDevice(device: UsbDevice) {
        Log.i(tag, "About to open USB connection")
        bootloaderMode =
            deviceType.bootloaderProductId?.let { device.productId == it.value}
                ?: false
        setConnectionType(MTConnectionType.USB)
        setConnectionRetry(true)
        setAddress(device.deviceName)
        openDevice()
    }

    // Connect to reader.  Optionally wait for reader to become available (for example, if the
    // reader has been reset)
    suspend fun connectToDevice(
        waitForDevice: Boolean = false,
        delayAfterClose: Boolean = false,
        delayAfterCloseMs: Long = CONNECT_DELAY_AFTER_CLOSE_MS,
        connectAttempts: Int = CONNECT_ATTEMPTS,
        connectPollIntervalMs: Long = CONNECT_POLL_INTERVAL_MS,
    ): DetectDeviceResult = withContext(dispatchers.io) {
        // Always starts from a closed reader, which also drops the actor, the pending expectation
        // and the cached fields.
        closeDevice()
        if (delayAfterClose) delay(delayAfterCloseMs)

        // Looks up every product ID the device type lists and keeps those attached; only the first
        // match is opened.
        val usbDevices =
            deviceType.usbProductIds
                .map { DeviceUtil.getMagtekDeviceByProductId(usbManager, it) }
                .filterNotNull()

        if (usbDevices.isEmpty()) {
            return@withContext DetectDeviceResult.NOT_DETECTED
        }
        else {
            // When setUsbDefaultAppIfRequired returns true, the reader is not opened and the
            // caller gets RESTART_NEEDED.
            if (context.setUsbDefaultAppIfRequired(
                    usbDevices
                )
            ) {
                return@withContext DetectDeviceResult.RESTART_NEEDED
            }

            connectToDevice(usbDevices.first())
            // A reader that connects at once gives DETECTED; without waitForDevice, a failed first
            // check ends the call here.
            if (isDeviceConnected()) return@withContext DetectDeviceResult.DETECTED
            if (!waitForDevice) return@withContext DetectDeviceResult.NOT_DETECTED
        }

        // poll the connection state until the reader shows up or the attempts run out
        val detected = flow {
            // Each attempt waits first and then checks, so with the defaults of 5 attempts at 2000
            // ms, detection can take up to 10 seconds beyond the first check. firstOrNull stops at
            // the first true; if no check is true, or connectAttempts is zero, the result is null
            // and then NOT_DETECTED.
            repeat(connectAttempts) {
                delay(connectPollIntervalMs)
                emit(isDeviceConnected())
            }
        }.firstOrNull { it }

        if (detected == true) DetectDeviceResult.DETECTED else DetectDeviceResult.NOT_DETECTED
    }

    // Callbacks the Receiver invokes on the main looper for reader events that no command is
    // waiting for.
    interface CardReaderDeviceListener {
        fun onArqcReceived(bytes: ByteArray)
        fun onConnectionStateChange(state: MTConnectionState)
        fun onDataReceived()
        fun onDeviceExtendedResponse(data: String)
        fun onError(e: Exception)
        fun onTransactionResult()
        fun onTransactionStatus(message: TransactionStatusEventMessage)
        fun onUserSelectionRequest(bytes: ByteArray)
    }

    // Handler callback that routes each reader message either to the single pending command
    // expectation or to the listener.
    class Receiver(private val device: CardReaderDevice): Handler.Callback {
        val tag = getTag(device)

        /**
         * Holds at most one pair of message type and handler; null means no command is waiting.
         */
        private val expected = AtomicReference<Pair<Int, (Message) -> Boolean>?>(null)
        var listener : CardReaderDeviceListener? = null

        /**
         * compareAndSet succeeds only when nothing is pending, so a second command gets false and
         * doRunCommand throws CommandAlreadyRunningException.
         */
        fun expect(what: Int, handler: (Message) -> Boolean): Boolean {
            return expected.compareAndSet(null, what to handler);
        }

        fun cancelExpect() {
            expected.set(null)
        }

        /**
         * Runs on the main looper. Exceptions, such as a failed cast of msg.obj, are reported to
         * listener.onError; the message counts as handled either way.
         */
        override fun handleMessage(msg: Message): Boolean {
            try {
                // A message of the pending type goes only to its handler, never to the listener.
                // The expectation is cleared first so the next command can register. For example,
                // while an extended command waits for 206, that response does not reach
                // onDeviceExtendedResponse.
                expected.get()?.let { (expectedMessage, handler) ->
                    if (expectedMessage == msg.what) {
                        cancelExpect();
                        // Always return here
                        return handler(msg)
                    }
                }

                // Message types not listed here are ignored, including standard command responses
                // (3) that arrive while no expectation is set.
                when (msg.what) {
                    0 ->
                    {
                        Log.i(tag, "MTSCRAEvent.OnDeviceConnectionStateChanged")
                        listener?.onConnectionStateChange(msg.obj as MTConnectionState)
                    }
                    2 ->
                    {
                        Log.i(tag, "MTSCRAEvent.OnDataReceived")
                        listener?.onDataReceived()
                    }
                    200 ->
                    {
                        Log.i(tag, "MTSCRAEvent.OnTransactionStatus")
                        // Events without data are not forwarded to the listener.
                        if (msg.obj != null) {
                            listener?.onTransactionStatus(TransactionStatusEventMessage(device, msg.obj as ByteArray))
                        }
                    }
                    201 ->
                    {
                        Log.i(tag, "MTEMVEvent.OnDisplayMessageRequest")
                        if (msg.obj != null) {
                            // Display text is only logged; it is not passed to the listener.
                            val message = TLVParser.getTextString(msg.obj as ByteArray, 0)
                            Log.i(tag, "Display message: " + message)
                        }
                    }
                    202 ->
                    {
                        Log.i(tag, "MTEMVEvent.OnUserSelectionRequest")
                        if (msg.obj != null) {
                            listener?.onUserSelectionRequest(msg.obj as ByteArray)
                        }
                    }
                    203 ->
                    {
                        Log.i(tag, "MTSCRAEvent.OnARQCReceived")
                        if (msg.obj != null) {
                            listener?.onArqcReceived(msg.obj as ByteArray)
                        }
                    }
                    204 ->
                    {
                        Log.i(tag, "MTSCRAEvent.OnTransactionResult")
                        listener?.onTransactionResult()
                    }
                    205 ->
                    {
                        Log.i(tag, msg.what.toString() + ": " + msg.obj)
                        // EMV results are only logged. A null obj makes the cast throw, and the
                        // exception goes to onError.
                        Log.i(tag, "MTEMVEvent.OnEMVResult: " + TLVParser.getHexString(msg.obj as ByteArray))
                    }
                    206 ->
                    {
                        Log.i(tag, "MTEMVEvent.OnDeviceExtendedResponse: " + msg.obj)
                        listener?.onDeviceExtendedResponse(msg.obj as String)
                    }
                }
            } catch (e: Exception) {
                this.listener?.onError(e)
            }
            return true
        }
    }

    // GET CARD DATA METHODS

    fun getCardSwipeResponse(): CardSwipeResponse.Magtek {
        // Reads the fields the reader holds from its last swipe. Missing card fields become empty
        // strings, while the raw fields are passed on as returned.
        val cardServiceCode = getCardServiceCode()
        val cardName = getCardName()
        val cardIIN  = getCardIIN()
        val cardLast4 = getCardLast4()
        val cardExpDate = getCardExpDate()
        val cardHolderInfo = CardHolderInfo(
            cardName.orEmpty(),
            cardIIN.orEmpty(),
            cardLast4.orEmpty(),
            cardExpDate.orEmpty(),
            cardServiceCode.orEmpty(),
        )
        // add raw fields
        val ksn = getKSN()
        val sn = getDeviceSerial()
        val magnePrint = getMagnePrint()
        val magnePrintStatus = getMagnePrintStatus()
        val track1 = getTrack1()
        val track2 = getTrack2()

        return CardSwipeResponse.Magtek(
            name = cardHolderInfo.name,
            iin = cardHolderInfo.iin,
            last_four = cardHolderInfo.lastFour,
            exp_date = cardHolderInfo.expirationDate,
            service_code = cardHolderInfo.serviceCode,
            chip_enabled = cardHolderInfo.chipEnabled(),
            ksn = ksn,
            device_sn = sn,
            magneprint = magnePrint,
            magneprint_status = magnePrintStatus,
            track1 = track1,
            track2 = track2,
        )
    }

    // Card holder fields come from the TLV map. The encryption type, KSN and padding count come
    // from tags DFDF57, DFDF56 and DFDF58, each empty when absent, and emv_sred holds the whole
    // payload as hex.
    private fun getArqcResponse(tlvDataMap: EMVMap, fields:String): ArqcResponse {
        val cardHolderInfo = CardHolderInfo(tlvDataMap)
        return ArqcResponse.Magtek(
            name = cardHolderInfo.name,
            iin = cardHolderInfo.iin,
            last_four = cardHolderInfo.lastFour,
            exp_date = cardHolderInfo.expirationDate,
            service_code = cardHolderInfo.serviceCode,
            chip_enabled = cardHolderInfo.chipEnabled(),
            card_type = cardHolderInfo.cardType ?: "",
            encryption_type = tlvDataMap["DFDF57"]?.hex ?: "",
            emv_sred = fields,
            ksn = tlvDataMap["DFDF56"]?.hex ?: "",
            num_padding = tlvDataMap["DFDF58"]?.hex ?: "",
        )
    }

    // answers a user selection request from the reader
    fun onUserSelectionCancel(data: ByteArray, tag: String) {
        // Application selection (first byte 0x00) is answered with status 0. Language or unknown
        // requests, and data of 2 bytes or fewer, get status 1. The selection value is 0x00 in
        // every case.
        var userSelectionResult = false

        if (data.size > 2) {
            when {
                data[0] == 0x00.toByte() -> {
                    userSelectionResult = true
                    Log.i(tag,"Application selection request")
                }
                data[0] == 0x01.toByte() ->
                    Log.i(tag,"Language selection request")
                else ->
                    Log.i(tag,"Unknown selection request")
            }
        }
        if (!userSelectionResult) {
            setUserSelectionResult(1, 0x00)
        } else {
            setUserSelectionResult(0, 0x00)
        }
    }

    // called when onARQCReceived is called with data.
    fun handleArqcBytes(data: ByteArray, tag: String): Result<String, SimpleError> {
        // The acquirer response goes to the reader only after the ARQC was encoded. Invalid TLV
        // gives the no-data error; any other exception, including one from setAcquirerResponse,
        // gives the parsing error.
        return try {
            val arqcString = formatArqcString(data)
            if (arqcString != null) {
                Log.i(tag,"Received ARQC response (${data.size} bytes)")
                // pass the acquirer response back to the device
                setAcquirerResponse(EMVHelper.buildAcquirerResponse(data))
                Result.Ok(arqcString)
            } else {
                Result.Error("No data available for EMV transaction result")
            }
        } catch (e: Exception) {
            Result.Error("Error occurred while parsing EMV payload: $e")
        }
    }

    // Returns null only for InvalidEMVTLVException; other exceptions propagate to handleArqcBytes.
    private fun formatArqcString(data: ByteArray): String? {
        return try {
            json.encodeToString(
                ArqcResponse.serializer(),
                getArqcResponse(
                    tlvDataMap = EMVMap(data, true),
                    fields = TLVParser.getHexString(data)
                )
            )
        } catch (e: EMVMap.InvalidEMVTLVException) {
            Log.d(tag, e.message ?: "InvalidEMVTLVException")
            null
        }
    }

    // Run a command.  Commands run one at a time and are run on MTSCRAWrapper's scope.  Returns
    // CommandError.NotReady if the reader is closed.
    suspend fun runCommand(command: String): Result<String, CommandError> {
        // A closed reader yields NotReady instead of queuing the command.
        val runner =
            commandRunner ?: return Result.Error(CommandError.NotReady)
        logCommand("Running command $command")
        val response = CompletableDeferred<Result<String, CommandError>>()

        // The actor channel has no buffer, so send suspends until the actor takes the message.
        // await then waits for the actor to complete the deferred, and rethrows if it was
        // completed exceptionally.
        runner.send(CommandMsg(command, response))
        return response.await()
    }

    // Run an extended command.  Commands run one at a time and are run on MTSCRAWrapper's scope.
    // Throws if the reader is closed.
    suspend fun runExtendedCommand(command: String): Result<String, CommandError> {
        // Unlike runCommand, this throws when the reader is closed instead of returning NotReady.
        val runner =
            commandRunner ?: throw RuntimeException("Tried to execute command while reader was stopped")
        val response = CompletableDeferred<Result<String, CommandError>>()

        runner.send(CommandMsg(command, response, extended = true))
        return response.await()
    }

    // One queued request: the actor completes response with the command's result, a Timeout error,
    // or the exception it hit.
    private data class CommandMsg(
        val command: String,
        val response: CompletableDeferred<Result<String, CommandError>>,
        val extended: Boolean = false
    )

    // The actor handles one message at a time, so commands sent through runCommand and
    // runExtendedCommand never overlap within this wrapper.
    private fun commandRunner(
        scope: CoroutineScope,
        context: CoroutineContext = EmptyCoroutineContext
    ) : SendChannel<CommandMsg> =
        scope.actor(context) {
            for (msg in channel) {
                try {
                    // retry with a growing delay while another command is still running
                    val m = flow<Result<String, CommandError>?> {
                        // Tries up to COMMAND_BUSY_ATTEMPTS (5) times while the Receiver already
                        // holds an expectation. It waits 500, 1000, 2000, 4000 and 8000 ms after
                        // the failed tries, so the 10000 ms cap is not reached with these values.
                        // If all five fail, one last doRunCommand runs, and its exception fails
                        // the request.
                        var currentDelay = COMMAND_BUSY_MIN_DELAY
                        repeat(COMMAND_BUSY_ATTEMPTS) {
                            val result = try {
                                doRunCommand(msg.command, msg.extended)
                            } catch (e: CommandAlreadyRunningException) {
                                null
                            }
                            emit(result)
                            delay(currentDelay)
                            currentDelay = (currentDelay * 2).coerceAtMost(COMMAND_BUSY_MAX_DELAY)
                        }
                    }
                        .firstOrNull { it != null }
                        ?: doRunCommand(msg.command, msg.extended)
                    // firstOrNull cancels the flow at the first real result, so no delay follows a
                    // success.
                    msg.response.complete(m)
                } catch (e: Exception) {
                    Log.e(tag, "Received $e")
                    // A timeout from doRunCommand becomes a Timeout error result. Other exceptions
                    // fail the deferred, so the awaiting caller rethrows them.
                    if (e is TimeoutCancellationException) {
                        msg.response.complete(Result.Error(CommandError.Timeout))
                    } else {
                        msg.response.completeExceptionally(e)
                    }
                }
            }
        }

    // Send a command to the reader.  Will throw exception if the reader is already busy with a command.
    private suspend fun doRunCommand(command: String, extended: Boolean): Result<String, CommandError> =
        withTimeout(CMD_TIMEOUT) {
            // Waits at most CMD_TIMEOUT; on timeout or cancellation, invokeOnCancellation removes
            // the pending expectation so later commands can register.
            suspendCancellableCoroutine<Result<String, CommandError>> { cont ->
                data class SendCommand(val sendCommand: (String) -> Int, val messageType: Int)

                val cancelCommand = receiver::cancelExpect
                // standard command responses arrive as message 3, extended ones as message 206
                val (sendCommand, messageType) = if (!extended) {
                    SendCommand({ cmd: String -> sendCommandToDevice(cmd) }, 3)
                } else {
                    SendCommand({ cmd: String -> sendExtendedCommand(cmd) }, 206)
                }

                cont.invokeOnCancellation { cancelCommand() }

                // The expectation is registered before sending, so a fast reply cannot arrive with
                // no handler; the handler resumes with the message text as Ok.
                if (!receiver.expect(messageType) { response: Message ->
                        cont.resume(Result.Ok(response.obj as String))
                        true
                    }
                ) {
                    throw CommandAlreadyRunningException()
                }

                try {
                    val rc = sendCommand(command)
                    // When CommandError.byValue maps the return code to an error, the wait ends at
                    // once with that error and the expectation is removed. A null mapping leaves
                    // the reply to come through the Receiver.
                    CommandError.byValue(rc)?.let {
                        logCommand("Command $command failed with $it")
                        cancelCommand()
                        cont.resume(Result.Error(it))
                    }
                } catch (e: Throwable) {
                    // Clears the expectation before rethrowing, so a failed send does not leave
                    // later commands hitting CommandAlreadyRunningException.
                    cancelCommand()
                    throw e
                }
            }
        }

    // Only successful replies are cached, keyed by command, so a failure is retried on the next
    // call. With useCache false the cache is neither read nor written.
    private suspend fun getField(command: String, name: String, useCache: Boolean = true): String? {
        if (useCache && command in cachedFields) {
            return cachedFields[command]
        }
        return when (val result = runCommand(command)) {
            is Result.Ok -> result.value.also { if (useCache) cachedFields[command] = it }
            is Result.Error -> {
                Log.w(tag, "Failed to look up $name: ${result.error}")
                null
            }
        }
    }

    // Runs the command up to maxRetries - 1 times with a doubling delay (capped at maxDelay),
    // stopping at the first result that is not a Busy error; Busy when there is none.
    private suspend fun retryCommand(
        baseDelayMs: Long,
        maxRetries: Int,
        maxDelay: Long,
        message: CommandMsg
    ): Result<String, CommandError> = flow<Result<String, CommandError>> {
        var currentDelay = baseDelayMs
        (0 until maxRetries - 1).forEach {
            // firstOrNull {} cancels this flow at the first non-Busy result, so no delay follows it. If
            // every attempt is Busy, or maxRetries is below 2, it gives null and the Busy error results.
            emit(doRunCommand(message.command, message.extended))

            delay(currentDelay)

            currentDelay = min(currentDelay shl 1, maxDelay)
        }
    }.firstOrNull { shouldRetry(it) } ?: Result.Error(CommandError.Busy)

    // True when the result is final, i.e. anything but a Busy error.
    private fun shouldRetry(it: Result<String, CommandError>): Boolean
    = it !is Result.Error || it.error != CommandError.Busy

    // Waits before each check and returns true at the first connected reading. It makes
    // connectAttempts - 1 checks, e.g. 5 gives 4 checks over about 8 seconds at 2000 ms; a value
    // of 1 or less returns false without checking.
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

    // Carries the nonzero status returned by startTransaction.
    class StartTransactionException(result: Int) : Exception("Starting an EMV transaction failed with result $result")
    // Thrown by doRunCommand when Receiver.expect refuses because another expectation is pending;
    // the command actor retries on it.
    class CommandAlreadyRunningException : RuntimeException("Tried to run a command but one is already running")

    companion object {
        /**
         * TAG_BASE has 13 characters, so 9 characters of the device name fit after the colon. A
         * 12-character name is cut to its first 9, which gives a 23-character tag.
         */
        private const val TAG_MAX_LEN = 23
        // log tags are limited to 23 characters
        internal fun getTag(device: CardReaderDevice): String =
            "$TAG_BASE:${device.name.take(TAG_MAX_LEN - TAG_BASE.length - 1)}"

        const val COMMAND_BUSY_MIN_DELAY: Long = 500
        const val COMMAND_BUSY_MAX_DELAY: Long = 10000
        const val COMMAND_BUSY_ATTEMPTS = 5

        /**
         * Upper bound in milliseconds for one command, from sending it to receiving its reply.
         */
        internal const val CMD_TIMEOUT: Long = 30000
        // number of attempts to connect
        const val CONNECT_ATTEMPTS: Int = 5
        /**
         * Used only when delayAfterClose is set.
         */
        const val CONNECT_DELAY_AFTER_CLOSE_MS: Long = 2000
        const val CONNECT_POLL_INTERVAL_MS: Long = 2000

        /**
         * Commands behind the field getters; their replies carry a prefix of COMMAND_RESULT_OFFSET
         * characters that the getters drop.
         */
        const val COMMAND_UPDATE_TOKEN: String = "1900"
        const val COMMAND_GET_UIK: String = "2100"
        const val COMMAND_GET_KSN = "0900"
        // length of the prefix in front of a command result payload
        const val COMMAND_RESULT_OFFSET = 4
        private const val TAG_BASE = "MTSCRAWrapper"
    }

    // MTDeviceAdapter callback, handed straight to the wrapped MTSCRA.
    override fun OnMessage(what: Int, arg1: Int, arg2: Int, obj: Any?) = mtscra.OnMessage(what, arg1, arg2, obj)
}

internal const val COMMAND_RESULT_OK = 0

internal const val COMMAND_RESULT_ERROR = 9

internal const val COMMAND_RESULT_BUSY = 15
