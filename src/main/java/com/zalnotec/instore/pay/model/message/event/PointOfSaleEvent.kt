/*
 * Models point-of-sale events as a sealed hierarchy, so a `when` over PointOfSaleEvent must handle
 * every subtype. Each event is kotlinx-serializable: events without data are singleton objects,
 * and events with data are data classes. LineItem is a nested payload type rather than an event.
 */
package com.zalnotec.instore.pay.model.message.event

import com.zalnotec.instore.pay.model.message.PaymentAmount
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

sealed class PointOfSaleEvent {

    /**
     * lineItems defaults to an empty list, so JSON without that key still decodes.
     */
    @Serializable
    data class StartPayment(
        val type: String,
        val value: Int,
        val options: Map<String, Boolean>,
        val lineItems: List<LineItem> = emptyList()
    ) : PointOfSaleEvent()

    @Serializable
    data class StartRefund(
        val paymentAmount: PaymentAmount,
        val lineItems: List<LineItem> = emptyList()
    ) : PointOfSaleEvent()

    @Serializable
    data class ContinuePayment(val paymentAmount: PaymentAmount) : PointOfSaleEvent()

    @Serializable
    object EnabledToggle : PointOfSaleEvent()

    @Serializable
    object EscapeKey : PointOfSaleEvent()

    @Serializable
    object AbortPayment : PointOfSaleEvent()

    @Serializable
    object AbortRefund : PointOfSaleEvent()

    @Serializable
    object Reset : PointOfSaleEvent()

    @Serializable
    object HostCompletedTransaction : PointOfSaleEvent()

    @Serializable
    object MaximizedFromIcon : PointOfSaleEvent()

    /**
     * Data-class equality compares arrays by identity, so two EventNames holding equal strings
     * compare unequal and may hash differently.
     */
    @Serializable
    data class EventNames(val events: Array<String>) : PointOfSaleEvent()

    @Serializable
    data class Log(val event: JsonObject) : PointOfSaleEvent()

    @Serializable
    data class Alert(val alertName: String, val enabled: Boolean) : PointOfSaleEvent()

    /**
     * Only id is required; name and price default to null.
     */
    @Serializable
    data class LineItem(
        val id: String,
        val name: String? = null,
        val price: Long? = null
    )

    companion object {
        const val FIVESTARS_PAY_DISABLED = "tabPayDisabled"
        const val FIVESTARS_PAY_NO_PERMISSIONS = "tabPayNoPermissions"
    }
}
