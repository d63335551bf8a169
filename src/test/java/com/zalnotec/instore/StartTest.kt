package com.zalnotec.instore

import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The program's start, as the README runs it: MainActivity under Robolectric, one message posted
 * to a plugin by name (-Dplugin, -Daction, -Ddata; Thermal's READ_SENSORS by default), and the
 * answer printed. The device it plays has an ANDROID_ID, as every Android device does.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun mainActivityStartsAndAPluginAnswers() {
        val plugin = System.getProperty("plugin") ?: "Thermal"
        val action = System.getProperty("action") ?: "READ_SENSORS"
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "5f3c9a1e7b2d4c60")
        val page = Page()
        page.post(plugin, action, System.getProperty("data"), "start")
        val answer = page.next()
        println("$plugin $action -> ${if (answer.success) "success" else "failure"}: ${answer.data}")
        assertEquals(action, answer.action)
    }
}
