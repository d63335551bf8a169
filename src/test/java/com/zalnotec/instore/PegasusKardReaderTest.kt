/*
 * Robolectric tests of the KardReader plugin on a device whose model is set to the Pegasus, with a
 * USB card reader plugged in before the page is built. The @Before step initializes the plugin
 * through the page, takes the reader from MTSCRA.last, and waits for the connection messages to
 * settle. Each test therefore starts with a connected reader and no pending answers. Tests drive
 * the reader fake in both directions: canned replies answer the plugin's device commands, and
 * report calls push status and card data that the plugin turns into callbacks to the page.
 */
package com.zalnotec.instore

import com.magtek.mobile.android.mtlib.MTSCRA
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PegasusKardReaderTest {
    private lateinit var page: Page
    private lateinit var reader: MTSCRA

    /** The Pegasus with its mDynamo reader on USB, initialized through the page. */
    @Before
    fun initialize() {
        ShadowBuild.setModel("Fivestars-Pegasus")
        plugUsbDevice("/dev/bus/usb/001/004", 0x0801, 26) // the mDynamo
        page = Page()
        assertEquals("""{"rebootRequired":false}""", ask("INITIALIZE").data)
        reader = MTSCRA.last
        page.assertNoAnswer(100) // the reader's connection messages settle
    }

    private fun ask(action: String): Page.Answer {
        page.post("KardReader", action, callbackUid = action.lowercase())
        return page.next()
    }

    /**
     * Collects count answers keyed by action, so their arrival order does not matter. Two answers
     * with the same action would collapse into one key.
     */
    private fun events(count: Int) = List(count) { page.next() }.associateBy { it.action }

    private fun fields(data: String?) = Json.parseToJsonElement(data!!).jsonObject

    @Test
    fun statusReportsTheConnectedReaderAndItsDukptCounter() {
        assertTrue(reader.isDeviceConnected)
        // A canned reply to the status command. The expected JSON fixes both the field order and
        // the dukpt counter the plugin derives from this reply.
        reader.replies["0900"] = "0000FFFF987654321000000A"
        assertEquals(
            """{"eDynamoStatus":{"cardReaderDevice":"MDYNAMO","deviceConnected":true,"cardInserted":false,""" +
                """"batteryLevel":100,"usbPermission":true,"dukptCounter":10}}""",
            ask("GET_STATUS").data
        )
    }

    @Test
    fun chipTransactionStartsAndIsCancelled() {
        assertEquals("""{"dip":true,"nfc":false}""", ask("START_TRANSACTION").data)
        // The command that starts the transaction must carry 2 as its second byte for this
        // dip-only start.
        assertEquals(2.toByte(), reader.transactionStarted!![1])
        assertTrue(ask("CANCEL_TRANSACTION").success)
        assertEquals(1, reader.cancelledTransactions)
    }

    @Test
    fun statusChangesStartTheDipRead() {
        // This status report must produce both a progress-change status callback and the start of
        // a dip read.
        reader.report(200, byteArrayOf(3, 0, 3))
        val answers = events(2)
        assertEquals("TRANSACTION_PROGRESS_CHANGE", fields(answers.getValue("TRANSACTION_STATUS_CALLBACK").data).getValue("transactionStatusEvent").jsonPrimitive.content)
        assertTrue(answers.getValue("DIP_START_READ_CALLBACK").success)
    }

    /**
     * Builds hex TLV text with a one-byte length. For example, tlv("5F30", "0201") gives "5F30" +
     * "02" + "0201".
     */
    private fun tlv(tag: String, value: String) = tag + "%02X".format(value.length / 2) + value
    private fun ascii(text: String) = text.toByteArray().joinToString("") { "%02X".format(it) }
    private fun bytes(hex: String) = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    @Test
    fun arqcIsReadAndAnsweredWithTheAcquirerResponse() {
        val tlvs = tlv("DFDF4D", ascii(";4761730000000119=25122011?")) + tlv("5F20", ascii("LOPEZ/ANA")) +
            tlv("5F30", "0201") + tlv("DFDF25", ascii("B123")) + tlv("DFDF56", "FFFF9876543210E00003")
        // Prefixes the TLV data with its byte length, written as two bytes.
        reader.report(203, bytes("%04X".format(tlvs.length / 2) + tlvs))
        val read = page.next()
        assertEquals("DIP_READ_CALLBACK", read.action)
        val arqc = fields(read.data)
        // iin is the first six digits of the track's card number, and last_four is its last four
        // digits.
        assertEquals("476173", arqc.getValue("iin").jsonPrimitive.content)
        assertEquals("0119", arqc.getValue("last_four").jsonPrimitive.content)
        assertEquals("LOPEZ/ANA", arqc.getValue("name").jsonPrimitive.content)
        val response = reader.acquirerResponse!!.joinToString("") { "%02X".format(it) }
        // The acquirer response sent back to the reader must end with the DFDF25 value echoed,
        // followed by a fixed tail.
        assertTrue(response, response.endsWith(tlv("DFDF25", ascii("B123")) + "8A023030"))
        // The cardholder name must not appear in any log message.
        assertTrue(ShadowLog.getLogs().none { "LOPEZ/ANA" in it.msg })
    }

    @Test
    fun removedCardAndTimeoutAreReported() {
        reader.report(200, byteArrayOf(8, 0, 0))
        // A card-removed report also triggers a status update, while a timeout report does not.
        assertEquals(setOf("TRANSACTION_STATUS_CALLBACK", "DIP_CARD_REMOVED", "STATUS_UPDATED_CALLBACK"), events(3).keys)
        reader.report(200, byteArrayOf(5, 0, 0))
        assertEquals(setOf("TRANSACTION_STATUS_CALLBACK", "DIP_TIMEOUT"), events(2).keys)
    }

    @Test
    fun swipeIsReadOverSpi() {
        val card = "%B4761730000000119^LOPEZ/ANA^2512201?;4761730000000119=2512201?|FFFF9876543210E00003|B123|MP0123|0000"
        val body = "02" + ascii(card)
        val length = body.length / 2
        // Three canned replies play the SPI read: a status, then a length reply that carries the
        // body's size, then the body itself. The last key embeds length + 1 and length filler
        // bytes, so only a read of exactly that size returns the card data.
        reader.extendedReplies["0501000100"] = "0000000005"
        reader.extendedReplies["0500000400FFFFFF"] = "00000000" + "01%04X".format(length)
        reader.extendedReplies["0500%04X00".format(length + 1) + "FF".repeat(length)] = "00000000$body"
        // This report must lead the plugin through the three reads above and then to a
        // SWIPE_CALLBACK.
        reader.report(206, "050000000002")
        val swipe = page.next()
        assertEquals("SWIPE_CALLBACK", swipe.action)
        val data = fields(swipe.data)
        // last_four comes from the card number, exp_date from the four digits after the name, and
        // magneprint from the fourth pipe-separated field.
        assertEquals("0119", data.getValue("last_four").jsonPrimitive.content)
        assertEquals("2512", data.getValue("exp_date").jsonPrimitive.content)
        assertEquals("MP0123", data.getValue("magneprint").jsonPrimitive.content)
    }
}
