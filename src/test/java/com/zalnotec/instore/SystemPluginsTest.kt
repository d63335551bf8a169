/*
 * Covers the Install, SystemStats and Broadcast plugins and the shutdown broadcast, each through a
 * Page: post a request, read answers with page.next, and check the Android state that Robolectric
 * shadows record. Actions that need an elevated shell answer failure, and device restarts show up
 * as the activity finishing. The application relaunch is checked by running its WorkManager job.
 * Network answers are compared with what NetworkInterface reports on the machine running the
 * tests.
 */
package com.zalnotec.instore

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File
import java.net.NetworkInterface

@RunWith(RobolectricTestRunner::class)
class SystemPluginsTest {
    private val page = Page()

    private fun fields(data: String?) = Json.parseToJsonElement(data!!).jsonObject

    @Test
    fun installApkRefusesAMissingFileAndNeedsAnElevatedShell() {
        // A path that does not exist is refused before anything else is tried.
        page.post("Install", "INSTALL_APK", """{"filename":"/no/such.apk"}""", "i1")
        val missing = page.next()
        assertFalse(missing.success)
        assertEquals("File does not exist", missing.data)

        // The temp file exists but is empty. With it, the install gets past the file check and
        // fails with Not Implemented instead.
        val apk = File.createTempFile("app", ".apk")
        page.post("Install", "INSTALL_APK", """{"filename":"${apk.absolutePath}"}""", "i2")
        val answer = page.next()
        assertFalse(answer.success)
        assertEquals("i2", answer.callbackUid)
        assertEquals("Not Implemented", answer.data)
    }

