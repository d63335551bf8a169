/*
 * Wraps the PAX POSLink Android library as a process-wide singleton that reads cards, authorizes
 * and completes EMV transactions, waits for card removal, drives the LED and printer, and runs
 * plain payment transactions. Each card-reading step starts an asynchronous library call and
 * suspends until its finish callback resumes the coroutine with a value or an exception. The
 * caller's UI hooks run through wrapper helpers, so an exception they throw is only logged. Every
 * library call gets a freshly built communication setting. Failures come back as BaseException
 * subclasses carrying the stage name, a result code and, after inputAccount, the card data.
 */
package com.zalnotec.instore.util.io.pos.pax

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.zalnotec.instore.util.coroutines.IDispatchers
import com.zalnotec.instore.util.io.pos.EmvTag
import com.zalnotec.instore.util.lang.SingletonHolder
import com.pax.poslink.CommSetting
import com.pax.poslink.POSLinkAndroid
import com.pax.poslink.PaymentRequest
import com.pax.poslink.PaymentResponse
import com.pax.poslink.PosLink
import com.pax.poslink.ProcessTransResult
import com.pax.poslink.ProcessTransResult.ProcessTransResultCode
import com.pax.poslink.aidl.BasePOSLinkCallback
import com.pax.poslink.exceptions.PaxIccException
import com.pax.poslink.fullIntegration.AuthorizeCard
import com.pax.poslink.fullIntegration.AuthorizeCard.AuthorizeRequest
import com.pax.poslink.fullIntegration.AuthorizeCard.AuthorizeResponse
import com.pax.poslink.fullIntegration.CompleteOnlineEMV
import com.pax.poslink.fullIntegration.FullIntegrationBase
import com.pax.poslink.fullIntegration.InputAccount
import com.pax.poslink.fullIntegration.InputAccount.InputAccountRequest
import com.pax.poslink.fullIntegration.InputAccount.InputAccountResponse
import com.pax.poslink.fullIntegration.RemoveCard
import com.pax.poslink.peripheries.POSLinkIcc
import com.pax.poslink.peripheries.POSLinkPrinter
import com.pax.poslink.peripheries.ProcessResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * High-level wrapper around the PAX POSLink Android library.
 */
@Suppress("CyclomaticComplexMethod", "TooManyFunctions")
class POSLink private constructor(private val params: Params) {
    /**
     * The `!!` makes construction throw at once if the context yields no application context, so
     * no later call sees a null context.
     */
    private val context = params.context.applicationContext!!
    private val posLinkIcc = POSLinkIcc.getInstance(context)!!
    private val posLinkPrinter = POSLinkPrinter.getInstance(context)!!
    /**
     * This instance holds state between calls: processPaymentTransaction stores the request on it
     * and paymentResponse reads the result back from it.
     */
    private val posLink = PosLink(context).apply { SetCommSetting(getDefaultCommSetting()) }

    /**
     * Property initializers and init blocks run in declaration order, so the ICC, printer and
     * PosLink handles above already exist when the library is initialized here.
     */
    init {
        POSLinkAndroid.init(context, getDefaultCommSetting())
    }

