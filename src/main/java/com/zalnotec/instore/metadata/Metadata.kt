/*
 * Receives actions from the web app and records its identity and session data with Firebase
 * Analytics and Crashlytics. handleAction dispatches each supported Action: a session ID string
 * goes straight to Crashlytics, while metadata arrives as JSON and is decoded into WebappMetadata
 * first. Each setter launches a coroutine in the plugin scope on the IO dispatcher, applies the
 * values, then switches to the main dispatcher to report success or failure under the caller's
 * callbackUid.
 */
package com.zalnotec.instore.metadata

import android.content.Context

import com.zalnotec.instore.Plugin
import com.zalnotec.instore.metadata.model.WebappMetadata
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer

import org.koin.core.component.inject

class Metadata : Plugin<Action>(Config) {
    private val context: Context by inject()

    override val actionSerializer: KSerializer<Action> = Action.serializer()

    private fun setGoogleAnalyticsUserAttributes(webappMetadata: WebappMetadata) {
        val analytics = FirebaseAnalytics.getInstance(context)
        // The Analytics user ID joins both IDs with a double underscore, so software "s1" on
        // hardware "h9" becomes "s1__h9".
        analytics.setUserId(webappMetadata.softwareId + "__" + webappMetadata.hardwareId)
        analytics.setUserProperty("software_id", webappMetadata.softwareId)
    }

    private fun setCrashlyticsMetadata(webappMetadata: WebappMetadata) {
        val crashlytics = FirebaseCrashlytics.getInstance()
        // Crashlytics uses the software ID alone as user ID; the hardware ID is kept as a separate
        // custom key.
        crashlytics.setUserId(webappMetadata.softwareId)
        crashlytics.setCustomKey("app_version", webappMetadata.appVersion)
        crashlytics.setCustomKey("hardware_id", webappMetadata.hardwareId)
        crashlytics.setCustomKey("release", webappMetadata.release)
        crashlytics.setCustomKey("software_id", webappMetadata.softwareId)
        crashlytics.setCustomKey("webapp_environment", webappMetadata.webappEnvironment)
        crashlytics.setCustomKey("webapp_version", webappMetadata.webappVersion)
    }

    private fun setWebappMetadata(webappMetadata: WebappMetadata, callbackUid: String): Job =
        scope.launch(dispatchers.io) {
            try {
                setGoogleAnalyticsUserAttributes(webappMetadata)
                setCrashlyticsMetadata(webappMetadata)

                withContext(dispatchers.main) {
                    sendSuccess(Action.SET_WEBAPP_METADATA, null, callbackUid)
                }
            } catch (e: Exception) {
                withContext(dispatchers.main) {
                    sendFailure(
                        Action.SET_WEBAPP_METADATA,
                        "Failed to set webapp metadata",
                        callbackUid,
                    )
                }
            }
        }

    private fun setCrashlyticsSessionId(sessionId: String) {
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.setCustomKey("session_id", sessionId)
    }

    private fun setSessionId(sessionId: String, callbackUid: String): Job =
        scope.launch(dispatchers.io) {
            try {
                setCrashlyticsSessionId(sessionId)

                withContext(dispatchers.main) {
                    sendSuccess(Action.SET_SESSION_ID, null, callbackUid)
                }
            } catch (e: Exception) {
                withContext(dispatchers.main) {
                    sendFailure(Action.SET_SESSION_ID, "Failed to set session ID: $e", callbackUid)
                }
            }
        }

    override fun handleAction(action: Action, data: String?, callbackUid: String?) {
        when (action) {
            Action.SET_SESSION_ID -> {
                // Both arguments must be non-null; a null throws NullPointerException here, in the
                // caller, before any coroutine starts, so no failure callback is sent.
                setSessionId(data!!, callbackUid!!)
            }

            Action.SET_WEBAPP_METADATA -> {
                // Malformed JSON also throws synchronously here rather than being reported through
                // sendFailure.
                val webappMetadata = json.decodeFromString(WebappMetadata.serializer(), data!!)
                setWebappMetadata(webappMetadata, callbackUid!!)
            }

            else -> {}
        }
    }
}