    @Test
    fun restartApplicationRelaunchesTheAppThroughWorkManager() {
        val context = page.activity.applicationContext
        // Set up before the request, so the restart job lands in a WorkManager the test can drive.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val launcher = ComponentName(context.packageName, "com.zalnotec.instore.Launcher")
        // Registers an activity with a MAIN and LAUNCHER filter, so the package has a launcher
        // activity for the relaunch to start.
        shadowOf(context.packageManager).apply {
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        page.post("Install", "RESTART_APPLICATION", "{}", null)
        assertTrue(page.activity.isFinishing)

        // Exactly one job is tagged with the worker's class name. Marking its initial delay as met
        // runs it at once, and it must start the launcher.
        val work = WorkManager.getInstance(context).getWorkInfosByTag("com.zalnotec.instore.system.RestartAppWorker").get().single()
        WorkManagerTestInitHelper.getTestDriver(context)!!.setInitialDelayMet(work.id)
        assertEquals(launcher, shadowOf(page.activity.application).nextStartedActivity.component)
    }

    @Test
    fun restartAndShutdownDeviceAnswerNothing() {
        // SHUTDOWN_DEVICE leaves the activity running while RESTART_DEVICE finishes it, and
        // neither posts an answer.
        page.post("Install", "SHUTDOWN_DEVICE")
        assertFalse(page.activity.isFinishing)
        page.post("Install", "RESTART_DEVICE")
        assertTrue(page.activity.isFinishing)
        page.assertNoAnswer()
    }

    @Test
    fun enableChargingFailsWithoutAnElevatedShell() {
        page.post("Install", "ENABLE_CHARGING", callbackUid = "c1")
        val answer = page.next()
        assertFalse(answer.success)
        assertEquals("Not Implemented", answer.data)
    }

    @Test(timeout = 20000)
    fun shutdownIsReportedThenTheTaskCloses() {
        // A system ACTION_SHUTDOWN broadcast is answered with ON_SHUTDOWN, and then the activity
        // finishes. The ten-second wait allows for the report arriving late.
        page.activity.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))
        val answer = page.next(10000)
        assertEquals("ON_SHUTDOWN", answer.action)
        assertTrue(answer.success)
        assertTrue(page.activity.isFinishing)
    }

    @Test(timeout = 30000)
    fun systemStatsInfoCombinesBatteryNetworkAndUptime() {
        page.post("SystemStats", "GET_SYSTEM_STATS_INFO", callbackUid = "s1")
        // Collecting all stats can be slow, hence the 15-second wait. Under Robolectric the
        // battery current reads 0, netstat and networkInfo come back null, and trafficStats holds
        // the four counters that GET_TRAFFIC_STATS returns.
        val info = fields(page.next(15000).data)
        assertEquals(0, info.getValue("batteryCurrent").jsonPrimitive.int)
        assertEquals(JsonNull, info["netstat"])
        assertEquals(JsonNull, info["networkInfo"])
        assertEquals(4, info.getValue("trafficStats").jsonObject.size)
        assertTrue(info.getValue("uptimeSystem").jsonPrimitive.int >= info.getValue("uptimeAndroid").jsonPrimitive.int)
    }

    @Test
    fun netstatFailsWithoutAnElevatedShell() {
        page.post("SystemStats", "GET_NETSTAT", callbackUid = "s2")
        val answer = page.next()
        assertFalse(answer.success)
        // The failure still carries callback s2.
        assertEquals("s2", answer.callbackUid)
    }

    @Test
    fun trafficStatsReportsAppAndDeviceBytes() {
        page.post("SystemStats", "GET_TRAFFIC_STATS", callbackUid = "s3")
        val stats = fields(page.next().data)
        assertEquals(setOf("appRxBytes", "appTxBytes", "deviceRxBytes", "deviceTxBytes"), stats.keys)
    }

    @Test
    fun routerPingsAreEmptyWhenThePingCannotRun() {
        page.post("SystemStats", "GET_ROUTER_PINGS", """{"count":2}""", "s4")
        // When the ping cannot run, the list is empty rather than the request failing.
        assertEquals("""{"routerPings":[]}""", page.next().data)
    }

    @Test
    fun wifiInfoGivesTheSignalLevelOfTheRssi() {
        val wifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(wifiInfo).setRssi(-80)
        shadowOf(wifiInfo).setSSID("\"shop\"")
        // The SSID is set in quotes and the answer strips them, so "shop" in quotes becomes shop.
        // An RSSI of -80 gives signal level 45.
        shadowOf(page.activity.applicationContext.getSystemService(WifiManager::class.java)).setConnectionInfo(wifiInfo)
        page.post("SystemStats", "GET_WIFI_INFO", callbackUid = "s5")
        val info = fields(page.next().data)
        assertEquals(-80, info.getValue("rssi").jsonPrimitive.int)
        assertEquals(45, info.getValue("signalLevel").jsonPrimitive.int)
        assertEquals("shop", info.getValue("ssid").jsonPrimitive.content)
    }

    /**
     * The host's non-loopback interfaces in enumeration order; the plugin's list must match both
     * names and order.
     */
    private fun machineInterfaces() = NetworkInterface.getNetworkInterfaces().toList().filter { !it.isLoopback }

    @Test
    fun networkListHoldsEveryInterfaceButLoopback() {
        page.post("SystemStats", "GET_NETWORK_LIST", callbackUid = "s6")
        val list = fields(page.next().data).getValue("networkList").jsonArray
        assertEquals(machineInterfaces().map { it.name }, list.map { it.jsonObject.getValue("name").jsonPrimitive.content })
    }

    @Test
    fun activeNetworkIsTheFirstInterfaceThatIsUp() {
        page.post("SystemStats", "GET_ACTIVE_NETWORK", callbackUid = "s7")
        val active = fields(page.next().data)
        // An empty name is expected when no interface is up.
        assertEquals(machineInterfaces().firstOrNull { it.isUp }?.name ?: "", active.getValue("name").jsonPrimitive.content)
    }

    @Test
    fun broadcastReceivesConnectMessagesAndSendsDiscovery() {
        page.client.restart() // cleans up a Broadcast that never received
        page.post("Broadcast", "RECEIVE", callbackUid = null)
        // The CONNECT intent's CONNECT_DATA extra comes back as the data of a RECEIVE answer.
        page.activity.sendBroadcast(
            Intent("com.zalnotec.instore.broadcast.CONNECT").putExtra("com.zalnotec.instore.broadcast.CONNECT_DATA", "hello")
        )
        val received = page.next()
        assertEquals("RECEIVE", received.action)
        assertEquals("hello", received.data)

        // Sending with action DISCOVERY broadcasts com.zalnotec.instore.broadcast.DISCOVERY,
        // carrying the message in the DISCOVERY_MESSAGE extra.
        page.post("Broadcast", "SEND", """{"message":"here","action":"DISCOVERY"}""", "b1")
        assertTrue(page.next().success)
        val sent = shadowOf(page.activity.application).broadcastIntents.last()
        assertEquals("com.zalnotec.instore.broadcast.DISCOVERY", sent.action)
        assertEquals("here", sent.getStringExtra("com.zalnotec.instore.broadcast.DISCOVERY_MESSAGE"))
    }
}
