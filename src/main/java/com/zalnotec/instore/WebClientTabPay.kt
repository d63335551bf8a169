/*
 * Sets up a reduced WebView client for the pay flow, with the same settings as WebClientDefault
 * except DOM storage and only four plugins. One of them is a PayPlugin built once from the device
 * info provider and event listener passed to the constructor. The outgoingEventListener property
 * exposes that same instance, so host code and the page use one shared plugin object.
 */
package com.zalnotec.instore

import android.content.Context
import android.webkit.WebSettings
import android.webkit.WebView

import com.zalnotec.instore.file.File
import com.zalnotec.instore.navigate.Navigate
import com.zalnotec.instore.networkalerts.NetworkAlerts
import com.zalnotec.instore.pay.DeviceInfoProvider
import com.zalnotec.instore.pay.FivestarsPayEventListener
import com.zalnotec.instore.pay.PayPlugin
import com.zalnotec.instore.util.webclient.BaseWebClient

open class WebClientTabPay(
    private val context: Context,
    webView: WebView,
    infoProvider: DeviceInfoProvider,
    fivestarsPayEventListener: FivestarsPayEventListener,
) : BaseWebClient(context, webView) {

    // Must be set up before initPlugins() runs, since createPlugins() uses it.
    private val okPayPlugin =
        PayPlugin(infoProvider, fivestarsPayEventListener)

    init {
        initPlugins()
        load()
    }

    /**
     * domStorageEnabled is not set here, so it keeps whatever value the WebView already has.
     */
    override val settings: (WebSettings) -> Unit
        get() = {
            it.apply {
                setSupportZoom(true)
                setGeolocationEnabled(true)

                setAllowUniversalAccessFromFileURLs(false)
                setAllowFileAccessFromFileURLs(false)

                setAllowFileAccess(true)

                javaScriptEnabled = true
                loadWithOverviewMode = true
                useWideViewPort = true
                loadsImagesAutomatically = true
                mediaPlaybackRequiresUserGesture = false
            }
        }

    /**
     * okPayPlugin is the same instance on every call, while File, Navigate and NetworkAlerts are
     * built anew each time.
     */
    override fun createPlugins() = sequenceOf(
        File.create(),
        okPayPlugin,
        Navigate(),
        NetworkAlerts(),
    )

    /**
     * Returns the same PayPlugin that is registered with the page, so events sent through it come
     * from that plugin.
     */
    val outgoingEventListener: PayPlugin get() = okPayPlugin
}
