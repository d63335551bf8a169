/*
 * Sets up the main in-store WebView client by giving the inherited BaseWebClient a WebSettings
 * configuration and a fixed set of native plugins. The inherited initPlugins() and load() are
 * called from the constructor, in that order. The settings lambda changes the WebSettings object
 * it is handed, and createPlugins() lists the plugins. Display and System receive the hosting
 * Activity. Other plugins take no arguments or are built through their own create() factories,
 * which, as AppStore.create shows, may first register dependencies with Koin.
 */
package com.zalnotec.instore

import android.app.Activity
import android.webkit.WebSettings
import android.webkit.WebView

import com.zalnotec.instore.appstore.AppStore
import com.zalnotec.instore.battery.Battery
import com.zalnotec.instore.bluetoothserial.BluetoothSerial
import com.zalnotec.instore.broadcast.Broadcast
import com.zalnotec.instore.device.Device
import com.zalnotec.instore.dgram.Dgram
import com.zalnotec.instore.display.Display
import com.zalnotec.instore.file.File
import com.zalnotec.instore.kardreader.KardReader
import com.zalnotec.instore.ledcontroller.LedController
import com.zalnotec.instore.metadata.Metadata
import com.zalnotec.instore.navigate.Navigate
import com.zalnotec.instore.networkaffinity.NetworkAffinity
import com.zalnotec.instore.networkalerts.NetworkAlerts
import com.zalnotec.instore.offlinetransactions.OfflineTransactions
import com.zalnotec.instore.payments.Payments
import com.zalnotec.instore.prop.Prop
import com.zalnotec.instore.receiptprinter.ReceiptPrinter
import com.zalnotec.instore.system.System
import com.zalnotec.instore.systemstats.SystemStats
import com.zalnotec.instore.tcp.TcpSocket
import com.zalnotec.instore.thermal.Thermal
import com.zalnotec.instore.util.webclient.BaseWebClient

open class WebClientDefault(
    private val activity: Activity,
    webView: WebView,
) : BaseWebClient(activity, webView) {

    /**
     * Runs during construction of this open class, so a subclass field read by an overridden
     * member is not yet initialised here; WebClientTabPay declares okPayPlugin above its init
     * block for this reason.
     */
    init {
        initPlugins()
        load()
    }

    /**
     * The getter builds a new lambda on each read, and the lambda changes the given WebSettings in
     * place rather than returning a copy.
     */
    override val settings: (WebSettings) -> Unit
        get() = {
            it.apply {
                setSupportZoom(true)
                setGeolocationEnabled(true)

                // Pages loaded from file URLs cannot script other file URLs or other origins,
                // while the setting below still lets the WebView load local files.
                setAllowUniversalAccessFromFileURLs(false)
                setAllowFileAccessFromFileURLs(false)

                setAllowFileAccess(true)

                javaScriptEnabled = true
                loadWithOverviewMode = true
                useWideViewPort = true
                loadsImagesAutomatically = true
                // Lets media autoplay without a user tap.
                mediaPlaybackRequiresUserGesture = false
                // Turns on DOM storage, which the WebClientTabPay settings do not set.
                domStorageEnabled = true
            }
        }

    /**
     * sequenceOf evaluates its arguments right away, so each call constructs all 22 plugins anew,
     * and the sequence keeps this listed order.
     */
    override fun createPlugins() = sequenceOf(
        Battery(),
        BluetoothSerial(),
        Broadcast(),
        Thermal(),
        Dgram(),
        Display(activity),
        KardReader(),
        LedController(),
        Metadata(),
        Navigate(),
        NetworkAffinity(),
        NetworkAlerts(),
        System(activity),
        SystemStats(),
        AppStore.create(),
        Device.create(),
        File.create(),
        OfflineTransactions.create(),
        Payments.create(),
        Prop.create(),
        ReceiptPrinter.create(),
        TcpSocket.create(),
    )
}
