/*
 * Bridges a web app and the point-of-sale host through the Plugin base class. Incoming actions
 * enter handleAction. It either answers directly with device data, or decodes any JSON payload
 * into a FivestarsPayEvent, passes it to the FivestarsPayEventListener and then reports success
 * for that action. In the other direction, each PointOfSaleEventListener callback becomes a
 * sendSuccess call that carries an action and, where the event has fields, its JSON encoding. The
 * same Action type names messages in both directions, so ABORT_PAYMENT and ABORT_REFUND appear
 * both as inbound actions and as outbound notices.
 */
package com.zalnotec.instore.pay

import com.zalnotec.instore.Plugin
import com.zalnotec.instore.pay.model.message.AuthInfo
import com.zalnotec.instore.pay.model.message.Customer
import com.zalnotec.instore.pay.model.message.FivestarsPayEvent
import com.zalnotec.instore.pay.model.message.LoginInfo
import com.zalnotec.instore.pay.model.message.PairedDevice
import com.zalnotec.instore.pay.model.message.SessionInfo
import com.zalnotec.instore.pay.model.message.diagnostic.DeviceInfo
import com.zalnotec.instore.pay.model.message.event.PointOfSaleEvent
import kotlinx.serialization.KSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * infoProvider is read only for the VERSION_NAME and DEVICE replies, and webAppEventListener
 * receives each event decoded from an inbound action.
 */
