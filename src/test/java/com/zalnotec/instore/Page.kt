package com.zalnotec.instore

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import com.zalnotec.instore.util.webclient.BaseWebClient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays the page: posts through the WebView's NativePlugins bridge and reads the scripts the
 * plugins evaluate in it.
 */
class Page(makeClient: ((Activity, WebView) -> BaseWebClient)? = null) {
    val activity: Activity
    val webView: WebView
    val client: BaseWebClient
    private val answers = mutableListOf<Answer>()

    init {
        if (makeClient == null) {
            // The program's start: MainActivity and its WebClientDefault.
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            activity = main
            webView = main.webView
            client = main.client
        } else {
            activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            webView = WebView(activity).also { activity.setContentView(it) }
            client = makeClient(activity, webView)
        }
    }

    class Answer(val plugin: String, val action: String, val success: Boolean, val data: String?, val callbackUid: String?)

    fun post(plugin: String, action: String, data: String? = null, callbackUid: String? = "cb") {
        val message = JsonObject(
            mapOf("action" to JsonPrimitive(action), "data" to JsonPrimitive(data), "callbackUid" to JsonPrimitive(callbackUid))
        )
        postRaw(plugin, message.toString())
    }

    fun postRaw(plugin: String, json: String) {
        val bridge = shadowOf(webView).getJavascriptInterface("NativePlugins")
        bridge.javaClass.getMethod("postMessage", String::class.java, String::class.java).also { it.isAccessible = true }
            .invoke(bridge, plugin, json)
        idle()
    }

    /** Runs the main looper until the next answer arrives, or fails after the timeout. */
    fun next(timeoutMs: Long = 10000): Answer {
        val end = java.lang.System.currentTimeMillis() + timeoutMs
        while (answers.isEmpty()) {
            if (java.lang.System.currentTimeMillis() > end) fail("No answer from the plugin")
            Thread.sleep(5)
            idle()
        }
        return answers.removeAt(0)
    }

    /** Asserts that nothing is answered within the given time. */
    fun assertNoAnswer(waitMs: Long = 200) {
        val end = java.lang.System.currentTimeMillis() + waitMs
        while (java.lang.System.currentTimeMillis() < end) {
            Thread.sleep(5)
            idle()
        }
        if (answers.isNotEmpty()) fail("Unexpected answer ${answers.first().action}: ${answers.first().data}")
    }

    /**
     * Plays Android's routing of activity results, which Robolectric leaves to the test: starts
     * the activity that [from] asked for and, once it has finished, hands its result back.
     */
    fun runStartedActivity(from: Activity = activity): Activity {
        val started = nextStartedForResult(from)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(started.intent.component!!.className) as Class<Activity>
        val target = Robolectric.buildActivity(type, started.intent).setup().get()
        idle()
        if (target.isFinishing) {
            shadowOf(from).receiveResult(started.intent, shadowOf(target).resultCode, shadowOf(target).resultIntent)
            idle()
        }
        return target
    }

    /** Plays another app's answer to the activity [from] started for a result. */
    fun answerStartedActivity(from: Activity, resultCode: Int, data: android.content.Intent?): android.content.Intent {
        val started = nextStartedForResult(from)
        shadowOf(from).receiveResult(started.intent, resultCode, data)
        idle()
        return started.intent
    }

    /** Waits for [from] to start an activity for a result, as plugins do from their own threads. */
    private fun nextStartedForResult(from: Activity): org.robolectric.shadows.ShadowActivity.IntentForResult {
        val end = java.lang.System.currentTimeMillis() + 10000
        while (shadowOf(from).peekNextStartedActivityForResult() == null) {
            if (java.lang.System.currentTimeMillis() > end) fail("No activity was started for a result")
            Thread.sleep(5)
            idle()
        }
        return shadowOf(from).nextStartedActivityForResult
    }

    private var lastScript: String? = null

    /**
     * Runs the main looper's due tasks one at a time, reading each script the WebView evaluated
     * (Robolectric's WebView keeps only the last one).
     */
    fun idle() {
        val looper = shadowOf(Looper.getMainLooper())
        while (!looper.isIdle) {
            looper.runOneTask()
            // Each message is a new script object, so identity tells a new one from the last.
            val script = shadowOf(webView).lastEvaluatedJavascript
            if (script != null && script !== lastScript) {
                lastScript = script
                answers += parse(script)
            }
        }
    }

    private fun parse(script: String): Answer {
        val plugin = unquote(script.substringAfter(".get(").substringBefore(")\n"))
        val message = Json.parseToJsonElement(unquote(script.substringAfter(".receiveMessage(").substringBeforeLast(")")))
            .jsonObject
        return Answer(
            plugin,
            message.getValue("action").jsonPrimitive.content,
            message.getValue("success").jsonPrimitive.boolean,
            message["data"]?.jsonPrimitive?.contentOrNull,
            message["callbackUid"]?.jsonPrimitive?.contentOrNull,
        )
    }

    private fun unquote(quoted: String) =
        quoted.trim().removeSurrounding("'").replace(Regex("""\\(.)"""), "$1")
}
