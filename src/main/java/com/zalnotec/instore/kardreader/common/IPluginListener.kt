/*
 * Callback contract through which a card-reader plugin reports events to its host: swipe, dip and
 * NFC read outcomes, dip removal, fallback and timeout, transaction status, and reinitialization
 * or reboot requests.
 */
package com.zalnotec.instore.kardreader.common

import com.zalnotec.instore.kardreader.model.common.CardSwipeResponse
import com.zalnotec.instore.kardreader.model.message.TransactionStatusEventMessage

interface IPluginListener {
    fun onError(exception: Exception)
    fun swipeSuccess(cardSwipe: CardSwipeResponse)
    fun swipeError(message: String)
    /**
     * Dip and NFC each report two stages, starting the read and then the read itself, each with
     * its own success and error callback.
     */
    fun dipStartReadSuccess()
    fun dipStartReadError(message: String)
    fun dipReadSuccess(arqcString: String)
    fun dipReadError(message: String)
    fun nfcStartReadSuccess()
    fun nfcStartReadError(message: String)
    fun nfcReadSuccess(arqcString: String)
    fun nfcReadError(message: String)
    fun dipFallbackToSwipe()
    fun dipRemove()
    fun dipTimeout()
    fun transactionStatus(transactionStatusEventMessage: TransactionStatusEventMessage)
    fun statusUpdated()
    fun reinitialized()
    fun requireDip()
    fun requestReboot()
}
