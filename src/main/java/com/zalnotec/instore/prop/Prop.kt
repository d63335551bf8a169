/*
 * Serves property read and write requests by running PropUtils calls on the IO dispatcher and
 * reporting each outcome by callback id. handleAction decodes the payload (a PropName for GET, a
 * JSON SetProp for SET) and launches a coroutine in the shared plugin scope. Each coroutine
 * switches to the main dispatcher to send success or failure, so results arrive after handleAction
 * has returned.
 */
package com.zalnotec.instore.prop

import android.util.Log
import com.zalnotec.instore.Plugin
import com.zalnotec.instore.prop.model.PropName
import com.zalnotec.instore.prop.model.SetProp
import com.zalnotec.instore.util.PropUtils
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.context.loadKoinModules

class Prop : Plugin<Action>(Config), KoinComponent {
    /**
     * Resolved lazily from Koin on first access, which happens inside the IO coroutines.
     */
    private val propUtils by inject<PropUtils>()

    companion object {
        private const val TAG = "Prop"

        // Each call loads PropModule into Koin again before building a new instance.
        fun create(): Prop {
            loadKoinModules(PropModule)
            return Prop()
        }
    }

    override val actionSerializer: KSerializer<Action>
        get() = Action.serializer()

    private fun get(propName: PropName, callbackUid: String) = scope.launch(dispatchers.io) {
        try {
            val propValue = propUtils.getProp(propName)
            withContext(dispatchers.main) {
                sendSuccess(Action.GET, propValue, callbackUid)
            }
        } catch (e: Exception) {
            withContext(dispatchers.main) {
                // A null exception message is replaced by fixed text, so a failure always carries
                // a message.
                sendFailure(Action.GET, e.message ?: "Unhandled exception", callbackUid)
            }
        }
    }

    private fun set(
        propName: PropName,
        propValue: String,
        callbackUid: String
    ) = scope.launch(dispatchers.io) {
        try {
            propUtils.setProp(propName, propValue)
            withContext(dispatchers.main) {
                // A write reports success with no payload.
                sendSuccess(Action.SET, null, callbackUid)
            }
        } catch (e: Exception) {
            withContext(dispatchers.main) {
                sendFailure(Action.SET, e.message ?: "Unhandled exception", callbackUid)
            }
        }
    }

    override fun handleAction(action: Action, data: String?, callbackUid: String?) {
        try {
            when (action) {
                Action.GET -> {
                    // Null data or callbackUid throws here, and the outer catch turns that into a
                    // failure.
                    val propName = PropName[data!!]
                    get(propName, callbackUid!!)
                }
                Action.SET -> {
                    // Malformed JSON throws during decoding and is reported by the catch below.
                    val setProp = json.decodeFromString(SetProp.serializer(), data!!)

                    set(setProp.propName, setProp.propValue, callbackUid!!)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Invalid prop name")
            // Only decode and argument errors reach this catch; errors inside the launched
            // coroutines are reported by get and set.
            sendFailure(action, e.message ?: "Unhandled exception", callbackUid)
        }
    }
}
