/*
 * Gives a plugin its link to the web page; initialize must run before any other call, since both
 * message paths read the lateinit pluginConfig.
 */
package com.zalnotec.instore.util.webclient

import com.zalnotec.instore.PluginConfig
import com.zalnotec.instore.util.jsQuote

abstract class BasePlatformWebView {
    protected lateinit var pluginConfig: PluginConfig

    open fun initialize(pluginConfig: PluginConfig) {
        this.pluginConfig = pluginConfig
    }

    /**
     * Builds a call into the page's plugin registry, passing the config NAME and the message as JS
     * literals through jsQuote.
     */
    protected fun getSendMessageJs(message: String): String {
        return """window['instore-plugins-client'].com.fivestars.instore.Plugins
             .get(${jsQuote(pluginConfig.NAME)})
             .receiveMessage(${jsQuote(message)})
        """.trimIndent()
    }

    abstract fun setIncomingMessageCallback(incomingMessageCallback: IncomingMessageCallback)
    abstract fun sendMessage(message: String)
}
