/*
 * Drives the NetworkAlerts and NetworkAffinity plugins through a Page. Shadowed WifiManager and
 * ConnectivityManager play the system side, and a FakeDevice in Koin records elevated shell
 * commands in order. Broadcast tests send system intents and expect answers with no callbackUid.
 * Request tests check each answer and the exact commands run. Binding to a network can't succeed
 * on this host, so the bind tests wait for the plugin's network request, make a network available,
 * and expect the bind failure. An action in progress makes the plugin refuse a second network
 * change.
 */
package com.zalnotec.instore

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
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
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.util.ReflectionHelpers
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class NetworkPluginsTest {
    private val page = Page()
    /**
     * Tests set wifi state on this manager, such as isWifiEnabled, before posting.
     */
    private val wifiManager = page.activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val connectivityManager = page.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun fields(data: String?) = Json.parseToJsonElement(data!!).jsonObject

    @Test
    fun wifiEnabledIsReadFromTheWifiManager() {
        // Wifi is switched off first so the false in the answer must come from the manager. The
        // answer echoes the request's callbackUid.
        wifiManager.isWifiEnabled = false
        page.post("NetworkAlerts", "GET_WIFI_ENABLED", callbackUid = "w1")
        val answer = page.next()
        assertEquals("w1", answer.callbackUid)
        assertFalse(fields(answer.data).getValue("enabled").jsonPrimitive.boolean)
    }

    @Test
    fun wifiToggleIsReportedOnlyForSettledStates() {
        fun stateChanged(state: Int) = page.activity.sendBroadcast(
            Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state)
        )
        // ENABLING is a transitional state and gets no answer within 200 ms. ENABLED is reported
        // with a null callbackUid, since no request started it.
        stateChanged(WifiManager.WIFI_STATE_ENABLING)
        page.assertNoAnswer()
        stateChanged(WifiManager.WIFI_STATE_ENABLED)
        val answer = page.next()
        assertEquals("WIFI_ENABLED_TOGGLE_CALLBACK", answer.action)
        assertEquals(null, answer.callbackUid)
        assertTrue(fields(answer.data).getValue("enabled").jsonPrimitive.boolean)
    }

    @Test
    fun rssiUpdatesCarryTheSignalLevel() {
        // An RSSI of -80 is answered with signalLevel 45. The whole JSON string is compared, so
        // key order matters too.
        page.activity.sendBroadcast(Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -80))
        val answer = page.next()
        assertEquals("RSSI_UPDATED_CALLBACK", answer.action)
        assertEquals("""{"rssi":-80,"signalLevel":45}""", answer.data)
    }

    /** NetworkInfo as the system makes it, with its legacy type name. */
    private fun networkInfo(type: Int, typeName: String): NetworkInfo =
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
            .also { ReflectionHelpers.setField(it, "mTypeName", typeName) }

    /**
     * Registers a network with the given id and its NetworkInfo on the shadow connectivity
     * manager.
     */
    private fun network(id: Int, type: Int, typeName: String) =
        shadowOf(connectivityManager).addNetwork(ShadowNetwork.newInstance(id), networkInfo(type, typeName))

    @Test
    fun availableAffinityTellsEthernetAndWifiApart() {
        // Existing networks are cleared so the ethernet network added next is the only one;
        // hasWifi false then shows no other network was counted.
        shadowOf(connectivityManager).clearAllNetworks()
        network(7, ConnectivityManager.TYPE_ETHERNET, "Ethernet")
        page.post("NetworkAffinity", "GET_AVAILABLE_NETWORK_AFFINITY", callbackUid = "n1")
        assertEquals("""{"hasEthernet":true,"hasWifi":false}""", page.next().data)
    }

    @Test
    fun currentAffinityIsTheActiveNetworksType() {
        // The current affinity is the active network's type name, exactly as given.
        shadowOf(connectivityManager).setActiveNetworkInfo(networkInfo(ConnectivityManager.TYPE_WIFI, "WIFI"))
        page.post("NetworkAffinity", "GET_CURRENT_NETWORK_AFFINITY", callbackUid = "n2")
        assertEquals("WIFI", page.next().data)
    }

    @Test
    fun interfacesGoDownAndUpThroughTheElevatedShell() {
        // FakeDevice accepts every command, so both changes succeed and their commands are
        // recorded in order.
        val device = FakeDevice().install()
        // The interface name is posted as plain data, not JSON, and echoed back in the answer.
        page.post("NetworkAffinity", "BRING_INTERFACE_DOWN", "eth0", "n3")
        assertEquals("eth0", page.next().data)
        page.assertNoAnswer() // the guard is released just after the answer
        page.post("NetworkAffinity", "BRING_INTERFACE_UP", "wlan0", "n4")
        assertEquals("wlan0", page.next().data)
        assertEquals(listOf("ifconfig eth0 down", "ifconfig wlan0 up"), device.commands)
    }

    @Test
    fun interfaceChangesFailForUnknownNamesAndWithoutAnElevatedShell() {
        // An unrecognised interface name fails. Then, with no FakeDevice installed, a known name
        // fails with the text naming the interface and the target state.
        page.post("NetworkAffinity", "BRING_INTERFACE_UP", "ppp0", "n5")
        assertFalse(page.next().success)
        page.assertNoAnswer() // the guard is released just after the answer
        page.post("NetworkAffinity", "BRING_INTERFACE_DOWN", "eth0", "n6")
        val answer = page.next()
        assertFalse(answer.success)
        assertEquals("Failed to change eth0 state to down", answer.data)
    }

    /** Plays the system: the network the plugin asked for becomes available. */
    private fun networkBecomesAvailable(timeoutMs: Long = 10000) {
        // Polls until the plugin has registered a network callback, running the looper so its
        // request can go through. After the timeout it carries on anyway.
        val end = java.lang.System.currentTimeMillis() + timeoutMs
        while (shadowOf(connectivityManager).networkCallbacks.isEmpty() && java.lang.System.currentTimeMillis() < end) {
            Thread.sleep(5)
            page.idle()
        }
        // Adds ethernet network 9, then calls onAvailable on a copy of the callback list, since a
        // callback may unregister itself while being called.
        network(9, ConnectivityManager.TYPE_ETHERNET, "Ethernet")
        shadowOf(connectivityManager).networkCallbacks.toList().forEach { it.onAvailable(ShadowNetwork.newInstance(9)) }
    }

    /**
     * Robolectric's host cannot bind a process to a network (ConnectivityManager's static bind is
     * native there), so the bind that follows the available network answers the code's failure.
     */
    private fun assertBindRefusedByTheHost(timeoutMs: Long = 10000) {
        val answer = page.next(timeoutMs)
        assertFalse(answer.success)
        assertEquals("The attempt to bind failed", answer.data)
    }

    @Test
    fun bindEthernetBringsEthernetUpAndBinds() {
        // The fake is installed before posting, so the plugin's shell calls reach it.
        val device = FakeDevice().install()
        page.post("NetworkAffinity", "BIND_ETHERNET", callbackUid = "n7")
        networkBecomesAvailable()
        assertBindRefusedByTheHost()
        // BIND_ETHERNET runs only the up command before waiting for the network.
        assertEquals(listOf("ifconfig eth0 up"), device.commands)
    }

    @Test
    fun bindWifiBringsWifiUpAndBinds() {
        val device = FakeDevice().install()
        wifiManager.isWifiEnabled = true
        page.post("NetworkAffinity", "BIND_WIFI", callbackUid = "n9")
        networkBecomesAvailable()
        assertBindRefusedByTheHost()
        assertEquals(listOf("ifconfig wlan0 up"), device.commands)
    }

    @Test(timeout = 40000)
    fun bindEthernetThatNeverComesUpTimesOutAndLeavesNoRequest() {
        FakeDevice().install()
        page.post("NetworkAffinity", "BIND_ETHERNET", callbackUid = "n8")
        // No network is made available, so BIND_ETHERNET fails after its own wait, within the 30 s
        // given here. Its network callback must then be unregistered, leaving the shadow's list
        // empty.
        assertFalse(page.next(30000).success)
        assertTrue(shadowOf(connectivityManager).networkCallbacks.isEmpty())
    }

    @Test
    fun resetEthernetTakesTheInterfaceDownAndUpThenBinds() {
        val device = FakeDevice().install()
        page.post("NetworkAffinity", "RESET_ETHERNET", callbackUid = "n10")
        networkBecomesAvailable()
        assertBindRefusedByTheHost()
        // The reset takes eth0 down, then up, in that order, before binding.
        assertEquals(listOf("ifconfig eth0 down", "ifconfig eth0 up"), device.commands)
    }

    @Test(timeout = 30000)
    fun resetWifiTurnsWifiOffAndOnThenBindsAndRefusesAnotherChangeMeanwhile() {
        val device = FakeDevice().install()
        wifiManager.isWifiEnabled = true
        page.post("NetworkAffinity", "RESET_WIFI", callbackUid = "n11")
        // Posted while RESET_WIFI is still running, BIND_ETHERNET is refused at once, with text
        // naming both actions. Its answer, n12, arrives before the reset's own answer.
        page.post("NetworkAffinity", "BIND_ETHERNET", callbackUid = "n12")
        val refused = page.next()
        assertEquals("n12", refused.callbackUid)
        assertEquals("In-progress RESET_WIFI so ignoring BIND_ETHERNET", refused.data)
        networkBecomesAvailable(10000)
        assertBindRefusedByTheHost(10000)
        // Wifi is on again after the reset, and the shell commands take wlan0 down, then up.
        assertTrue(wifiManager.isWifiEnabled)
        assertEquals(listOf("ifconfig wlan0 down", "ifconfig wlan0 up"), device.commands)
    }

    @Test
    fun usbAttachAndDetachAreReported() {
        // The intents carry no device extra, so the attach answer reports "Unknown" for both
        // manufacturer and product.
        page.activity.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        val attached = page.next()
        assertEquals("USB_DEVICE_ATTACHED", attached.action)
        assertEquals("manufacturer: Unknown product: Unknown", attached.data)
        page.activity.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
        assertEquals("USB_DEVICE_DETACHED", page.next().action)
    }
}
