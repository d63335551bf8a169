/*
 * Hosts plugins inside a WebView. Construction starts Koin, applies settings and installs a
 * NativePlugins bridge. initPlugins then gives each plugin its own PlatformWebView, and load shows
 * the bundled page. Page messages arrive on postMessage and are routed by plugin name to the
 * callback that plugin registered. Outgoing messages run as JS posted to the view. restart tears
 * plugins down and repeats this order.
 */
package com.zalnotec.instore.util.webclient

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zalnotec.instore.Plugin
import com.zalnotec.instore.util.di.globalModule
import com.zalnotec.instore.util.di.initKoin
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.logger.Level

abstract class BaseWebClient(private val context: Context, private val webView: WebView) : WebViewClient() {
    private val plugins = HashMap<String, Plugin<*>>()
    private val incomingMessageCallbacks = HashMap<String, IncomingMessageCallback>()
    /**
     * Applied once to webView.settings during construction.
     */
    internal open val settings: WebSettings.() -> Unit = {}

    init {
        initKoin {
            androidLogger(Level.ERROR)
            androidContext(context)
            modules(globalModule)
        }

        settings(webView.settings)
        // JS bridge: messages posted from the page are dispatched to the plugin's callback on the main thread
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun postMessage(pluginName: String, json: String) {
                // Unknown plugin names are ignored; posting moves delivery from the JS bridge
                // thread onto the main looper.
                val mainThread = Handler(Looper.getMainLooper())
                mainThread.post { incomingMessageCallbacks[pluginName]?.onIncomingMessageCallback(json) }
            }
        }, "NativePlugins")
    }

    val availablePlugins get() = plugins

    protected abstract fun createPlugins(): Sequence<Plugin<*>>

    fun initPlugins() {
        createPlugins().forEach {
            it.initialize(PlatformWebView())
            // A later plugin with the same name replaces the earlier one here.
            plugins[it.name] = it
        }
    }

    fun load() {
        // Registering this client before loadUrl lets it see that load's callbacks.
        webView.webViewClient = this
        webView.loadUrl("file:///android_asset/index.html")
    }

    fun cleanUp() {
        plugins.values.forEach { it.cleanUp() }
        // incomingMessageCallbacks is not cleared, so a re-created plugin with the same name
        // overwrites its old entry.
        plugins.clear()
    }

    fun restart() {
        cleanUp()
        initPlugins()
        load()
    }

    private inner class PlatformWebView : BasePlatformWebView() {
        override fun setIncomingMessageCallback(incomingMessageCallback: IncomingMessageCallback) {
            incomingMessageCallbacks[pluginConfig.NAME] = incomingMessageCallback
        }

        override fun sendMessage(message: String) {
            webView.post {
                webView.evaluateJavascript(getSendMessageJs(message)) {
                    // A void JS call yields null or "null"; anything else is only logged.
                    if (it !in listOf(null, "null")) {
                        Log.w(TAG, "Received unexpected return value from JS: '$it'")
                    }
                }
            }
        }
    }

    companion object {
        const val TAG = "BaseWebClient"
    }
}
