/*
 * Drives the ReceiptPrinter and LedController plugins through a Page, picking the device by
 * setting Build.MODEL before the page is built. Printing is checked on the printed list of the
 * POSLinkPrinter instance, comparing counts and receipt heights between calls. The A920 card-slot
 * light is checked through POSLinkIcc's lit flag. The Pegasus LED board is checked through the
 * writes recorded on the newest UsbSerialDevice. Other models answer every call but print nothing.
 */
package com.zalnotec.instore

import android.content.Context
import com.felhr.usbserial.UsbSerialDevice
import com.pax.poslink.peripheries.POSLinkIcc
import com.pax.poslink.peripheries.POSLinkPrinter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PrinterAndLedTest {
    /**
     * Sets Build.MODEL first, so everything the new page does from its start sees that model.
     */
    private fun pageOn(model: String): Page {
        ShadowBuild.setModel(model)
        return Page()
    }

    /**
     * Looked up on each use. Tests read printed.size before acting and count from there, because
     * earlier tests may already have added receipts.
     */
    private val printer get() = POSLinkPrinter.getInstance(RuntimeEnvironment.getApplication())

    private val header = """{"businessName":"Cafe","addressLine1":"1 Main St","addressLine2":null,"phoneNumber":"555",""" +
        """"city":"Austin","state":"TX","postalCode":"78701","country":"US","transactionDate":"1/2","transactionTime":"10:00","terminalNumber":"T1"}"""
    private val card = """{"merchantNumber":"M1","vertical":"food","cardType":"VISA","last4":"4242","expiration":"12/30","transactionDataSource":"chip"}"""

    /**
     * A tip becomes a quoted string and null becomes a JSON null. For example, amount("1.00")
     * holds "tipAmount":"1.00", and amount(null) holds "tipAmount":null.
     */
    private fun amount(tip: String?) = """{"subTotal":"9.00","tipAmount":${tip?.let { "\"$it\"" }},"cdAdjustmentAmount":null,"cashDiscountAmount":null,"total":"10.00"}"""

    /**
     * Posts to the ReceiptPrinter plugin under callback r1 and returns the answer that comes back.
     */
    private fun print(page: Page, action: String, data: String): Page.Answer {
        page.post("ReceiptPrinter", action, data, "r1")
        return page.next()
    }

    @Test
    fun a920PrintsACardSaleReceiptAndKeepsItsImage() {
        val page = pageOn("A920")
        val before = printer.printed.size
        val footer = """{"applicationId":"A0000000031010","applicationPreferredName":"VISA CREDIT","authorizationCode":"123456","paymentFacilitator":"PF","copyType":"CUSTOMER COPY"}"""
        val answer = print(page, "PRINT_CARD_SALE", """{"header":$header,"cardInfo":$card,"paymentAmountInfo":${amount("1.00")},"footer":$footer}""")
        assertTrue(answer.success)
        val receipt = printer.printed.drop(before).single()
        assertEquals(404, receipt.width)
        // The receipt is also written as last_receipt.jpg in the app's private images directory,
        // and the file must not be empty.
        assertTrue(File(page.activity.getDir("images", Context.MODE_PRIVATE), "last_receipt.jpg").length() > 0)
    }

    @Test
    fun a920PrintsACashSaleReceiptWithoutTheRowsItLacks() {
        val page = pageOn("A920")
        val footer = """{"copyType":"MERCHANT COPY"}"""
        assertTrue(print(page, "PRINT_CASH_SALE", """{"header":$header,"paymentAmountInfo":${amount("1.00")},"footer":$footer}""").success)
        val withTip = printer.printed.last()
        assertTrue(print(page, "PRINT_CASH_SALE", """{"header":$header,"paymentAmountInfo":${amount(null)},"footer":$footer}""").success)
        // With tipAmount null the receipt comes out shorter, so the tip row is left out rather
        // than printed blank.
        assertTrue(printer.printed.last().height < withTip.height)
    }

    @Test
    fun a920PrintsARefundReceipt() {
        val page = pageOn("A920")
        val before = printer.printed.size
        val answer = print(page, "PRINT_REFUND", """{"header":$header,"cardInfo":$card,"refundAmountInfo":{"total":"4.00"},"footer":{"copyType":"CUSTOMER COPY"}}""")
        assertTrue(answer.success)
        assertEquals(before + 1, printer.printed.size)
    }

    /**
     * showSections sets both showTips and showCashDiscounting, so one flag shows or hides both
     * sections.
     */
    private fun batch(showSections: Boolean) = """{"header":$header,"info":{"transactionCount":"3","cardSales":"20.00","refund":"1.00",""" +
        """"refundCount":"1","cardServiceFee":"0.50","cashSales":"5.00","cashSalesCount":"1","cashServiceFee":"0.10","cashDiscount":"0.20",""" +
        """"cardTotal":"19.00","cashTotal":"5.00","grandTotal":"24.00","tipCount":"2","tip":"3.00","showTips":$showSections,"showCashDiscounting":$showSections}}"""

    @Test
    fun a920PrintsABatchReportWithItsSectionsShownOrHidden() {
        val page = pageOn("A920")
        assertTrue(print(page, "PRINT_BATCH_REPORTING", batch(true)).success)
        val full = printer.printed.last()
        assertTrue(print(page, "PRINT_BATCH_REPORTING", batch(false)).success)
        assertTrue(printer.printed.last().height < full.height)
    }

    @Test
    fun otherDevicesPrintNothingAndAMalformedReceiptFails() {
        // Robolectric's default model stands for any device other than the A920 or Pegasus. The
        // refund succeeds without adding a receipt, yet a cash sale with only a header still
        // fails, so a missing paymentAmountInfo is refused even here.
        val page = pageOn("robolectric")
        val before = printer.printed.size
        assertTrue(print(page, "PRINT_REFUND", """{"header":$header,"cardInfo":$card,"refundAmountInfo":{"total":"4.00"},"footer":{"copyType":"C"}}""").success)
        assertEquals(before, printer.printed.size)
        assertFalse(print(page, "PRINT_CASH_SALE", """{"header":$header}""").success)
    }

    private fun led(page: Page, action: String, data: String? = null) {
        page.post("LedController", action, data, "l1")
        assertTrue(page.next().success)
    }

    @Test
    fun otherDevicesAnswerEveryLedAction() {
        val page = pageOn("robolectric")
        led(page, "INITIALIZE")
        led(page, "PLAY_ANIMATION", """{"animation":"SWIPE"}""")
        led(page, "CLEAR")
    }

    @Test
    fun a920LightsTheCardSlotForAnAnimationAndClearsIt() {
        val page = pageOn("A920")
        val icc = POSLinkIcc.getInstance(page.activity)
        led(page, "INITIALIZE")
        led(page, "PLAY_ANIMATION", """{"animation":"DIP"}""")
        // On the A920 an animation lights the card slot through POSLinkIcc, and CLEAR turns it off
        // again.
        assertTrue(icc.lit)
        led(page, "CLEAR")
        assertFalse(icc.lit)
    }

    /** The LED board on the Pegasus: a USB serial device with the ids the code looks for. */
    private fun attachLedBoard() = plugUsbDevice("/dev/bus/usb/001/002", 0x10C4, 0xEA60)

    /**
     * Each line of a CSV asset is one frame. Each comma-separated number goes through
     * toInt().toByte(), so 200 becomes -56.
     */
    private fun assetFrames(context: Context, name: String) = context.assets.open(name).bufferedReader().readLines()
        .map { line -> line.split(',').map { it.toInt().toByte() }.toByteArray() }

    /**
     * Polls for up to five seconds, idling the page every 5 ms so that queued work can run, until
     * the port holds more than `after` writes. It then returns the write at index `after`; if none
     * arrived in time, the indexing throws and the test fails.
     */
    private fun nextWrite(page: Page, port: UsbSerialDevice, after: Int): ByteArray {
        val end = java.lang.System.currentTimeMillis() + 5000
        while (port.written.size <= after && java.lang.System.currentTimeMillis() < end) {
            Thread.sleep(5)
            page.idle()
        }
        return port.written[after]
    }

    @Test
    fun pegasusPlaysEachAnimationsFramesOnTheSerialPort() {
        val page = pageOn("Fivestars-Pegasus")
        attachLedBoard()
        led(page, "INITIALIZE")
        val port = UsbSerialDevice.created.last()
        assertTrue(port.isOpen)
        assertEquals(115200, port.baudRate)
        val animations = mapOf(
            "DIP" to "dip_purple.csv", "DIP_ERROR" to "dip_red.csv", "DIP_END_SCREEN" to "dip_end_screen.csv",
            "SWIPE" to "swipe_purple.csv", "SWIPE_ERROR" to "swipe_red.csv", "END_SCREEN" to "end_screen.csv",
        )
        for ((animation, asset) in animations) {
            val written = port.written.size
            led(page, "PLAY_ANIMATION", """{"animation":"$animation"}""")
            // Only the first frame of each asset is compared, against the first write that follows
            // the PLAY_ANIMATION call.
            assertArrayEquals(animation, assetFrames(page.activity, asset)[0], nextWrite(page, port, written))
        }
    }

    @Test
    fun pegasusClearTurnsEveryLedOff() {
        val page = pageOn("Fivestars-Pegasus")
        attachLedBoard()
        led(page, "INITIALIZE")
        // Two INITIALIZE calls in a row must both succeed. The port checked is the newest one, and
        // its first write (index 0) must be the CLEAR frame.
        led(page, "INITIALIZE")
        val port = UsbSerialDevice.created.last()
        led(page, "CLEAR")
        val frame = nextWrite(page, port, 0)
        assertEquals(288, frame.size)
        // The frame has four leading zero bytes, then three zero bytes per LED starting at 5 + 4n:
        // bytes 5 to 7 for LED 0 and 281 to 283 for LED 69. Byte 4 + 4n of each LED and the last
        // four bytes are not checked.
        assertArrayEquals(byteArrayOf(0, 0, 0, 0), frame.copyOfRange(0, 4))
        assertTrue((0 until 70).all { led -> frame.copyOfRange(5 + led * 4, 8 + led * 4).all { it == 0.toByte() } })
    }
}
