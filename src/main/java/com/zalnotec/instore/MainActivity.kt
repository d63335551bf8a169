package com.zalnotec.instore

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/**
 * The program's start: a WebView whose page reaches every plugin through WebClientDefault.
 */
class MainActivity : Activity() {
    lateinit var webView: WebView
        private set
    lateinit var client: WebClientDefault
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)
        client = WebClientDefault(this, webView)
    }
}
