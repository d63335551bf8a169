/*
 * Runs the firmware, EMV tag and key updates of MagTek readers against a local
 * RemoteServicesGateway, reached through an Rs2Client. Each test plugs in a USB device, connects a
 * reader, then scripts the newest MTSCRA's KSN, serial, firmware and command replies. Updates run
 * on an IO coroutine while the main looper is idled, so the reader's replies get delivered.
 * Assertions check the gateway's operations in order and the commands the device received. The
 * gateway starts when the test object is built and stops after each test, once the client's HTTP
 * has been closed.
 */
package com.zalnotec.instore

import android.os.Looper
import com.magtek.mobile.android.mtlib.MTSCRA
import com.zalnotec.instore.kardreader.common.IPluginListener
import com.zalnotec.instore.kardreader.magtek.common.firmware.UpdateOutcome
import com.zalnotec.instore.kardreader.magtek.common.reader.MagtekReader
import com.zalnotec.instore.kardreader.magtek.common.rs2.Rs2AccountInfo
import com.zalnotec.instore.kardreader.magtek.common.rs2.Rs2Client
import com.zalnotec.instore.kardreader.magtek.dynawave.DynaWaveReader
import com.zalnotec.instore.kardreader.magtek.edynamo.EdynamoReader
import com.zalnotec.instore.kardreader.model.common.ProductId
import com.zalnotec.instore.util.result.Result
import java.lang.reflect.Proxy
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import net.magensa.remoteservices.RemoteServicesGateway
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** MagTek readers updated through the rs2 client, from the reader down to the gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReaderUpdatesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One key under KSI, with change-key command 0A11 and check value 5C0FFE, plus an update token
     * for UIK_KSN that the device's 1900 reply below repeats.
     */
    private val gateway = RemoteServicesGateway("customer", "user", "secret").apply {
        start()
        keys += RemoteServicesGateway.Key("42", KSI, "BDK$KSI", changeKeyCommand = "0A11", checkValue = "5C0FFE")
        updateTokens[UIK_KSN] = "7E57A0"
    }
    private val rs2 = Rs2Client(Rs2AccountInfo("user", "secret", "customer"), gateway.client())
    /**
     * A dynamic proxy that answers every listener call with null, so the reader's notifications go
     * nowhere.
     */
    private val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IPluginListener::class.java)) { _, _, _ -> null } as IPluginListener
    private lateinit var device: MTSCRA

    @After
    fun stopGateway() {
        rs2.http.close()
        gateway.stop()
    }

    /** Plugs the reader in and connects to it; the MagTek stand-in then answers as this reader. */
    private fun <R : MagtekReader> connect(productId: ProductId, reader: (IPluginListener) -> R): R {
        plugUsbDevice("/dev/bus/usb/001/005", 0x0801, productId.value)
        return reader(listener).also {
            // Opening goes through run so the main looper keeps delivering replies, and the test
            // expects false from it.
            assertFalse(run { it.openDeviceConnection() })
            // Scripts the device this connection made. UIK_KSN.take(14) is 9010010B123456, so the
            // KSN becomes 9010010B12345600002A and the 2100 reply carries the same 14 characters.
            // The 1900 reply, 0000 then 7E57A0, matches the gateway's token.
            device = MTSCRA.last.apply {
                ksn = "${UIK_KSN.take(14)}00002A"
                serial = "B123456"
                firmware = "21042840A100"
                replies["2100"] = "0000" + "0".repeat(32) + UIK_KSN.take(14) + "0000A5"
                replies["1900"] = "00007E57A0"
            }
        }
    }

    private fun edynamo() = connect(ProductId.EDYNAMO) { EdynamoReader(app, it, rs2) }

    /** Runs an update off the main thread, as a caller does, while the main looper delivers the reader's replies. */
    @OptIn(DelicateCoroutinesApi::class)
    private fun <T> run(update: suspend () -> T): T {
        val job = GlobalScope.async(Dispatchers.IO) { update() }
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return runBlocking { job.await() }
    }

    private val success = Result.Ok<UpdateOutcome, Nothing>(UpdateOutcome.SUCCESS)

    @Test
    fun keyIsReinjectedWithTheGatewaysScript() {
        val reader = edynamo()
        // The reader answers the key script with 0000 and the gateway's check value, which makes
        // the reinjection count as a success.
        device.extendedReplies["0A11$UIK_KSN"] = "00005C0FFE"
        assertEquals(success, run { reader.reinjectKey() })
        assertEquals(listOf("GetKeyList", "GetKeyLoadCommand"), gateway.operations)
        assertEquals("0A11$UIK_KSN", device.commands.last())
    }

    @Test
    fun emvTagsFromTheAssetAreSetOnTheReader() {
        val reader = edynamo()
        assertEquals(success, run { reader.updateEmvTags() })
        assertEquals(listOf("GetEMVCommands"), gateway.operations)
        assertEquals(listOf("9F1A020840", "5F2A020840", "9F350122"), device.commands.takeLast(3))
    }

    @Test
    fun firmwareNamedInTheResourcesIsLoaded() {
        val reader = edynamo()
        gateway.firmwares += RemoteServicesGateway.Firmware("6", "eDynamo", "100", "03FF\r\n")
        // Version 101 is the one loaded. Its two CRLF-separated lines reach the device as separate
        // commands, and nothing from version 100 is sent.
        gateway.firmwares += RemoteServicesGateway.Firmware("7", "eDynamo", "101", "0301AA\r\n0302BB\r\n", postload = listOf("WAIT" to "10"))
        assertEquals(success, run { reader.updateFirmware() })
        assertEquals(listOf("GetFirmwareList", "GetFirmwareByMUT"), gateway.operations)
        assertEquals(listOf("0301AA", "0302BB"), device.commands.takeLast(2))
        // The EDYNAMO.firmware.update file in filesDir is gone after a successful load.
        assertFalse(app.filesDir.resolve("EDYNAMO.firmware.update").exists())
    }

    @Test
    fun dynaWaveFirmwareImageGoesToTheReaderInBlocks() {
        val reader = connect(ProductId.DYNAWAVE) { DynaWaveReader(app, it, rs2) }
        assertEquals(success, run { reader.updateFirmware() })
        assertEquals(listOf("GetKeyList", "GetFirmwareCommands"), gateway.operations)
        // Every command after the first 2100 is one block. Dropping each block's first six
        // characters and joining the rest must give the asset image in uppercase hex, for example
        // byte 0x0A as 0A.
        val blocks = device.commands.let { it.subList(it.indexOf("2100") + 1, it.size) }
        val image = app.assets.open(reader.firmwarePath).use { it.readBytes() }
        assertEquals(image.joinToString("") { "%02X".format(it) }, blocks.joinToString("") { it.drop(6) })
    }

    @Test
    fun allUpdatesRunInTurn() {
        val reader = edynamo()
        gateway.firmwares += RemoteServicesGateway.Firmware("7", "eDynamo", "101", "0301AA\r\n")
        device.extendedReplies["0A11$UIK_KSN"] = "00005C0FFE"
        // applyUpdates does firmware first, then two EMV command fetches, then the key, and the
        // gateway must see its calls in that order.
        assertEquals(success, run { reader.applyUpdates() })
        assertEquals(
            listOf("GetFirmwareList", "GetFirmwareByMUT", "GetEMVCommands", "GetEMVCommands", "GetKeyList", "GetKeyLoadCommand"),
            gateway.operations
        )
    }

    @Test
    fun updatesStopWhereTheReaderOrGatewaySaysNo() {
        val reader = edynamo()
        // already at the version the resources name: nothing is fetched
        device.firmware = "21042840A101"
        assertEquals(Result.Ok<UpdateOutcome, Nothing>(UpdateOutcome.NOTHING_TO_DO), run { reader.updateFirmware() })
        assertTrue(gateway.operations.isEmpty())
        // the key check value the reader answers does not match the script's
        device.extendedReplies["0A11$UIK_KSN"] = "0000BADBAD"
        assertTrue(run { reader.reinjectKey() } is Result.Error)
        // the gateway refuses an update token it did not give this reader
        gateway.updateTokens[UIK_KSN] = "0THER0"
        val sent = device.commands.size
        assertTrue(run { reader.reinjectKey() } is Result.Error)
        assertEquals(sent + 1, device.commands.size) // only the token was read
    }

    companion object {
        /**
         * UIK_KSN is KSI, then the serial B123456 set on the device, then 000001.
         */
        const val KSI = "9010010"
        const val UIK_KSN = "9010010B123456000001"
    }
}
