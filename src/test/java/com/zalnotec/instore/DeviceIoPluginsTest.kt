/*
 * Drives the BluetoothSerial and File plugins through a simulated page under Robolectric by
 * posting JSON messages and asserting on the answers the plugins evaluate back into the WebView.
 * page.next() hands out answers in arrival order, so a test must take every answer it causes, or a
 * later next() returns a stale one. Bluetooth tests use the shadowed default adapter and play the
 * remote side through the shadow server and client sockets. File tests check their writes either
 * by reading back through the plugin or by reading the file on disk.
 */
package com.zalnotec.instore

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import android.content.Intent
import android.net.Uri
import com.zalnotec.instore.bluetoothserial.BluetoothSerialService
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.apache.commons.codec.binary.Base64
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.GZIPInputStream

@RunWith(RobolectricTestRunner::class)
class DeviceIoPluginsTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own Page, which
     * builds MainActivity and its WebView bridge.
     */
    private val page = Page()
    /**
     * The tests set enabled state on this adapter's shadow and create remote devices from it.
     */
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    @After
    fun tearDown() {
        // BluetoothSerialService is read as an object instance in remoteDeviceConnects, so its
        // connection outlives a test unless it is closed here. This answer is never read.
        page.post("BluetoothSerial", "DISCONNECT", callbackUid = "teardown")
        Thread.sleep(200) // lets a closed connection's worker end before the next test
    }

    @Test
    fun bluetoothTellsWhetherItIsEnabledAndEnablesIt() {
        // The adapter starts disabled so IS_ENABLED has "false" to report and ENABLE has a change
        // to make. Both answers carry the plain strings "false" and "true".
        shadowOf(adapter).setEnabled(false)
        page.post("BluetoothSerial", "IS_ENABLED", callbackUid = "b1")
        assertEquals("false", page.next().data)
        page.post("BluetoothSerial", "ENABLE", callbackUid = "b2")
        assertEquals("true", page.next().data)
        assertTrue(adapter.isEnabled)
    }

    @Test
    fun bluetoothStatusChangesAreReported() {
        // No request comes before this answer, and the intent carries no state extra, so only the
        // action is checked.
        page.activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        assertEquals("ON_STATUS_CHANGED", page.next().action)
    }

    @Test
    fun bluetoothAddressNeedsAnElevatedShell() {
        // No FakeDevice is installed in this test, so the lookup fails and the answer carries the
        // failure text instead of an address.
        page.post("BluetoothSerial", "GET_ADDRESS", callbackUid = "b3")
        val answer = page.next()
        assertFalse(answer.success)
        assertEquals("Could not get address", answer.data)
    }

    /** Plays a remote device that connects to the listening service. */
    private fun remoteDeviceConnects(address: String) = BluetoothSerialService::class.java
        .getDeclaredField("serverSocket").apply { isAccessible = true }
        .let { it.get(BluetoothSerialService) as BluetoothServerSocket }
        .let { shadowOf(it).deviceConnected(adapter.getRemoteDevice(address)) }

    @Test
    fun bluetoothListensAndPassesDataBothWays() {
        // LISTEN must succeed first: the server socket that remoteDeviceConnects reads by
        // reflection is there only after it.
        page.post("BluetoothSerial", "LISTEN", callbackUid = "b4")
        assertTrue(page.next().success)
        // The returned socket is the shadow's client end. Its inputStreamFeeder plays bytes from
        // the remote, and its outputStreamSink holds the bytes the app sends.
        val socket = remoteDeviceConnects("00:11:22:33:44:55")
        val connected = page.next()
        assertEquals("ON_CONNECT", connected.action)
        assertEquals("00:11:22:33:44:55", connected.data)

        // Raw bytes from the remote are answered as ON_DATA, with the bytes turned into text.
        shadowOf(socket).inputStreamFeeder.write("scan:42".toByteArray())
        val data = page.next()
        assertEquals("ON_DATA", data.action)
        assertEquals("scan:42", data.data)

        // SEND takes a JSON array of byte values. 104 and 105 are the codes of 'h' and 'i', so the
        // two bytes read back spell "hi".
        page.post("BluetoothSerial", "SEND", """{"data":[104,105]}""", "b5")
        assertTrue(page.next().success)
        val sent = ByteArray(2)
        shadowOf(socket).outputStreamSink.read(sent)
        assertEquals("hi", String(sent))
    }

    @Test
    fun bluetoothConnectsToADeviceAndDisconnects() {
        // CONNECT gives two answers: its own success first, then one whose data is the MAC
        // address.
        page.post("BluetoothSerial", "CONNECT", """{"macAddress":"AA:BB:CC:DD:EE:FF"}""", "b6")
        assertTrue(page.next().success)
        assertEquals("AA:BB:CC:DD:EE:FF", page.next().data)
        page.post("BluetoothSerial", "DISCONNECT", callbackUid = "b7")
        // The closed event comes from the connection's own thread, so either may arrive first.
        val answers = listOf(page.next(), page.next()).associateBy { it.action }
        // getValue throws if no DISCONNECT answer came, so this checks presence and success
        // together. Keys are actions, so two answers with the same action would collapse into one.
        assertTrue(answers.getValue("DISCONNECT").success)
        assertTrue("ON_CLOSED" in answers)
    }

    @Test
    fun bluetoothRefusesABadAddressAndSendingWhileNotConnected() {
        // "nowhere" is not a MAC address, so connecting fails at once. Only the start of the
        // message is checked.
        page.post("BluetoothSerial", "CONNECT", """{"macAddress":"nowhere"}""", "b8")
        val bad = page.next()
        assertFalse(bad.success)
        assertTrue(bad.data!!.startsWith("Unable to start connecting"))
        // After the failed connect nothing is connected, so SEND is refused with this text.
        page.post("BluetoothSerial", "SEND", """{"data":[1]}""", "b9")
        assertEquals("Not connected", page.next().data)
    }

    /**
     * Reads from the application directory through the plugin. The !! fails the test on an answer
     * without data.
     */
    private fun readBack(fileName: String): String {
        page.post("File", "READ_FILE", """{"directory":"application","fileName":"$fileName"}""", "r")
        return page.next().data!!
    }

    @Test
    fun fileIsWrittenListedReadAndRemoved() {
        page.post("File", "WRITE_TO_FILE", """{"directory":"application","fileName":"a.txt","data":"receipt"}""", "f1")
        assertTrue(page.next().success)
        assertEquals("receipt", readBack("a.txt"))
        // "Application" is capitalised here and still lists a.txt, so directory names match
        // regardless of case. The list comes back as a JSON array held in a string.
        page.post("File", "GET_FILES", """{"directory":"Application"}""", "f2")
        assertEquals(listOf("a.txt"), Json.parseToJsonElement(page.next().data!!).jsonArray.map { it.jsonPrimitive.content })
        page.post("File", "REMOVE_FILE", """{"directory":"application","fileName":"a.txt"}""", "f3")
        assertTrue(page.next().success)
        // Once the file is removed, reading it answers failure.
        page.post("File", "READ_FILE", """{"directory":"application","fileName":"a.txt"}""", "f4")
        assertFalse(page.next().success)
    }

    @Test
    fun chunkedFileIsWrittenInOrder() {
        // Writes with the same name and extension append to one file named name.extension: "a,"
        // then "b" leave "log.csv" holding "a,b".
        page.post("File", "WRITE_TO_CHUNKED_FILE", """{"directory":"application","fileName":"log","extension":"csv","data":"a,"}""", "f5")
        assertEquals("WRITE_TO_CHUNKED_FILE", page.next().action)
        page.post("File", "WRITE_TO_CHUNKED_FILE", """{"directory":"application","fileName":"log","extension":"csv","data":"b"}""", "f6")
        assertTrue(page.next().success)
        assertEquals("a,b", readBack("log.csv"))
    }

    @Test
    fun bytesAreWrittenToTheDataFolder() {
        // The "data" directory is the activity's external files directory, as the direct read
        // below shows. The bytes are posted as a JSON array.
        page.post("File", "WRITE_BYTES_TO_FILE", """{"directory":"data","fileName":"b.bin","data":[1,2,3]}""", "f7")
        assertTrue(page.next().success)
        assertArrayEquals(byteArrayOf(1, 2, 3), File(page.activity.getExternalFilesDir(null), "b.bin").readBytes())
    }

    @Test
    fun fileIsReadCompressed() {
        page.post("File", "WRITE_TO_FILE", """{"directory":"persistent","fileName":"big.txt","data":"${"x".repeat(500)}"}""", "f8")
        // The write's answer is taken so that the next next() returns the READ_FILE_COMPRESSED
        // answer.
        page.next()
        page.post("File", "READ_FILE_COMPRESSED", """{"directory":"persistent","fileName":"big.txt"}""", "f9")
        // The answer is Base64 of GZIP data. 500 identical characters compress well, so the
        // decoded bytes must be fewer than 500.
        val compressed = Base64.decodeBase64(page.next().data!!)
        assertTrue(compressed.size < 500)
        assertEquals("x".repeat(500), GZIPInputStream(compressed.inputStream()).readBytes().decodeToString())
    }

    @Test
    fun fullPathIsTheFolderUrlAndAnUnknownFolderFails() {
        // The file is never written in this test; the answer is the file URI of filesDir with the
        // name appended.
        page.post("File", "GET_FULL_PATH", """{"directory":"application","fileName":"a.txt"}""", "f10")
        assertEquals("${Uri.fromFile(page.activity.filesDir)}/a.txt", page.next().data)
        // A directory name the plugin doesn't know makes the request fail.
        page.post("File", "GET_FILES", """{"directory":"nowhere"}""", "f11")
        assertFalse(page.next().success)
    }
}