    /**
     * Call POSLinkCommand.FullIntegration.InputAccount to do the necessary setup for an
     * EMV or magstripe transaction. This call initiates the transaction and we can take
     * the data necessary for the transaction from here.
     */
    @Suppress("LongParameterList")
    suspend fun inputAccount(
        tagList: List<EmvTag>,
        keySlot: KeySlot,
        onStart: (() -> Unit)? = null,
        onEnterExpiryDate: (() -> String)? = null,
        onEnterZip: (() -> String)? = null,
        onEnterCVV: (() -> String)? = null,
        onSelectEMVApp: ((List<String>) -> String)? = null,
        onProcessing: ((String?, String?) -> Unit)? = null,
        onWarnRemoveCard: (() -> Unit)? = null,
        onFallbackToSwipe: (() -> Unit)? = null,
        onRequireDip: (() -> Unit)? = null,
    ): InputAccountData {

        // Suspends until onFinish resumes the continuation, or until a synchronous failure while
        // starting the call does.
        return suspendCancellableCoroutine<InputAccountData> { cont ->
            val inputAccountCallbacks = object : InputAccount.InputAccountCallbackCompat() {
                // Runs when the reader starts waiting for a card: it first registers a listener
                // for card events, then notifies the caller through onStart.
                override fun onInputAccountStart() {
                    Log.d(TAG, "onInputAccountStart")
                    // Maps the event strings to the fallback and dip hooks, for example
                    // "RETRY_INSERT" calls onRequireDip; any other event is only logged.
                    InputAccount.getInstance().handleInputAccount(
                        null, object : InputAccount.CardEventListener {
                            override fun onEvent(event: String) {
                                Log.d(TAG, "onEvent: $event")
                                when (event) {
                                    "FALLBACK_SWIPE",
                                    "FALLBACK_SWIPE_CHIP_NOT_ACCEPTED" ->
                                        wrapCallback("onFallbackToSwipe", onFallbackToSwipe)
                                    "RETRY_INSERT" ->
                                        wrapCallback("onRequireDip", onRequireDip)
                                }
                            }
                        })
                    wrapCallback("onInputAccountStart", onStart)
                }

                // With no caller handler, "0000" is sent as the expiry and a warning is logged;
                // the zip and CVV prompts below follow the same pattern with "00000" and "000".
                override fun onEnterExpiryDate() {
                    handleEnterValue(
                        "onEnterExpiryDate",
                        onEnterExpiryDate,
                        "0000",
                        InputAccount.getInstance()::handleInputExpiry,
                        warnOnMissingHandler = true
                    )
                }

                override fun onEnterZip() {
                    handleEnterValue(
                        "onEnterZip",
                        onEnterZip,
                        "00000",
                        InputAccount.getInstance()::handleInputZip,
                        warnOnMissingHandler = true
                    )
                }

                override fun onEnterCVV() {
                    handleEnterValue(
                        "onEnterCVV",
                        onEnterCVV,
                        "000",
                        InputAccount.getInstance()::handleInputCVV,
                        warnOnMissingHandler = true
                    )
                }

                // Turns the list-taking handler into the no-argument form that handleEnterValue
                // expects by capturing emvApps; with no handler, the first app in the list is
                // chosen.
                override fun onSelectEMVApp(emvApps: List<String>?) {
                    handleEnterValue(
                        "onSelectEMVApp",
                        onSelectEMVApp?.let { { it(emvApps!!) } },
                        emvApps!![0],
                        InputAccount.getInstance()::handleSelectEMVApp
                    )
                }

                override fun onProcessing(code: String?, message: String?) {
                    wrapCallback("onProcessing") { onProcessing?.invoke(code, message) }
                }

                override fun onWarnRemoveCard() {
                    wrapCallback("onWarnRemoveCard", onWarnRemoveCard)
                }
            }

            // Handles the library's finish callback; the caller gets either InputAccountData or an
            // exception.
            fun onFinish(response: InputAccountResponse) {
                Log.d(TAG, "onInputAccountFinish")
                try {
                    // The card data is built before the result checks, so both failure exceptions
                    // can carry whatever the reader returned; if building it throws, the catch
                    // below resumes with that exception instead.
                    val inputAccountData = InputAccountData(response)
                    // The command result code is checked before the transaction result, so a
                    // response failing both reports a CommandException.
                    if (response.resultCode != ResultCode.OK) {
                        cont.resumeWithException(
                            CommandException(
                                stage = "inputAccount",
                                code = response.resultCode,
                                msg = response.resultTxt,
                                inputAccountData = inputAccountData,
                            )
                        )
                    } else if (response.processTransResult.Code != ProcessTransResultCode.OK) {
                        cont.resumeWithException(
                            ProcessTransException(
                                stage = "inputAccount",
                                code = response.processTransResult.Code,
                                msg = response.processTransResult.Msg,
                                inputAccountData = inputAccountData,
                            )
                        )
                    } else {
                        cont.resume(inputAccountData)
                    }
                } catch (e: Exception) {
                    cont.resumeWithException(e)
                }

            }

            // If starting the call throws synchronously, the coroutine resumes with that exception
            // and no finish callback is expected.
            try {
                InputAccount.inputAccountWithEMV(
                    context,
                    createInputAccountRequest(tagList, keySlot),
                    getDefaultCommSetting(),
                    BasePOSLinkCallback(::onFinish),
                    inputAccountCallbacks
                )
            } catch (e: Exception) {
                cont.resumeWithException(e)
            }

            // Cancelling the awaiting coroutine aborts the library's InputAccount step.
            cont.invokeOnCancellation {
                InputAccount.getInstance().abort()
            }
        }
    }

