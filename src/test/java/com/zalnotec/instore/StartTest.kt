package com.zalnotec.instore

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The program's start, as the README runs it: MainActivity under Robolectric, one message posted
 * to a plugin by name (-Dplugin, -Daction, -Ddata; Thermal's READ_SENSORS by default), and the
 * answer printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun mainActivityStartsAndAPluginAnswers() {
        val plugin = System.getProperty("plugin") ?: "Thermal"
        val action = System.getProperty("action") ?: "READ_SENSORS"
        val page = Page()
        page.post(plugin, action, System.getProperty("data"), "start")
        val answer = page.next()
        println("$plugin $action -> ${if (answer.success) "success" else "failure"}: ${answer.data}")
        assertEquals(action, answer.action)
    }
}
