/*
 * Robolectric tests that drive each core plugin by posting a plugin name, an action, optional data
 * and a callbackUid through Page. Each test then checks the answer handed back and the effect on
 * the activity, window, Firebase or device properties. Answers are taken in order with next, and
 * assertNoAnswer checks that a message produced none. FakeDevice backs device properties with a
 * map the test can read and change, and its absence makes property access fail.
 */
package com.zalnotec.instore

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.BatteryManager
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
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

@RunWith(RobolectricTestRunner::class)
class CorePluginsTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own Page.
     */
    private val page = Page()

    /**
     * Parses an answer's data as a JSON object; a null data fails the test with a
     * NullPointerException.
     */
    private fun fields(data: String?) = Json.parseToJsonElement(data!!).jsonObject

    @Test
    fun navigateOpensWifiSettingsInANewTask() {
        page.post("Navigate", "TO_WIFI_SETTINGS")
        val intent = shadowOf(page.activity).nextStartedActivity
        assertEquals(Settings.ACTION_WIFI_SETTINGS, intent.action)
        // The flag is checked by mask, so other flags on the intent do not matter.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // Navigate only starts the settings activity and sends nothing back.
        page.assertNoAnswer()
    }

    @Test
    fun theLocalPageReachesNoOtherFileOrOrigin() {
        assertFalse(page.webView.settings.allowUniversalAccessFromFileURLs)
        assertFalse(page.webView.settings.allowFileAccessFromFileURLs)
    }

    @Test
    fun thermalReadsTheCpuSensorOfTheDeviceKind() {
        // The -1 expected below equals SENSOR_VALUE_UNAVAILABLE, and data is compared as exact
        // JSON text.
        page.post("Thermal", "READ_SENSORS", callbackUid = "t1")
        val answer = page.next()
        assertTrue(answer.success)
        assertEquals("t1", answer.callbackUid)
        assertEquals("""{"cpu":-1}""", answer.data)
    }

    @Test
    fun displayKeepsAwakeAndEntersImmersiveWithoutAnswering() {
        page.post("Display", "KEEP_AWAKE")
        page.post("Display", "ENTER_IMMERSIVE")
        // Both actions only change the window, so neither answers; the flag checks run after both
        // posts.
        page.assertNoAnswer()
        val window = page.activity.window
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        // The immersive flag is on the decor view's systemUiVisibility, not in the window
        // attributes.
        assertTrue(window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)
    }

    @Test
    fun displaySetsBrightness() {
        page.post("Display", "SET_BRIGHTNESS", "0.5", "b1")
        val answer = page.next()
        assertTrue(answer.success)
        assertEquals("b1", answer.callbackUid)
        // The data text "0.5" becomes the window's screenBrightness float.
        assertEquals(0.5f, page.activity.window.attributes.screenBrightness)
    }

    @Test
    fun displaySetsOrientationAndRefusesAnUnknownOne() {
        page.post("Display", "SET_REQUESTED_ORIENTATION", "landscape", "o1")
        assertTrue(page.next().success)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.activity.requestedOrientation)

        page.post("Display", "SET_REQUESTED_ORIENTATION", "sideways", "o2")
        val answer = page.next()
        assertFalse(answer.success)
        assertEquals("Unrecognized orientation 'sideways'", answer.data)
        // The refused orientation leaves the earlier landscape setting in place.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.activity.requestedOrientation)
    }

    /**
     * Temperature 315 is in tenths of a degree, as BatteryManager gives it, and is expected back
     * unchanged.
     */
    private fun batteryIntent(level: Int) = Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
        .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)

    @Test
    fun batterySendsEachChangedStatusOnce() {
        // A sticky broadcast is delivered when the plugin registers, which gives the first status
        // without another send.
        page.activity.sendStickyBroadcast(batteryIntent(40))
        page.post("Battery", "REGISTER_BATTERY_STATUS", callbackUid = null)
        val first = page.next()
        assertEquals("REGISTER_BATTERY_STATUS", first.action)
        val status = fields(first.data)
        assertEquals(40, status.getValue("batteryPercentage").jsonPrimitive.int)
        // Compared as JSON content, so "true" passes whether it is sent as a boolean or a string.
        assertEquals("true", status.getValue("isPluggedIn").jsonPrimitive.content)
        assertEquals(315, status.getValue("batteryTemperature").jsonPrimitive.int)

        // Repeating level 40 gives no answer while 39 does, because only a changed status is
        // reported.
        page.activity.sendBroadcast(batteryIntent(40))
        page.assertNoAnswer()
        page.activity.sendBroadcast(batteryIntent(39))
        assertEquals(39, fields(page.next().data).getValue("batteryPercentage").jsonPrimitive.int)
    }

    @Test
    fun batteryWithoutABatteryReportsFullAndPluggedIn() {
        // With EXTRA_PRESENT false, level 3 and temperature 315 are replaced by 100 and 0.
        page.activity.sendStickyBroadcast(batteryIntent(3).putExtra(BatteryManager.EXTRA_PRESENT, false))
        page.post("Battery", "REGISTER_BATTERY_STATUS", callbackUid = null)
        val status = fields(page.next().data)
        assertEquals(100, status.getValue("batteryPercentage").jsonPrimitive.int)
        assertEquals(0, status.getValue("batteryTemperature").jsonPrimitive.int)
    }

    @Test
    fun metadataSetsTheSessionIdForCrashReports() {
        page.post("Metadata", "SET_SESSION_ID", "session-7", "m1")
        val answer = page.next()
        assertTrue(answer.success)
        assertEquals("m1", answer.callbackUid)
        assertEquals("session-7", FirebaseCrashlytics.getInstance().customKeys["session_id"])
    }

    @Test
    fun metadataSetsWebappMetadataAndIgnoresAMalformedOne() {
        val metadata = """{"appVersion":"1.2","hardwareId":"hw","release":"r","softwareId":"sw",""" +
            """"webappEnvironment":"prod","webappVersion":"9"}"""
        page.post("Metadata", "SET_WEBAPP_METADATA", metadata, "m2")
        assertTrue(page.next().success)
        // The analytics user id joins softwareId and hardwareId with two underscores, while
        // Crashlytics gets softwareId alone.
        assertEquals("sw__hw", FirebaseAnalytics.getInstance(page.activity).userId)
        assertEquals("sw", FirebaseCrashlytics.getInstance().userId)
        assertEquals("prod", FirebaseCrashlytics.getInstance().customKeys["webapp_environment"])

        // Metadata without the other fields is dropped without a failure answer.
        page.post("Metadata", "SET_WEBAPP_METADATA", """{"appVersion":"1.2"}""", "m3")
        page.assertNoAnswer()
    }

    @Test
    fun deviceInfoFallsBackToAndroidIdForTheSerial() {
        // With no serial property available, both uuid and serial come from ANDROID_ID.
        Settings.Secure.putString(page.activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        page.post("Device", "GET_DEVICE_INFO", callbackUid = "d1")
        val answer = page.next()
        assertEquals("d1", answer.callbackUid)
        val info = fields(answer.data)
        assertEquals("a1b2", info.getValue("uuid").jsonPrimitive.content)
        assertEquals("a1b2", info.getValue("serial").jsonPrimitive.content)
        assertEquals("Android", info.getValue("platform").jsonPrimitive.content)
        assertTrue(info.getValue("screenResolution").jsonPrimitive.int > 0)
    }

    @Test
    fun deviceInfoKeepsTheFirstSerialEverRecorded() {
        Settings.Secure.putString(page.activity.contentResolver, Settings.Secure.ANDROID_ID, "new")
        // serial_persist holds the first serial recorded, and it wins over ANDROID_ID, which is
        // still stored as serial_current.
        val props = mutableMapOf("persist.fs.serial_persist" to "first")
        FakeDevice(props).install()
        page.post("Device", "GET_DEVICE_INFO")
        assertEquals("first", fields(page.next().data).getValue("serial").jsonPrimitive.content)
        assertEquals("new", props["persist.fs.serial_current"])

        // Once serial_persist is cleared, the current ANDROID_ID is returned and recorded as the
        // persisted serial.
        props["persist.fs.serial_persist"] = ""
        page.post("Device", "GET_DEVICE_INFO")
        assertEquals("new", fields(page.next().data).getValue("serial").jsonPrimitive.content)
        assertEquals("new", props["persist.fs.serial_persist"])
    }

    @Test
    fun propGetsAndSetsThroughTheElevatedShell() {
        val props = mutableMapOf("persist.fs.buid" to "b-1")
        FakeDevice(props).install()
        page.post("Prop", "GET", "persist.fs.buid", "p1")
        val got = page.next()
        assertTrue(got.success)
        assertEquals("b-1", got.data)

        // SET takes JSON with a symbolic propName, which maps to the lowercase persist.fs.
        // property; the value with a comma and a space is stored whole.
        page.post("Prop", "SET", """{"propName":"SERIAL_ALERTED","propValue":"yes, twice"}""", "p2")
        assertTrue(page.next().success)
        assertEquals("yes, twice", props["persist.fs.serial_alerted"])
    }

    @Test
    fun propFailsOnADeviceWithoutElevatedShellAndOnAnUnknownName() {
        // Without FakeDevice installed, the elevated shell is unavailable and GET fails with a
        // getprop message.
        page.post("Prop", "GET", "persist.fs.buid", "p3")
        val failed = page.next()
        assertFalse(failed.success)
        assertEquals("Failed to getprop persist.fs.buid", failed.data)

        // A name outside the known set is refused, and the callbackUid is still echoed.
        page.post("Prop", "GET", "ro.unknown", "p4")
        val unknown = page.next()
        assertFalse(unknown.success)
        assertEquals("p4", unknown.callbackUid)
        assertEquals("The prop name ro.unknown is not valid", unknown.data)
    }

    @Test
    fun malformedMessagesAreDroppedAndThePluginKeepsAnswering() {
        // Invalid JSON, an unknown action and an unknown plugin each give no answer; the later
        // READ_SENSORS shows the Thermal plugin still answers.
        page.postRaw("Thermal", "not json")
        page.post("Thermal", "NO_SUCH_ACTION")
        page.post("NoSuchPlugin", "READ_SENSORS")
        page.assertNoAnswer()
        page.post("Thermal", "READ_SENSORS", callbackUid = "t2")
        assertEquals("t2", page.next().callbackUid)
    }
}