    /**
     * Call POSLinkCommand.FullIntegration.Authorize to do the necessary setup for an
     * EMV or manual account transaction. This call initiates the transaction and we
     * can take the data necessary for the transaction from here.
     */
    suspend fun authorize(
        tagList: List<EmvTag>,
        keySlot: KeySlot,
        onEnterPinStart: (() -> Unit)? = null
    ): String {
        // Resumes with the response's EMV data string on success; failures follow the same
        // two-level check as inputAccount but carry no card data.
        return suspendCancellableCoroutine<String> { cont ->
            val request = AuthorizeRequest().apply {
                setAmount(DUMMY_AMOUNT)
                // Tag strings are joined with no separator, for example tags "AA" and "BB" become
                // "AABB".
                setTagList(tagList.joinToString("") { it.tag })
                setKeySlot(keySlot.slot)
                setPinBypassFlag("3")
            }

            // Inside this local function the name resolves to the nullable parameter, so the
            // library's PIN callback reaches the caller's hook through wrapCallback.
            fun onEnterPinStart() {
                wrapCallback("onEnterPinStart") { onEnterPinStart?.invoke() }
            }

            fun onFinish(response: AuthorizeResponse) {
                Log.d(TAG, "onAuthorizeFinish")
                try {
                    if (response.resultCode != ResultCode.OK) {
                        cont.resumeWithException(
                            CommandException(
                                stage = "authorize",
                                code = response.resultCode,
                                msg = response.resultTxt,
                            )
                        )
                    } else if (response.processTransResult.Code != ProcessTransResultCode.OK) {
                        cont.resumeWithException(
                            ProcessTransException(
                                stage = "authorize",
                                code = response.processTransResult.Code,
                                msg = response.processTransResult.Msg
                            )
                        )
                    } else {
                        // Only this branch returns data; the EMV string from here is what the
                        // caller uses later in the flow.
                        cont.resume(response.emvData)
                    }
                } catch (e: Exception) {
                    cont.resumeWithException(e)
                }
            }

            try {
                AuthorizeCard.authorize(
                    context,
                    request,
                    getDefaultCommSetting(),
                    BasePOSLinkCallback(::onFinish),
                    AuthorizeCard.AuthorizeCallback { onEnterPinStart() }
                )
            } catch (e: Exception) {
                cont.resumeWithException(e)
            }
            cont.invokeOnCancellation {
                AuthorizeCard.getInstance().abort()
            }
        }
    }

    /**
     * Call POSLinkCommand.FullIntegration.CompleteOnlineEMV to get the answer response from
     * Authorize
     */
    suspend fun completeEmv(): String {
        // completeOnlineEMV is a blocking call, so it runs on the IO dispatcher and returns the
        // EMV data from the block.
        return withContext(params.dispatchers.io) {
            val request = CompleteOnlineEMV.CompleteOnlineEMVRequest().apply {
                setOnlineAuthorizationResult("2") // Approved
                setResponseCode("Z3")
            }

            val response = CompleteOnlineEMV.completeOnlineEMV(
                context,
                request,
                getDefaultCommSetting()
            )

            // A result of ERROR whose text is exactly CHIP_REJECT is allowed through. For example,
            // code "100003" with "11-Chip Reject" passes to the next check, while "100003" with
            // any other text throws.
            if (response.resultCode != ResultCode.OK &&
                (response.resultCode != ResultCode.ERROR || response.resultTxt != CHIP_REJECT)
            ) {
                throw CommandException(
                    stage = "completeEmv",
                    code = response.resultCode,
                    msg = response.resultTxt
                )
            }
            // Reached for OK and chip-reject responses alike, so a chip reject still throws if the
            // transaction result is not OK.
            if (response.processTransResult.Code != ProcessTransResultCode.OK) {
                throw ProcessTransException(
                    stage = "completeEmv",
                    code = response.processTransResult.Code,
                    msg = response.processTransResult.Msg
                )
            }

            response.emvData
        }
    }