class PayPlugin(
    private val infoProvider: DeviceInfoProvider,
    private val webAppEventListener: FivestarsPayEventListener
) : Plugin<Action>(Config), PointOfSaleEventListener {
    /**
     * UNSUPPORTED_ACTION is the failure reason for any action without a branch. In actionMap,
     * ABORT_PAYMENT, ABORT_REFUND and ABORT_TRANSACTION all map to the same AbortTransaction
     * event, so the listener cannot tell them apart.
     */
    companion object {
        const val UNSUPPORTED_ACTION = "Unsupported Action"

        // Actions without payload that map directly to a fixed event
        val actionMap: Map<Action, FivestarsPayEvent> = mapOf(
            Action.ABORT_PAYMENT to FivestarsPayEvent.AbortTransaction,
            Action.COMPLETE_REFUND to FivestarsPayEvent.CompleteRefund,
            Action.ABORT_REFUND to FivestarsPayEvent.AbortTransaction,
            Action.ABORT_TRANSACTION to FivestarsPayEvent.AbortTransaction,
            Action.RESTART to FivestarsPayEvent.Restart,
            Action.ACTIVATE to FivestarsPayEvent.Activate,
            Action.DEACTIVATE to FivestarsPayEvent.Deactivate,
            Action.OPEN_SETTINGS to FivestarsPayEvent.OpenSettings,
            Action.EARLY_CHECKIN_START to FivestarsPayEvent.EarlyCheckinStart,
            Action.EARLY_CHECKIN_END to FivestarsPayEvent.EarlyCheckinEnd,
            Action.EARLY_CHECKIN_SKIP_AND_PAY to FivestarsPayEvent.EarlyCheckinSkipAndPay,
            Action.EARLY_CHECKIN_REWARD_ABORTED to FivestarsPayEvent.EarlyCheckinRewardAborted
        )
    }

    /**
     * Hands the generated Action serializer to the Plugin base class.
     */
    override val actionSerializer: KSerializer<Action>
        get() = Action.serializer()

    /**
     * data holds the action's JSON payload and callbackUid names the caller for replies. Which of
     * them must be non-null depends on the branch, and a null where a branch uses !! throws
     * NullPointerException before anything is sent.
     */
    override fun handleAction(action: Action, data: String?, callbackUid: String?) {
        // The listener is called before the success reply, so if it throws, no success is sent.
        // The reply carries only the action, with no payload and no callbackUid.
        fun handleIncomingWebAppEvent(incomingWebAppEvent: FivestarsPayEvent) {
            webAppEventListener.onFivestarsPayEvent(incomingWebAppEvent)
            sendSuccess(action)
        }

        // Explicit branches are tested before the actionMap lookup, so an action listed in both
        // takes its explicit branch. The lookup's !! cannot fail because the in check has just
        // found the key.
        when (action) {
            // Only VERSION_NAME and DEVICE reply with a value, and both require callbackUid so
            // that the result can be routed back.
            Action.VERSION_NAME -> sendSuccess(action, infoProvider.getVersionName(), callbackUid!!)
            // Packs release, build flavor, model, device UUID and point-of-sale id from the
            // provider into one DeviceInfo JSON object.
            Action.DEVICE -> sendSuccess(action, json.encodeToString(DeviceInfo(infoProvider.getRelease(), infoProvider.getBuildFlavor(), infoProvider.getModel(), infoProvider.getDeviceUuid(), infoProvider.getPointOfSaleId())), callbackUid!!)
            Action.LOGGED_IN -> handleIncomingWebAppEvent(FivestarsPayEvent.LoggedIn(json.decodeFromString<LoginInfo>(data!!)))
            // Of the decoded AuthInfo, only its jwt reaches the listener.
            Action.AUTH_RETURN_JWT_TOKEN -> handleIncomingWebAppEvent(FivestarsPayEvent.AuthJwtToken(json.decodeFromString<AuthInfo>(data!!).jwt))
            // EDIT_PAYMENT and APPLY_REWARD decode the same ApplyReward shape, so the listener
            // receives identical events for both.
            Action.EDIT_PAYMENT -> handleIncomingWebAppEvent(json.decodeFromString<FivestarsPayEvent.ApplyReward>(data!!))
            Action.APPLY_REWARD -> handleIncomingWebAppEvent(json.decodeFromString<FivestarsPayEvent.ApplyReward>(data!!))
            Action.COMPLETE_PAYMENT -> handleIncomingWebAppEvent(json.decodeFromString<FivestarsPayEvent.CompletePayment>(data!!))
            Action.UPDATE_SESSION -> handleIncomingWebAppEvent(FivestarsPayEvent.UpdateSession(json.decodeFromString<SessionInfo>(data!!)))
            Action.SET_FEATURES -> handleIncomingWebAppEvent(json.decodeFromString<FivestarsPayEvent.Features>(data!!))
            // Unlike the other payload branches, SET_PAIRED_DEVICE and SET_CUSTOMER accept a
            // missing payload and forward null; for example, data = null yields
            // SetPairedDevice(null).
            Action.SET_PAIRED_DEVICE -> handleIncomingWebAppEvent(FivestarsPayEvent.SetPairedDevice(if (data != null) json.decodeFromString<PairedDevice>(data) else null))
            Action.SET_CUSTOMER -> handleIncomingWebAppEvent(FivestarsPayEvent.SetCustomer(if (data != null) json.decodeFromString<Customer>(data) else null))
            Action.EARLY_CHECKIN_REWARD_SELECTED -> handleIncomingWebAppEvent(json.decodeFromString<FivestarsPayEvent.EarlyCheckinRewardSelected>(data!!))
            in actionMap -> handleIncomingWebAppEvent(actionMap[action]!!)
            else -> sendFailure(action, UNSUPPORTED_ACTION, callbackUid)
        }
    }

    /**
     * Each listener override from here on sends a success message for its action. Events with
     * fields are JSON-encoded as the payload, and the rest send the action alone.
     */
    override fun startPayment(startPayment: PointOfSaleEvent.StartPayment) {
        sendSuccess(Action.REGISTER_PAYMENT_CALLBACK, json.encodeToString(startPayment))
    }

    override fun registerGetPairedDeviceCallback() {
        sendSuccess(Action.REGISTER_GET_PAIRED_DEVICE_CALLBACK)
    }

    override fun hostDeactivate() {
        sendSuccess(Action.HOST_DEACTIVATE)
    }

    override fun hostActivate() {
        sendSuccess(Action.HOST_ACTIVATE)
    }

    override fun authRequestJwtToken() {
        sendSuccess(Action.AUTH_REQUEST_JWT_TOKEN)
    }

    override fun refundButtonClicked(startRefund: PointOfSaleEvent.StartRefund) {
        sendSuccess(Action.REGISTER_REFUND_CALLBACK, json.encodeToString(startRefund))
    }

    override fun resetClicked() {
        sendSuccess(Action.REGISTER_RESET)
    }

    override fun startSplitPayment() {
        sendSuccess(Action.REGISTER_SPLIT_PAYMENT_STARTED)
    }

    override fun rejectReward() {
        sendSuccess(Action.REGISTER_REJECT_REWARD_CALLBACK)
    }

    override fun escapeKey() {
        sendSuccess(Action.REGISTER_ESCAPE_KEY)
    }

    override fun abortPayment() {
        sendSuccess(Action.ABORT_PAYMENT)
    }

    override fun abortRefund() {
        sendSuccess(Action.ABORT_REFUND)
    }

    override fun continuePayment(continuePayment: PointOfSaleEvent.ContinuePayment) {
        sendSuccess(Action.REGISTER_CONTINUE_PAYMENT, json.encodeToString(continuePayment))
    }

    /**
     * The log text is passed through without JSON encoding, as it is in the String overload of
     * analyticsEvent.
     */
    override fun log(logMessage: String) {
        sendSuccess(Action.REGISTER_LOGGING_CALLBACK, logMessage)
    }

    override fun analyticsEventNames(eventNames: PointOfSaleEvent.EventNames) {
        sendSuccess(Action.REGISTER_ANALYTICS_EVENT_NAMES, json.encodeToString(eventNames))
    }

    /**
     * Only the event field of the Log is encoded, and both analyticsEvent overloads send under
     * REGISTER_ANALYTICS_EVENT.
     */
    override fun analyticsEvent(analyticsEvent: PointOfSaleEvent.Log) {
        sendSuccess(Action.REGISTER_ANALYTICS_EVENT, json.encodeToString(analyticsEvent.event))
    }

    override fun analyticsEvent(analyticsEvent: String) {
        sendSuccess(Action.REGISTER_ANALYTICS_EVENT, analyticsEvent)
    }

    override fun hostCompletedTransaction() {
        sendSuccess(Action.REGISTER_HOST_COMPLETED_TRANSACTION)
    }

    override fun maximizedFromIcon() {
        sendSuccess(Action.REGISTER_MAXIMIZED_FROM_ICON)
    }

    override fun showAlert(alert: PointOfSaleEvent.Alert) {
        sendSuccess(Action.REGISTER_ALERT_CALLBACK, json.encodeToString(alert))
    }
}
