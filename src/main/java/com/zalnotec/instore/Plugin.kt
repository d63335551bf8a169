/*
 * Generic base for the page's plugins. initialize connects a plugin to its BasePlatformWebView: it
 * stores the view, configures it with config, and installs the callback that decodes each incoming
 * JSON string into a JavascriptMessage for handleAction; postInitialize then runs. Answers go back
 * through sendSuccess and sendFailure, which wrap the action, a success flag, the data or reason,
 * and the callbackUid in a NativeMessage. initialize must run before any send, because
 * platformWebView is lateinit.
 */
package com.zalnotec.instore

import android.util.Log
import com.zalnotec.instore.message.JavascriptMessage
import com.zalnotec.instore.message.NativeMessage
import com.zalnotec.instore.util.coroutines.IDispatchers
import com.zalnotec.instore.util.coroutines.PluginScopeConfig
import com.zalnotec.instore.util.webclient.BasePlatformWebView
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Base of every plugin: decodes the page's messages into handleAction and encodes the answers.
 * actionSerializer is read only when a message arrives, so subclasses may set it in initialisers.
 */
abstract class Plugin<Action>(private val config: PluginConfig) : KoinComponent {
    private val scopeConfig: PluginScopeConfig by inject()
    private lateinit var platformWebView: BasePlatformWebView

    val json = Json
    val dispatchers: IDispatchers<CoroutineDispatcher> by inject()
    /**
     * Created on first use. SupervisorJob keeps one failed child from cancelling the others, and
     * the dispatcher and exception handler come from the injected PluginScopeConfig.
     */
    val scope: CoroutineScope by lazy {
        CoroutineScope(
            SupervisorJob() + scopeConfig.pluginDispatcher + scopeConfig.exceptionHandler + CoroutineName(config.NAME)
        )
    }
    val name: String get() = config.NAME

    abstract val actionSerializer: KSerializer<Action>

    abstract fun handleAction(action: Action, data: String?, callbackUid: String?)

    fun initialize(platformWebView: BasePlatformWebView) {
        this.platformWebView = platformWebView
        platformWebView.initialize(config)
        platformWebView.setIncomingMessageCallback { message ->
            // An exception here, in decoding or in handleAction, sends no answer: it is reported.
            try {
                val decoded = json.decodeFromString(JavascriptMessage.serializer(actionSerializer), message)
                handleAction(decoded.action, decoded.data, decoded.callbackUid)
            } catch (exception: Exception) {
                reportError(exception)
            }
        }
        postInitialize()
    }

    open fun postInitialize() {}

    /**
     * Cancels only the scope's children, not the scope itself, so the plugin can still launch work
     * after cleanUp.
     */
    open fun cleanUp() {
        scope.coroutineContext.cancelChildren()
    }

    open fun reportError(exception: Exception) {
        Log.e(config.TAG, exception.message, exception)
    }

    /**
     * False, with a failure sent, when data or callbackUid is missing.
     */
    fun isArgsValid(action: Action, data: String?, callbackUid: String?): Boolean {
        if (data != null && callbackUid != null) return true
        sendFailure(action, "Missing data or callbackUid", callbackUid)
        return false
    }

    fun sendSuccess(action: Action, data: String? = null, callbackUid: String? = null) =
        send(NativeMessage(action, true, data, callbackUid))

    fun sendFailure(action: Action, reason: String, callbackUid: String? = null) =
        send(NativeMessage(action, false, reason, callbackUid))

    private fun send(message: NativeMessage<Action>) {
        // Encodes with the same actionSerializer used for decoding, so the action reaches the page
        // in the same form the page sent it.
        platformWebView.sendMessage(json.encodeToString(NativeMessage.serializer(actionSerializer), message))
    }
}