    /**
     * Call POSLinkCommand.FullIntegration.RemoveCard.
     */
    suspend fun removeCard(
        onWarnRemoveCard: (() -> Unit)? = null
    ) {
        // Uses suspendCoroutine, so the caller stays suspended until the library's finish callback
        // fires; no abort is registered for cancellation.
        return suspendCoroutine<Unit> { cont ->
            try {
                RemoveCard.removeCard(
                    context,
                    RemoveCard.RemoveCardRequest(),
                    getDefaultCommSetting(),
                    BasePOSLinkCallback<RemoveCard.RemoveCardResponse> { response ->
                        if (response.resultCode != ResultCode.OK) {
                            // Only the command result code is checked here; the transaction result
                            // is not inspected.
                            cont.resumeWithException(
                                CommandException(
                                    stage = "removeCard",
                                    code = response.resultCode,
                                    msg = response.resultTxt,
                                )
                            )
                        } else {
                            cont.resume(Unit)
                        }
                    },
                    object : RemoveCard.RemoveCardCallback {
                        override fun onWarnRemoveCard() {
                            wrapCallback("onWarnRemoveCard", onWarnRemoveCard)
                        }
                    }
                )
            } catch (e: Exception) {
                cont.resumeWithException(e)
            }
        }
    }

    /**
     * Turns on or off the LED lights on the device.
     */
    @Throws(PaxIccException::class)
    fun setLed(light: Boolean) {
        // Calls the ICC handle directly without suspending; PaxIccException from the library
        // reaches the caller.
        posLinkIcc.light(light)
    }

    /**
     * Send a bitmap to the printer
     */
    suspend fun print(bitmap: Bitmap) {
        // Suspends until the printer listener reports success or failure; a failure is wrapped in
        // PrintError, which keeps the library's ProcessResult.
        return suspendCoroutine<Unit> { cont ->
            posLinkPrinter.print(
                bitmap,
                -1,
                object : POSLinkPrinter.PrintListener {
                    override fun onSuccess() {
                        cont.resume(Unit)
                    }

                    override fun onError(processResult: ProcessResult) {
                        cont.resumeWithException(PrintError(processResult))
                    }
                })
        }
    }

    /**
     * Process POSLink payment transaction
     */
    fun processPaymentTransaction(paymentRequest: PaymentRequest): ProcessTransResult {
        // Blocks the calling thread while the transaction runs; the response must afterwards be
        // read through paymentResponse from the same shared instance.
        posLink.PaymentRequest = paymentRequest
        return posLink.ProcessTrans()
    }

    /**
     * Get POSLink payment response
     */
    val paymentResponse: PaymentResponse get() = posLink.PaymentResponse

    /**
     * Cancel POSLink payment transaction
     */
    fun cancelPaymentTransaction() {
        // Acts on the same shared PosLink instance that processPaymentTransaction uses.
        posLink.CancelTrans()
    }

    // region HELPERS

