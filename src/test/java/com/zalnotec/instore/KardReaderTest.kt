/*
 * Tests the KardReader plugin on two device models chosen through Robolectric's Build model. On
 * any other model a reader answers each job at once from fixed data. On the A920, card reads are
 * fed in through InputAccount.presentCard. A920 tests must INITIALIZE and start a transaction
 * before presenting a card. Each card then produces a fixed sequence of callback actions, which
 * the tests read one next() at a time.
 */
package com.zalnotec.instore

import com.pax.poslink.fullIntegration.InputAccount
import com.pax.poslink.fullIntegration.InputAccount.InputAccountResponse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class KardReaderTest {
    /**
     * The model is set before Page() so it is already in place when the activity and its plugins
     * are created.
     */
    private fun pageOn(model: String): Page {
        ShadowBuild.setModel(model)
        return Page()
    }

    /**
     * The callbackUid is the lowercased action, for example "get_status" for GET_STATUS.
     */
    private fun Page.ask(action: String): Page.Answer {
        post("KardReader", action, callbackUid = action.lowercase())
        return next()
    }

    private fun fields(data: String?) = Json.parseToJsonElement(data!!).jsonObject

    @Test
    fun defaultReaderInitializesAndAnswersEveryJob() {
        // "robolectric" is not A920, so the fixed answers are checked as exact JSON strings.
        val page = pageOn("robolectric")
        assertEquals("""{"rebootRequired":false}""", page.ask("INITIALIZE").data)
        assertEquals("{}", page.ask("GET_STATUS").data)
        assertEquals("""{"dip":true,"nfc":true}""", page.ask("START_TRANSACTION").data)
        assertTrue(page.ask("CANCEL_TRANSACTION").success)
        assertEquals("", page.ask("RESET_DEVICE").data)
    }

    @Test
    fun nothingButCancelIsAnsweredBeforeInitializeAndAMissingCallbackIsAPluginError() {
        val page = pageOn("robolectric")
        // Before INITIALIZE, a start gets no answer within assertNoAnswer's default 200 ms, while
        // a cancel is still answered.
        page.post("KardReader", "START_TRANSACTION", callbackUid = "s")
        page.assertNoAnswer()
        assertTrue(page.ask("CANCEL_TRANSACTION").success)
        // A null callbackUid makes INITIALIZE throw. The failure comes back under
        // REGISTER_PLUGIN_ERROR_CALLBACK, with the exception text in its error field.
        page.post("KardReader", "INITIALIZE", callbackUid = null)
        val error = page.next()
        assertEquals("REGISTER_PLUGIN_ERROR_CALLBACK", error.action)
        assertTrue(fields(error.data).getValue("error").jsonPrimitive.content.contains("NullPointerException"))
    }

    /** Starts a transaction, answered while the reader asks for a card, in either order. */
    private fun Page.startTransaction() {
        post("KardReader", "START_TRANSACTION", callbackUid = "start")
        // Keying by action accepts the start's answer and the reader's status callback in either
        // order.
        val answers = listOf(next(), next()).associateBy { it.action }
        assertEquals("""{"dip":true,"nfc":true}""", answers.getValue("START_TRANSACTION").data)
        assertEquals("A920", fields(answers.getValue("TRANSACTION_STATUS_CALLBACK").data).getValue("cardReaderDevice").jsonPrimitive.content)
    }

    private fun startOnA920(): Page {
        val page = pageOn("A920")
        assertEquals("""{"rebootRequired":false}""", page.ask("INITIALIZE").data)
        page.startTransaction()
        return page
    }

    /**
     * resultCode "000000" counts as success and gives resultTxt "OK"; any other code gives
     * "FAILED". The masked PAN supplies the iin and last_four checked below.
     */
    private fun card(entryMode: String, resultCode: String = "000000") = InputAccountResponse(
        resultCode = resultCode, resultTxt = if (resultCode == "000000") "OK" else "FAILED", entryMode = entryMode,
        cardholder = "ANA LOPEZ", expiry = "1230", serviceCode = "201", maskedPAN = "476173******0119",
        ksn = "FFFF9876543210E00001", emvData = "500A4D415354455243415244", encryptedSensitiveTLVData = "E1",
        track2Data = "T2",
    )

    @Test
    fun a920ChipCardIsReadAuthorizedAndRemoved() {
        val page = startOnA920()
        // Entry mode "4" takes the chip path: start-read, read, card removed, then status update,
        // in that order.
        InputAccount.presentCard(card("4"))
        assertEquals("DIP_START_READ_CALLBACK", page.next().action)
        val read = page.next()
        assertEquals("DIP_READ_CALLBACK", read.action)
        val arqc = fields(read.data)
        // iin is the first six characters of "476173******0119" and last_four is its last four.
        // emvData comes back unchanged as unencrypted_tlv.
        assertEquals("476173", arqc.getValue("iin").jsonPrimitive.content)
        assertEquals("0119", arqc.getValue("last_four").jsonPrimitive.content)
        assertEquals("500A4D415354455243415244", arqc.getValue("unencrypted_tlv").jsonPrimitive.content)
        assertEquals("DIP_CARD_REMOVED", page.next().action)
        assertEquals("STATUS_UPDATED_CALLBACK", page.next().action)
        // After the card is removed, the status is empty again.
        assertEquals("{}", page.ask("GET_STATUS").data)
    }

    @Test
    fun a920SwipeIsReported() {
        val page = startOnA920()
        // Entry mode "1" is reported as a swipe, with track2Data returned as encrypted_track2.
        InputAccount.presentCard(card("1"))
        val swipe = page.next()
        assertEquals("SWIPE_CALLBACK", swipe.action)
        assertEquals("T2", fields(swipe.data).getValue("encrypted_track2").jsonPrimitive.content)
    }

    @Test
    fun a920ContactlessReadIsReported() {
        val page = startOnA920()
        // Entry mode "2" is a contactless read, and the cardholder comes back as name.
        InputAccount.presentCard(card("2"))
        val tap = page.next()
        assertEquals("NFC_READ_CALLBACK", tap.action)
        assertEquals("ANA LOPEZ", fields(tap.data).getValue("name").jsonPrimitive.content)
    }

    @Test
    fun a920CardEventsAskForADipOrFallBackToSwipe() {
        val page = startOnA920()
        // The extra arguments are events reported before the card is read. Each becomes its own
        // answer, ahead of the card's swipe.
        InputAccount.presentCard(card("1"), "RETRY_INSERT", "FALLBACK_SWIPE")
        assertEquals(listOf("REQUIRE_DIP", "DIP_FALLBACK_TO_SWIPE", "SWIPE_CALLBACK"), listOf(page.next(), page.next(), page.next()).map { it.action })
    }

    @Test
    fun a920ReadErrorsFollowTheEntryMode() {
        val page = startOnA920()
        // A failed read in chip mode answers DIP_TIMEOUT. In swipe mode, a failed read answers a
        // failed SWIPE_CALLBACK whose code field holds the result code.
        InputAccount.presentCard(card("4", resultCode = "100001"))
        assertEquals("DIP_TIMEOUT", page.next().action)

        page.startTransaction()
        InputAccount.presentCard(card("1", resultCode = "100003"))
        val swipe = page.next()
        assertEquals("SWIPE_CALLBACK", swipe.action)
        assertFalse(swipe.success)
        assertEquals("100003", fields(swipe.data).getValue("code").jsonPrimitive.content)
    }

    @Test
    fun a920ReadReplacedByANewStartTakesNoCard() {
        val page = startOnA920()
        // The second start replaces the first start's read. Only one read is then waiting, so it
        // takes only the tap and leaves the swipe for the next start.
        page.startTransaction()
        InputAccount.presentCard(card("2"))
        InputAccount.presentCard(card("1"))
        assertEquals("NFC_READ_CALLBACK", page.next().action)
        // The next read takes the second card, which may be answered before the START itself.
        page.post("KardReader", "START_TRANSACTION", callbackUid = "start")
        // A set of three actions ignores the order they arrive in.
        val answers = List(3) { page.next().action }.toSet()
        assertEquals(setOf("START_TRANSACTION", "TRANSACTION_STATUS_CALLBACK", "SWIPE_CALLBACK"), answers)
    }

    @Test
    fun a920CancelStopsTheReaderWaitingForACard() {
        val page = startOnA920()
        // After a cancel, no card callback arrives within 300 ms, and RESET_DEVICE is still
        // answered under its own action.
        assertTrue(page.ask("CANCEL_TRANSACTION").success)
        page.assertNoAnswer(300)
        assertEquals("RESET_DEVICE", page.ask("RESET_DEVICE").action)
    }
}
