/*
 * Passes page commands to a Paxstore integration object that Koin resolves lazily. INITIALIZE
 * decodes the credentials JSON in data and reports the result to callbackUid, with the full stack
 * trace on failure. The two update actions only set isUpdatingAllowed. Build the plugin through
 * create(), so that AppStoreModule is loaded before the first injected access.
 */
package com.zalnotec.instore.appstore

import com.zalnotec.instore.Plugin
import com.zalnotec.instore.appstore.model.paxstore.PaxstoreCredentials
import com.zalnotec.instore.appstore.paxstore.PaxstoreThirdPartyAppIntegration
import kotlinx.serialization.KSerializer
import org.koin.core.component.inject
import org.koin.core.context.loadKoinModules

class AppStore : Plugin<Action>(Config) {

    /**
     * Resolved on first access, so AppStoreModule must be loaded before any action is handled.
     */
    private val appStore: PaxstoreThirdPartyAppIntegration
            by inject()

    override fun handleAction(action: Action, data: String?, callbackUid: String?) {
        when (action) {
            // data must hold PaxstoreCredentials JSON. A null value throws at data!!, before
            // initialize is called.
            Action.INITIALIZE -> appStore.initialize(
                credentials = json.decodeFromString(PaxstoreCredentials.serializer(), data!!),
                onSuccess = { sendSuccess(action, callbackUid = callbackUid) },
                onFailure = { sendFailure(action, it.stackTraceToString(), callbackUid) },
            )
            Action.ALLOW_UPDATES -> appStore.isUpdatingAllowed = true
            Action.DISALLOW_UPDATES -> appStore.isUpdatingAllowed = false
        }
    }

    companion object {

        fun create(): AppStore {
            // Registers the StoreSdk and integration singletons that the inject() field resolves.
            loadKoinModules(AppStoreModule)
            return AppStore()
        }
    }

    override val actionSerializer: KSerializer<Action> get() = Action.serializer()
}