    private fun createInputAccountRequest(
        tagList: List<EmvTag>,
        keySlot: KeySlot,
    ): InputAccountRequest {
        // Fixes the request to a credit sale that accepts every entry method and prompts for
        // expiry, CVV and zip. The prompts reach the matching inputAccount callbacks, which fall
        // back to fixed values when the caller gives no handler.
        return InputAccountRequest().apply {
            setAmount(DUMMY_AMOUNT)
            setEdcType("CREDIT") // Credit
            setTransType("SALE") // Sale
            setMagneticSwipeEntryFlag("1") // Accepted
            setManualEntryFlag("1") // Accepted
            setManualEntryFlag("1") // Accepted
            setContactlessEntryFlag("1") // Accepted
            setContactEMVEntryFlag("1") // Accepted
            setFallbackSwipeEntryFlag("1") // Accepted
            setFallbackInsertEntryFlag("1") // Accepted
            setExpiryDatePrompt("1") // Don't bypass
            setCVVPrompt("1") // Don't bypass
            setZipPrompt("1") // Don't bypass
            setEncryptionFlag("2") // AES
            setKeySLot(keySlot.slot)
            // Tags are concatenated with no separator, in the same way as in authorize.
            setTagList(tagList.joinToString(separator = "") { it.tag })
        }
    }

    /**
     * Builds a new CommSetting on every call, so each command gets its own object with the same
     * values, including the AIDL type and a timeout of 60000.
     */
    private fun getDefaultCommSetting(): CommSetting {
        return CommSetting().apply {
            setType("AIDL")
            setTimeOut("60000")
            setSerialPort("COM1")
            setBaudRate("9600")
            setDestIP("172.16.20.15")
            setDestPort("10009")
            setMacAddr("")
            setEnableProxy(false)
        }
    }

    /**
     * Logs the callback name and then invokes the hook; any exception it throws is logged and
     * never reaches the library code that called it.
     */
    private fun wrapCallback(callbackName: String, callback: (() -> Unit)?) {
        Log.d(TAG, callbackName)
        try {
            callback?.invoke()
        } catch (e: Exception) {
            Log.w(TAG, "Caught exception in $callbackName", e)
        }
    }

    /**
     * Supplies a value for an input step: the caller's handler is used if present, otherwise the
     * default, and the value is passed to the library's step function.
     */
    private fun handleEnterValue(
        callbackName: String,
        handler: (() -> String)?,
        defaultValue: String,
        handleEvent: (String, FullIntegrationBase.CurrentStepCallback?) -> Unit,
        warnOnMissingHandler: Boolean = false,
    ) {
        Log.d(TAG, callbackName)
        try {
            if (handler == null && warnOnMissingHandler) {
                Log.w(TAG, "$callbackName was called but no callback was provided.")
            }
            // If the handler throws, the catch below logs it and the step function is never called
            // with a value.
            val getValue = handler ?: { defaultValue }
            // The step callback ignores success and only logs failure, so a rejected value does
            // not end the coroutine.
            handleEvent(
                getValue(),
                object : FullIntegrationBase.CurrentStepCallback {
                    override fun onSuccess() {
                    }

                    override fun onFail(code: String?, msg: String?) {
                        Log.w(TAG, "Step $callbackName failed: $code: $msg")
                    }
                }
            )
        } catch (e: Exception) {
            Log.w(TAG, "Caught exception in $callbackName", e)
        }
    }

    // endregion

    /**
     * Params for POSLink
     */
    private data class Params(
        val context: Context,
        val dispatchers: IDispatchers<out CoroutineDispatcher>
    )

    companion object {
        /**
         * The constructor is private, so instances come only through this holder.
         */
        private val singletonHolder = SingletonHolder<Params, POSLink>(::POSLink)

        /**
         * Wraps the arguments in Params and hands them to the holder; which instance comes back is
         * decided by SingletonHolder.
         */
        fun getInstance(context: Context, dispatchers: IDispatchers<out CoroutineDispatcher>): POSLink =
            singletonHolder.getInstance(Params(context, dispatchers))

        /**
         * Recreates the singleton on the next getInstance call.
         */
        fun resetSingleton() {
            singletonHolder.resetSingleton()
        }

        /**
         * Sent as the amount in both the InputAccount and Authorize requests.
         */
        const val DUMMY_AMOUNT = "100"
        /**
         * Compared by exact string equality in completeEmv, so any other text with the ERROR code
         * still throws.
         */
        const val CHIP_REJECT = "11-Chip Reject"
        const val TAG = "POSLink"
    }

