/*
 * Robolectric tests of the Payments and AppStore plugins as the page drives them. A test posts
 * SETUP with a processor name, then AUTHENTICATE, CHECKOUT, REFUND, the cancel actions or
 * SETTINGS, and reads the answers. Each processor's outside party is played differently: BroadPOS
 * through the swappable PosLink.terminal function, SumUp through SumUpAPI.checkoutAnswer and
 * started activities, Jaltatra through activity results plus a loopback HTTP server, and Positive
 * through broadcast intents. Tests that swap a shared fake restore it in finally, because other
 * tests rely on its declining default. Flows that open activities are posted without waiting, then
 * advanced step by step with runStartedActivity and answerStartedActivity.
 */
package com.zalnotec.instore

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.brivaro.libpositive.events.PositiveTransEvent
import com.pax.market.android.app.sdk.StoreSdk
import com.pax.poslink.PaymentRequest
import com.pax.poslink.PaymentResponse
import com.pax.poslink.PosLink
import com.sumup.merchant.reader.api.SumUpAPI
import com.sumup.merchant.reader.models.TransactionInfo
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class PaymentsTest {
    private val page = Page()

    /**
     * The lowercased action serves as the callback uid, so the request expects an answer, and the
     * helper returns the next one.
     */
    private fun ask(action: String, data: String? = null): Page.Answer {
        page.post("Payments", action, data, action.lowercase())
        return page.next()
    }

    /**
     * SETUP carries the processor name as raw data, not as JSON.
     */
    private fun setup(provider: String) = assertTrue(ask("SETUP", provider).success)

    /**
     * Builds a CHECKOUT body with a fixed foreignTransactionId and posId. A null tax or currency
     * is written as JSON null, and a currency that is present is quoted. For example,
     * payment(1250) gives amount 1250, taxAmount null and currency "EUR".
     */
    private fun payment(amount: Int, tax: Int? = null, currency: String? = "EUR") =
        """{"amount":$amount,"tipAmount":null,"taxAmount":$tax,"foreignTransactionId":"8F2C41A0-77B1-4C5E-9D3A-2B6E1F0C9A11","receiptPhoneNumber":null,""" +
            """"receiptEmailAddress":null,"title":null,"currency":${currency?.let { "\"$it\"" }},"tipOnCardReader":null,""" +
            """"skipSuccessScreen":null,"skipFailedScreen":null,"posId":"pos-3"}"""

    private fun fields(data: String?) = Json.parseToJsonElement(data!!).jsonObject

    /**
     * Posts without reading an answer, because these checkouts first open an activity or wait for
     * a broadcast that the test must answer.
     */
    private fun checkout(amount: Int, tax: Int? = null): Unit = page.post("Payments", "CHECKOUT", payment(amount, tax), "checkout")

    @Test
    fun defaultProviderSetsUpButDoesNothingElse() {
        setup("default")
        // With the default provider, every action other than SETUP fails with the same text.
        for (action in listOf("AUTHENTICATE" to """{"affiliateKey":null,"authToken":null,"apiUrl":null}""", "SETTINGS" to null,
            "CHECKOUT" to payment(100), "CANCEL_CHECKOUT" to null, "REFUND" to """{"foreignTransactionId":"x","amount":1}""", "CANCEL_REFUND" to null)) {
            val answer = ask(action.first, action.second)
            assertFalse(action.first, answer.success)
            assertEquals("Not implemented", answer.data)
        }
    }

    @Test
    fun setupWithAnotherProcessorReplacesTheProvider() {
        setup("default")
        // CANCEL_CHECKOUT fails under the default provider, so its success here shows that the
        // second SETUP replaced the first provider.
        setup("positive")
        assertTrue(ask("CANCEL_CHECKOUT").success)
    }

    @Test
    fun setupNeedsAProcessorAndRefusesAnUnknownOne() {
        // A SETUP with no data is answered with a failure, while an unknown processor name gets no
        // answer at all.
        val missing = ask("SETUP", null)
        assertFalse(missing.success)
        page.post("Payments", "SETUP", "cheques", "s2")
        page.assertNoAnswer()
    }

    @Test
    fun broadPosCheckoutIsDeclinedByTheTerminal() {
        setup("broadpos")
        // The terminal fake declines by default, so authentication succeeds but checkout returns
        // the terminal's result code and message.
        assertTrue(ask("AUTHENTICATE", """{"affiliateKey":null,"authToken":null,"apiUrl":null}""").success)
        val answer = ask("CHECKOUT", payment(1250))
        assertFalse(answer.success)
        assertEquals("000100, DECLINED", answer.data)
    }

    @Test
    fun broadPosCheckoutAndRefundApprovedByTheTerminal() {
        val requests = mutableListOf<PaymentRequest>()
        // Records each request and approves it, echoing the requested amount as the approved
        // amount.
        PosLink.terminal = { request ->
            requests += request
            PaymentResponse().apply {
                ResultCode = "000000"
                AuthCode = "A77"
                RefNum = "R1"
                ApprovedAmount = request.Amount
                BogusAccountNum = "4242"
                CardType = "VISA"
            }
        }
        try {
            setup("broadpos")
            val paid = fields(ask("CHECKOUT", payment(1250)).data)
            assertEquals("A77", paid.getValue("authCode").jsonPrimitive.content)
            assertEquals(1250, paid.getValue("approvedAmount").jsonPrimitive.int)
            // The invoice number is the foreignTransactionId lowercased, without dashes and cut to
            // 15 characters: 8F2C41A0-77B1-4C5E-... becomes 8f2c41a077b14c5. Checkout and refund
            // send different transaction types, 2 and then 3.
            assertEquals("8f2c41a077b14c5", requests[0].InvNum)
            assertEquals(2, requests[0].TransType)

            val refunded = fields(ask("REFUND", """{"foreignTransactionId":"R1","amount":1250}""").data)
            assertEquals("000000", refunded.getValue("resultCode").jsonPrimitive.content)
            assertEquals(3, requests[1].TransType)
        } finally {
            // Restores the declining terminal that broadPosCheckoutIsDeclinedByTheTerminal relies
            // on.
            PosLink.terminal = PosLink::decline
        }
    }

    @Test
    fun broadPosCancelsTheTransactionAndHasNoSettings() {
        setup("broadpos")
        assertTrue(ask("CANCEL_CHECKOUT").success)
        assertTrue(ask("CANCEL_REFUND").success)
        assertEquals("Not implemented", ask("SETTINGS").data)
    }

    @Test
    fun sumUpSignsInThroughItsHandler() {
        setup("sumup")
        page.post("Payments", "AUTHENTICATE", """{"affiliateKey":"key-1","authToken":"t","apiUrl":null}""", "a1")
        // AUTHENTICATE starts a handler activity, which starts another activity in turn. Running
        // that inner activity lets the flow complete, after which the answer arrives and the
        // handler is finishing.
        val handler = page.runStartedActivity()
        page.runStartedActivity(handler)
        assertTrue(page.next().success)
        assertTrue(handler.isFinishing)
    }

    @Test
    fun sumUpRefusesABlankAffiliateKey() {
        setup("sumup")
        val answer = ask("AUTHENTICATE", """{"affiliateKey":" ","authToken":null,"apiUrl":null}""")
        // An affiliate key made only of whitespace is refused just like a missing one.
        assertEquals("SumupSdk requires a valid affiliateKey", answer.data)
    }

    @Test
    fun sumUpOpensTheCardReaderSettings() {
        setup("sumup")
        page.post("Payments", "SETTINGS", null, "s1")
        // This is the same two-level launch as sign-in: first the handler runs, then the activity
        // it started.
        page.runStartedActivity(page.runStartedActivity())
        assertTrue(page.next().success)
    }

    @Test
    fun sumUpCheckoutIsDeclinedBySumUp() {
        setup("sumup")
        checkout(1250)
        page.runStartedActivity(page.runStartedActivity())
        val answer = page.next()
        assertFalse(answer.success)
        // With the default checkoutAnswer, SumUp declines, and the error text ends with its
        // failure name.
        assertEquals("Error processing payment. Checkout flow failed. ERROR_TRANSACTION_FAILED", answer.data)
    }

    @Test
    fun sumUpCheckoutApprovedBySumUp() {
        // Approves with a fake transaction result built from the requested payment. The 0.29
        // passed to TransactionInfo must come back as approvedTipAmount 29.
        SumUpAPI.checkoutAnswer = { payment ->
            Bundle().apply {
                putInt(SumUpAPI.RESULT_CODE, SumUpAPI.SUCCESSFUL)
                putString("smp-tx-code", "TX9")
                putParcelable("tx-info", TransactionInfo(payment.foreignTransactionId, payment.total!!.toDouble(), 0.0, 0.29, TransactionInfo.Card("4242", "VISA")))
            }
        }
        try {
            setup("sumup")
            checkout(1250)
            page.runStartedActivity(page.runStartedActivity())
            val paid = fields(page.next().data)
            assertEquals("8F2C41A0-77B1-4C5E-9D3A-2B6E1F0C9A11", paid.getValue("foreignTransactionId").jsonPrimitive.content)
            assertEquals(1250, paid.getValue("approvedAmount").jsonPrimitive.int)
            assertEquals(29, paid.getValue("approvedTipAmount").jsonPrimitive.int)
        } finally {
            // Restores the declining answer that sumUpCheckoutIsDeclinedBySumUp relies on.
            SumUpAPI.checkoutAnswer = SumUpAPI::decline
        }
    }

    @Test
    fun sumUpDoesNotCancelOrRefund() {
        setup("sumup")
        for (action in listOf("CANCEL_CHECKOUT" to null, "REFUND" to """{"foreignTransactionId":"x","amount":1}""", "CANCEL_REFUND" to null)) {
            // SumUp has no cancel or refund, and each of these actions fails with the same text.
            assertEquals("ERROR: Not supported method", ask(action.first, action.second).data)
        }
    }

    /** Sets up Jaltatra, playing the terminal app's answer with its tax list. */
    private fun setupJaltatra(): Activity {
        // SETUP opens a handler that asks the terminal app for its tax list. Answering with
        // RESULT_OK completes setup, and the intent the handler sent is returned so its command
        // can be checked.
        setup("jaltatra")
        val handler = page.runStartedActivity()
        val asked = page.answerStartedActivity(handler, Activity.RESULT_OK, Intent().putExtra("result", "1|15%/2|18%/"))
        assertEquals("TAX_LIST", asked.getStringExtra("command"))
        return handler
    }

    @Test
    fun jaltatraCheckoutIsPaidOnTheTerminalAndFiscalized() {
        val posts = mutableListOf<Pair<String, String>>()
        // A loopback server on a free port plays the fiscal backend. It records each Authorization
        // header and request body and answers 201 with no body.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                posts += exchange.requestHeaders.getFirst("Authorization") to exchange.requestBody.readBytes().decodeToString()
                exchange.sendResponseHeaders(201, -1)
                exchange.close()
            }
            start()
        }
        try {
            setupJaltatra()
            // apiUrl points the fiscal posts at that server, and authToken becomes their bearer
            // token.
            assertTrue(ask("AUTHENTICATE", """{"affiliateKey":null,"authToken":"tok","apiUrl":"http://127.0.0.1:${server.address.port}"}""").success)
            checkout(1150, tax = 150)
            val handler = page.runStartedActivity()
            // The fake sale result echoes the foreignTransactionId as tokenECR and the full
            // amount, plus the card details the plugin reports.
            val sale = page.answerStartedActivity(handler, Activity.RESULT_OK, Intent()
                .putExtra("authorization", "AUTH1").putExtra("tokenECR", "8F2C41A0-77B1-4C5E-9D3A-2B6E1F0C9A11").putExtra("totalAmount", 1150)
                .putExtra("tokenId", "T9").putExtra("stan", "000123").putExtra("panMasked", "****4242"))
            assertEquals("SALE", sale.getStringExtra("command"))
            assertEquals("01000000000150", sale.getStringExtra("taxList"))
            val paid = fields(page.next().data)
            assertEquals("AUTH1", paid.getValue("authCode").jsonPrimitive.content)
            assertEquals(150, paid.getValue("approvedTaxAmount").jsonPrimitive.int)

            // The fiscal record is posted off the test thread, so the test polls for up to ten
            // seconds before checking that exactly one post arrived.
            val end = java.lang.System.currentTimeMillis() + 10000
            while (posts.isEmpty() && java.lang.System.currentTimeMillis() < end) Thread.sleep(10)
            assertEquals("Bearer tok", posts.single().first)
            val record = fields(posts.single().second)
            assertEquals("pos-3", record.getValue("pos_id").jsonPrimitive.content)
            // pos_id comes from the payment's posId, and subtotal_new is the amount minus the tax:
            // 1150 - 150 = 1000.
            assertEquals(1000, record.getValue("subtotal_new").jsonPrimitive.int)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun jaltatraRefundVoidsThenRetriesByAmount() {
        setupJaltatra()
        page.post("Payments", "REFUND", """{"foreignTransactionId":"T9","amount":1150}""", "r1")
        // A refund first tries VOID, using the foreignTransactionId as tokenId. Cancelling that
        // VOID makes the plugin start a REFUND by amount.
        val void = page.answerStartedActivity(page.runStartedActivity(), Activity.RESULT_CANCELED, null)
        assertEquals("VOID", void.getStringExtra("command"))
        assertEquals("T9", void.getStringExtra("tokenId"))
        val refund = page.answerStartedActivity(page.runStartedActivity(), Activity.RESULT_OK,
            Intent().putExtra("authorization", "AUTH2").putExtra("responseCode", "00"))
        assertEquals("REFUND", refund.getStringExtra("command"))
        // The refund amount is sent as a long extra, not an int.
        assertEquals(1150L, refund.getLongExtra("baseAmount", 0))
        assertEquals("""{"resultCode":"00","authCode":"AUTH2"}""", page.next().data)
    }

    @Test
    fun jaltatraRefundFailedTwiceOrCancelledLeavesNoRetry() {
        setupJaltatra()
        page.post("Payments", "REFUND", """{"foreignTransactionId":"T9","amount":1150}""", "r1")
        // Two cancelled results, VOID and then REFUND, end the refund with this error.
        page.answerStartedActivity(page.runStartedActivity(), Activity.RESULT_CANCELED, null)
        page.answerStartedActivity(page.runStartedActivity(), Activity.RESULT_CANCELED, null)
        assertEquals("Error processing refund. Error: Result code 0 or empty auth code", page.next().data)
        page.post("Payments", "REFUND", """{"foreignTransactionId":"T9","amount":1150}""", "r2")
        val handler = page.runStartedActivity()
        page.post("Payments", "CANCEL_REFUND", null, "c2")
        // The cancelled REFUND and the CANCEL_REFUND answer may arrive in either order, so they
        // are keyed by action.
        val answers = listOf(page.next(), page.next()).associateBy { it.action }
        assertEquals("Refund cancelled by POS", answers.getValue("REFUND").data)
        // A late answer to the interrupted VOID starts no REFUND retry and produces no further
        // answer.
        assertEquals("VOID", page.answerStartedActivity(handler, Activity.RESULT_CANCELED, null).getStringExtra("command"))
        assertEquals(null, shadowOf(page.activity).peekNextStartedActivityForResult())
        page.assertNoAnswer()
    }

    @Test
    fun jaltatraCancelledCheckoutFails() {
        setupJaltatra()
        checkout(1000, tax = 150)
        // A cancelled sale result ends the checkout with this error. After that, CANCEL_CHECKOUT
        // still succeeds with nothing running.
        page.answerStartedActivity(page.runStartedActivity(), Activity.RESULT_CANCELED, null)
        assertEquals("Error processing payment. Error: Result code 0 or empty auth code", page.next().data)
        assertTrue(ask("CANCEL_CHECKOUT").success)
        checkout(1000, tax = 150)
        val handler = page.runStartedActivity()
        page.post("Payments", "CANCEL_CHECKOUT", null, "c1")
        val answers = listOf(page.next(), page.next()).associateBy { it.action }
        assertEquals("Payment cancelled by POS", answers.getValue("CHECKOUT").data)
        assertTrue(answers.getValue("CANCEL_CHECKOUT").success)
        // The handler's late result, arriving after the POS cancel, is dropped.
        page.answerStartedActivity(handler, Activity.RESULT_CANCELED, null)
        page.assertNoAnswer()
        assertTrue(ask("CANCEL_REFUND").success)
        assertEquals("Not implemented", ask("SETTINGS").data)
    }

    /** Plays the Positive app: answers the last transaction request with the given extras. */
    private fun positiveAnswers(extras: Intent.() -> Unit) {
        // Polls for up to ten seconds for the plugin's TRANSACTION_REQUEST broadcast, idling the
        // page between tries so that queued work can run. It then answers with a
        // TRANSACTION_RESULT that echoes the request's ServiceEvent and amount and adds the given
        // extras.
        val end = java.lang.System.currentTimeMillis() + 10000
        fun request() = shadowOf(page.activity.application).broadcastIntents.lastOrNull { it.action == "com.brivaro.TRANSACTION_REQUEST" }
        while (request() == null && java.lang.System.currentTimeMillis() < end) {
            Thread.sleep(5)
            page.idle()
        }
        // The non-null assertion fails the test if no request arrived within the wait.
        val event = request()!!.getParcelableExtra<PositiveTransEvent>("ServiceEvent")
        page.activity.sendBroadcast(Intent("com.brivaro.TRANSACTION_RESULT").putExtra("ServiceEvent", event)
            .putExtra("TransResponse", true).putExtra("Amount", event!!.amount).apply(extras))
    }

    @Test
    fun positiveCheckoutApprovedByThePositiveApp() {
        setup("positive")
        assertTrue(ask("AUTHENTICATE", """{"affiliateKey":null,"authToken":null,"apiUrl":null}""").success)
        checkout(900)
        positiveAnswers {
            putExtra("Approved", true).putExtra("ResponseCode", "00").putExtra("AuthCode", "P1").putExtra("RRN", "RR7")
                .putExtra("PAN", "****1111").putExtra("CardType", "EMV").putExtra("TransactionDetails", true)
        }
        val paid = fields(page.next().data)
        assertEquals("P1", paid.getValue("authCode").jsonPrimitive.content)
        assertEquals(900, paid.getValue("approvedAmount").jsonPrimitive.int)
        // The masked PAN must not appear in any log message.
        assertTrue(ShadowLog.getLogs().none { "****1111" in it.msg })
    }

    @Test
    fun positiveRefundDeclinedByThePositiveApp() {
        setup("positive")
        page.post("Payments", "REFUND", """{"foreignTransactionId":"RR7","amount":900}""", "r2")
        positiveAnswers { putExtra("Approved", false).putExtra("ErrorCode", "E5").putExtra("ErrorText", "Declined") }
        // A declined result is reported as its ErrorCode in brackets, followed by ErrorText.
        assertEquals("Error processing refund: [E5] Declined", page.next().data)
    }

    @Test
    fun positiveCancelsTheRunningTransactionAndHasNoSettings() {
        setup("positive")
        assertTrue(ask("CANCEL_CHECKOUT").success)
        assertTrue(ask("CANCEL_REFUND").success)
        // Cancelling sends a TRANSACTION_REQUEST broadcast whose ServiceEvent type is
        // CANCEL_TRANS.
        val cancel = shadowOf(page.activity.application).broadcastIntents.last { it.action == "com.brivaro.TRANSACTION_REQUEST" }
        assertEquals("CANCEL_TRANS", cancel.getParcelableExtra<PositiveTransEvent>("ServiceEvent")!!.type.name)
        assertEquals("Not implemented", ask("SETTINGS").data)
    }

    @Test
    fun appStoreInitializesAndAnswersWhetherUpdatesAreAllowed() {
        page.post("AppStore", "INITIALIZE", """{"appKey":"k","appSecret":"s"}""", "i1")
        assertTrue(page.next().success)
        val store = StoreSdk.getInstance()
        // With a null callback uid, these actions only change the store inquirer's answer and get
        // no reply, as the final check confirms.
        page.post("AppStore", "DISALLOW_UPDATES", null, null)
        assertFalse(store.inquirer!!.isUpdateAllowed())
        page.post("AppStore", "ALLOW_UPDATES", null, null)
        assertTrue(store.inquirer!!.isUpdateAllowed())
        page.assertNoAnswer()
    }

    @Test
    fun appStoreReportsARefusedInit() {
        // An empty appKey makes initialization fail, and the answer text includes the exception
        // name.
        page.post("AppStore", "INITIALIZE", """{"appKey":"","appSecret":"s"}""", "i2")
        val answer = page.next()
        assertFalse(answer.success)
        assertTrue(answer.data!!.contains("RemoteException"))
    }
}
