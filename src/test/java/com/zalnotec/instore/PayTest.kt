/*
 * Robolectric tests for the bridge between a web page and the payment host. A page built around
 * WebClientTabPay posts plugin actions and reads the answers. One anonymous object plays the host:
 * it serves device details and records each FivestarsPayEvent in the order it arrives. The tests
 * cover the WebView file-access settings, the VERSION_NAME and DEVICE replies, the mapping of page
 * actions to host events, and how unknown or malformed actions are handled. They also cover the
 * reverse path, where calls on tabPay.outgoingEventListener reach the page as unsolicited
 * messages. Each test gets a fresh instance, so events starts empty, and the factory lambda
 * assigns tabPay when page is constructed.
 */
package com.zalnotec.instore

import com.zalnotec.instore.pay.DeviceInfoProvider
import com.zalnotec.instore.pay.FivestarsPayEventListener
import com.zalnotec.instore.pay.model.message.AuthInfo
import com.zalnotec.instore.pay.model.message.Customer
import com.zalnotec.instore.pay.model.message.FivestarsPayEvent
import com.zalnotec.instore.pay.model.message.LoginInfo
import com.zalnotec.instore.pay.model.message.PairedDevice
import com.zalnotec.instore.pay.model.message.PaymentAmount
import com.zalnotec.instore.pay.model.message.PaymentType
import com.zalnotec.instore.pay.model.message.SessionInfo
import com.zalnotec.instore.pay.model.message.event.PointOfSaleEvent
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PayTest {
    /** Plays the payment host app: its device information and its pay event listener. */
    private val events = mutableListOf<FivestarsPayEvent>()
    /**
     * The same object serves as both the device provider and the event listener. The strings it
     * returns are the values that the VERSION_NAME and DEVICE replies must echo.
     */
    private val host = object : DeviceInfoProvider, FivestarsPayEventListener {
        override fun getDeviceUuid() = "uuid-1"
        override fun getPointOfSaleId() = "pos-9"
        override fun getBuildFlavor() = "Android"
        override fun getVersionName() = "4.2.0"
        override fun getRelease() = "14"
        override fun getModel() = "A920"
        override fun onFivestarsPayEvent(incomingWebAppEvent: FivestarsPayEvent) {
            // Appending keeps arrival order, and the action loop relies on this because it always
            // takes the oldest event.
            events += incomingWebAppEvent
        }
    }
    private lateinit var tabPay: WebClientTabPay
    /**
     * The factory captures the client it builds, so tests can reach its outgoing listener. The
     * host object fills both host roles in the constructor.
     */
    private val page = Page { activity, webView -> WebClientTabPay(activity, webView, host, host).also { tabPay = it } }

    @Test
    fun theLocalPageReachesNoOtherFileOrOrigin() {
        // Both flags must stay off so that a page loaded from a file cannot read other files or
        // other origins.
        assertFalse(page.webView.settings.allowUniversalAccessFromFileURLs)
        assertFalse(page.webView.settings.allowFileAccessFromFileURLs)
    }

    @Test
    fun versionAndDeviceComeFromTheHost() {
        page.post("OkPayPlugin", "VERSION_NAME", callbackUid = "v1")
        assertEquals("4.2.0", page.next().data)
        page.post("OkPayPlugin", "DEVICE", callbackUid = "d1")
        // The expected JSON fixes field names and order, so renaming or reordering the reply's
        // fields breaks this check. The values map to the host getters: release to version, build
        // flavor to platform, then model, uuid and pointOfSaleId.
        assertEquals("""{"version":"14","platform":"Android","model":"A920","uuid":"uuid-1","pointOfSaleId":"pos-9"}""", page.next().data)
    }

    @Test
    fun eachPageActionReachesTheHostAsItsEventThenIsAnswered() {
        // Each triple holds an action, its JSON payload or null, and the event the host must
        // receive. Some actions share an event: EDIT_PAYMENT expects the same ApplyReward as
        // APPLY_REWARD, and all three abort actions expect AbortTransaction.
        val expected = listOf(
            Triple("LOGGED_IN", """{"softwareId":"s","businessUid":"b","apiKey":"k","apiSecret":"x"}""", FivestarsPayEvent.LoggedIn(LoginInfo("s", "b", "k", "x"))),
            Triple("AUTH_RETURN_JWT_TOKEN", """{"jwt":"j.w.t"}""", FivestarsPayEvent.AuthJwtToken(AuthInfo("j.w.t").jwt)),
            Triple("APPLY_REWARD", """{"perkShortName":"coffee","pointCost":50}""", FivestarsPayEvent.ApplyReward("coffee", 50)),
            Triple("EDIT_PAYMENT", """{"perkShortName":"tea","pointCost":20}""", FivestarsPayEvent.ApplyReward("tea", 20)),
            Triple("COMPLETE_PAYMENT", """{"paymentType":"CASH","transactionAmount":900,"tipAmount":0,"cashTendered":1000,""" +
                """"isCashDiscountEnabled":false,"cashDiscountRate":0,"cdAdjustmentRate":0,"cashDiscountValue":0,"cdAdjustmentValue":0}""",
                FivestarsPayEvent.CompletePayment(PaymentType.CASH, 900, 0, 1000, false, 0, 0, 0, 0)),
            Triple("UPDATE_SESSION", """{"sessionId":"s7"}""", FivestarsPayEvent.UpdateSession(SessionInfo("s7"))),
            Triple("SET_FEATURES", """{"features":{"tips":true}}""", FivestarsPayEvent.Features(mapOf("tips" to true))),
            Triple("SET_PAIRED_DEVICE", null, FivestarsPayEvent.SetPairedDevice(null)),
            Triple("SET_PAIRED_DEVICE", """{"apiKey":"k","apiSecret":"x","bluetoothMacAddress":"AA","udpPort":9,"deviceDescription":"d","hardwareId":null}""",
                FivestarsPayEvent.SetPairedDevice(PairedDevice("k", "x", "AA", 9, "d", null))),
            Triple("SET_CUSTOMER", """{"name":null,"phone":"555","points":3}""", FivestarsPayEvent.SetCustomer(Customer(null, "555", 3))),
            Triple("EARLY_CHECKIN_REWARD_SELECTED", """{"perkShortName":"cake","pointCost":5}""", FivestarsPayEvent.EarlyCheckinRewardSelected("cake", 5)),
            Triple("EARLY_CHECKIN_START", null, FivestarsPayEvent.EarlyCheckinStart),
            Triple("EARLY_CHECKIN_END", null, FivestarsPayEvent.EarlyCheckinEnd),
            Triple("EARLY_CHECKIN_SKIP_AND_PAY", null, FivestarsPayEvent.EarlyCheckinSkipAndPay),
            Triple("EARLY_CHECKIN_REWARD_ABORTED", null, FivestarsPayEvent.EarlyCheckinRewardAborted),
            Triple("ABORT_PAYMENT", null, FivestarsPayEvent.AbortTransaction),
            Triple("ABORT_REFUND", null, FivestarsPayEvent.AbortTransaction),
            Triple("ABORT_TRANSACTION", null, FivestarsPayEvent.AbortTransaction),
            Triple("COMPLETE_REFUND", null, FivestarsPayEvent.CompleteRefund),
            Triple("RESTART", null, FivestarsPayEvent.Restart),
            Triple("ACTIVATE", null, FivestarsPayEvent.Activate),
            Triple("DEACTIVATE", null, FivestarsPayEvent.Deactivate),
            Triple("OPEN_SETTINGS", null, FivestarsPayEvent.OpenSettings),
        )
        // Each action is posted with a null callback uid, yet the answer still names the action
        // and must succeed. removeAt(0) checks that this action produced exactly the next event. A
        // missing event throws on an empty list or shifts every later comparison.
        for ((action, data, event) in expected) {
            page.post("OkPayPlugin", action, data, null)
            val answer = page.next()
            assertEquals(action, answer.action)
            assertTrue(action, answer.success)
            assertEquals(action, event, events.removeAt(0))
        }
    }

    @Test
    fun anUnmappedActionIsUnsupportedAndAMalformedPayloadReachesNoOne() {
        // REGISTER_RESET appears below only as a host-to-page action. When the page sends it, it
        // gets a failed answer with this text.
        page.post("OkPayPlugin", "REGISTER_RESET", callbackUid = "u1")
        val answer = page.next()
        assertFalse(answer.success)
        assertEquals("Unsupported Action", answer.data)
        // This LOGGED_IN payload lacks businessUid, apiKey and apiSecret, so it does not decode
        // into LoginInfo. It produces neither an answer nor a host event.
        page.post("OkPayPlugin", "LOGGED_IN", """{"softwareId":"s"}""", null)
        page.assertNoAnswer()
        assertTrue(events.isEmpty())
    }

    @Test
    fun eachHostEventReachesThePage() {
        // outgoingEventListener is the host's side of the channel. Each call on it must produce
        // exactly one message to the page.
        val pos = tabPay.outgoingEventListener
        val amount = PaymentAmount(1200)
        // Order matters here: payloads are checked by index below, so adding or moving an entry
        // shifts those indexes. Both analyticsEvent overloads, one taking a JsonObject and one a
        // raw JSON string, must send REGISTER_ANALYTICS_EVENT.
        val calls = listOf<Pair<String, () -> Unit>>(
            "REGISTER_PAYMENT_CALLBACK" to { pos.startPayment(PointOfSaleEvent.StartPayment("sale", 1200, mapOf("tip" to true))) },
            "REGISTER_GET_PAIRED_DEVICE_CALLBACK" to { pos.registerGetPairedDeviceCallback() },
            "HOST_DEACTIVATE" to { pos.hostDeactivate() },
            "HOST_ACTIVATE" to { pos.hostActivate() },
            "AUTH_REQUEST_JWT_TOKEN" to { pos.authRequestJwtToken() },
            "REGISTER_REFUND_CALLBACK" to { pos.refundButtonClicked(PointOfSaleEvent.StartRefund(amount)) },
            "REGISTER_RESET" to { pos.resetClicked() },
            "REGISTER_SPLIT_PAYMENT_STARTED" to { pos.startSplitPayment() },
            "REGISTER_REJECT_REWARD_CALLBACK" to { pos.rejectReward() },
            "REGISTER_ESCAPE_KEY" to { pos.escapeKey() },
            "ABORT_PAYMENT" to { pos.abortPayment() },
            "ABORT_REFUND" to { pos.abortRefund() },
            "REGISTER_CONTINUE_PAYMENT" to { pos.continuePayment(PointOfSaleEvent.ContinuePayment(amount)) },
            "REGISTER_LOGGING_CALLBACK" to { pos.log("printer low") },
            "REGISTER_ANALYTICS_EVENT_NAMES" to { pos.analyticsEventNames(PointOfSaleEvent.EventNames(arrayOf("tap"))) },
            "REGISTER_ANALYTICS_EVENT" to { pos.analyticsEvent(PointOfSaleEvent.Log(JsonObject(mapOf("name" to JsonPrimitive("tap"))))) },
            "REGISTER_ANALYTICS_EVENT" to { pos.analyticsEvent("""{"name":"swipe"}""") },
            "REGISTER_HOST_COMPLETED_TRANSACTION" to { pos.hostCompletedTransaction() },
            "REGISTER_MAXIMIZED_FROM_ICON" to { pos.maximizedFromIcon() },
            "REGISTER_ALERT_CALLBACK" to { pos.showAlert(PointOfSaleEvent.Alert("paper", true)) },
        )
        val payloads = mutableListOf<String?>()
        for ((action, call) in calls) {
            call()
            val answer = page.next()
            assertEquals(action, answer.action)
            // These messages are unsolicited, so none of them carries a callback uid.
            assertEquals(null, answer.callbackUid)
            payloads += answer.data
        }
        // Index 0 is the started payment, 5 the refund amount wrapped as paymentAmount, 13 the
        // plain log text, 15 the JsonObject analytics event and 19 the alert. The raw string event
        // at index 16 is not checked.
        assertEquals("""{"type":"sale","value":1200,"options":{"tip":true}}""", payloads[0])
        assertEquals("""{"paymentAmount":{"amount":1200}}""", payloads[5])
        assertEquals("printer low", payloads[13])
        assertEquals("""{"name":"tap"}""", payloads[15])
        assertEquals("""{"alertName":"paper","enabled":true}""", payloads[19])
    }
}
