/*
 * Lists the host-side point-of-sale events that are pushed to the web app, and PayPlugin
 * implements every method by sending a matching action.
 */
package com.zalnotec.instore.pay

import com.zalnotec.instore.pay.model.message.event.PointOfSaleEvent

interface PointOfSaleEventListener {
    fun startPayment(startPayment: PointOfSaleEvent.StartPayment)
    fun registerGetPairedDeviceCallback()
    fun hostDeactivate()
    fun hostActivate()
    fun authRequestJwtToken()
    fun refundButtonClicked(startRefund: PointOfSaleEvent.StartRefund)
    fun resetClicked()
    fun startSplitPayment()
    fun rejectReward()
    fun escapeKey()
    fun abortPayment()
    fun abortRefund()
    fun continuePayment(continuePayment: PointOfSaleEvent.ContinuePayment)
    fun log(logMessage: String)
    fun analyticsEventNames(eventNames: PointOfSaleEvent.EventNames)
    /**
     * The two analyticsEvent overloads differ only in taking a structured Log or a ready-made
     * string.
     */
    fun analyticsEvent(analyticsEvent: PointOfSaleEvent.Log)
    fun analyticsEvent(analyticsEvent: String)
    fun hostCompletedTransaction()
    fun maximizedFromIcon()
    fun showAlert(alert: PointOfSaleEvent.Alert)
}