    enum class KeySlot(val slot: String) {
        PROD("3"),
        TEST("3")
    }

    @Suppress("unused")
    object ResultCode {
        /**
         * Six-digit strings compared with the resultCode of library responses;
         * ProcessTransException also maps its codes into these.
         */
        const val OK = "000000"
        const val DECLINE = "000100"
        const val TIMEOUT = "100001"
        const val ABORTED = "100002"
        const val ERROR = "100003"
    }

    @Suppress("unused")
    enum class EntryMode(val mode: String) {
        MANUAL("0"),
        SWIPE("1"),
        CONTACTLESS("2"),
        BARCODE("3"),
        CHIP("4"),
        CHIP_FALLBACK_SWIPE("5");

        companion object {
            /**
             * Built once from all enum values, keyed by the mode string.
             */
            private val map = values().associateBy(EntryMode::mode)
            /**
             * Returns null for null or unknown strings, for example "4" gives CHIP and "9" gives
             * null.
             */
            fun byValue(value: String?) = map[value]
        }
    }

    /**
     * Formats the message as description, stage, bracketed code and text, for example "Command
     * Failed: removeCard: [100003] msg".
     */
    @Suppress("ForbiddenComment")
    open class BaseException(
        errorDescription: String,
        val stage: String,
        val code: String,
        val msg: String,
        val inputAccountData: InputAccountData? = null,
    ) : Exception("$errorDescription: $stage: [$code] $msg")

    class CommandException(
        stage: String,
        code: String,
        msg: String,
        inputAccountData: InputAccountData? = null
    ) : BaseException(
        errorDescription = "Command Failed",
        stage = stage,
        code = code,
        msg = msg,
        inputAccountData = inputAccountData
    )

    /**
     * Converts the library's result enum into the string codes of ResultCode, so callers can read
     * `code` the same way for both exception types.
     */
    class ProcessTransException(
        stage: String,
        code: ProcessTransResultCode,
        msg: String,
        inputAccountData: InputAccountData? = null,
    ) : BaseException(
        errorDescription = "Failed to process transaction",
        stage = stage,
        code = when (code) {
            /**
             * As a `when` expression this must cover every enum value: OK, ERROR and TimeOut map
             * to "000000", "100003" and "100001".
             */
            ProcessTransResultCode.OK -> ResultCode.OK
            ProcessTransResultCode.ERROR -> ResultCode.ERROR
            ProcessTransResultCode.TimeOut -> ResultCode.TIMEOUT
        },
        msg = msg,
        inputAccountData = inputAccountData,
    )

    data class InputAccountData(
        val entryMode: EntryMode?,
        val name: String, // Cardholder name
        val expDate: String,
        val serviceCode: String,
        val iin: String, // IIN, First 6 digits
        val last4: String, // last 4 digits
        val ksn: String,
        val emvData: String,
        val encryptedSensitiveData: String,
        val encryptedTrack2: String
    ) {
        // Derives the card fields from a reader response; a masked PAN such as "411111******1111"
        // gives iin "411111" and last4 "1111", and a PAN shorter than six characters is taken
        // whole.
        @Suppress("TooGenericExceptionCaught")
        constructor(
            response: InputAccountResponse,
        ) : this(
            entryMode = EntryMode.byValue(response.entryMode),
            name = response.cardholder,
            expDate = response.expiry,
            serviceCode = response.serviceCode,
            iin = response.maskedPAN.take(6),
            last4 = response.maskedPAN.takeLast(4),
            ksn = response.ksn,
            emvData = response.emvData,
            encryptedSensitiveData = response.encryptedSensitiveTLVData,
            encryptedTrack2 = response.track2Data,
        ) {
            // An unrecognized entry mode does not fail the read: it is logged and entryMode is
            // left null.
            if (entryMode == null) {
                Log.i(TAG, "Received unknown entryMode ${response.entryMode} from reader")
            }
        }
    }

    /**
     * Carries the printer's ProcessResult with no message of its own; print resumes with it when
     * the listener reports an error.
     */
    class PrintError(
        val processResult: ProcessResult,
    ) : Exception()
}
